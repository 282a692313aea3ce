/*
 * Keeps the ordered layer list and repaints only what changed. addLayer, insertLayerBefore and
 * removeLayer edit the list and mark the widget's rectangle dirty. invalidate records rectangles
 * cut to the clip area, merging each into an overlapping one or reusing a pooled Bounds.
 * paintDirty merges the remaining overlaps, draws each visible layer that touches a region in list
 * order so later layers land on top, and then empties the region list. findLayerAt hit-tests from
 * the last layer down, and the named key fields are assigned by scenes such as MainScene and
 * cleared by clearAll.
 */
package pl.minoto.en.playstore.petshop;

import java.util.Vector;

public final class ScreenManager {
    /**
     * Set by paintDirty to whether that pass had any region to paint.
     */
    boolean dirty;
    Widget focusedLayer;
    Widget selectLayer;
    Widget backLayer;
    Widget upLayer;
    Widget downLayer;
    Widget leftLayer;
    Widget rightLayer;
    Widget confirmLayer;
    private Vector layers;
    private Vector dirtyRegions;
    /**
     * Bounds objects returned after painting or merging; invalidate takes from here before
     * allocating a new one.
     */
    private Vector regionPool;
    private int originX;
    private int originY;
    private int clipWidth;
    private int clipHeight;

    public ScreenManager() {
        this.layers = new Vector(50);
        this.dirtyRegions = new Vector(50);
        this.regionPool = new Vector(50, 10);
    }

    private void recycleRegion(Bounds region) {
        this.regionPool.addElement(region);
    }

    /**
     * Calls clear on every layer before emptying the lists, then marks the whole clip area dirty
     * so the next paint redraws it. Layers dropped this way do not get onHide.
     */
    final void clearAll() {
        for (int index = 0; index < this.layers.size(); index++) {
            ((Widget) this.layers.elementAt(index)).clear();
        }
        this.layers.removeAllElements();
        this.dirtyRegions.removeAllElements();
        this.regionPool.removeAllElements();
        this.confirmLayer = null;
        this.selectLayer = null;
        this.backLayer = null;
        this.upLayer = null;
        this.downLayer = null;
        this.leftLayer = null;
        this.rightLayer = null;
        this.focusedLayer = null;
        this.invalidate(this.originX, this.originY, this.clipWidth, this.clipHeight);
    }

    /**
     * Walks from the last layer to the first and focuses the first visible layer that contains the
     * point and whose handleTouch returns true. A layer with a parent also needs that parent to be
     * visible and to contain the point, so rows scrolled out of a PageMenu cannot be touched. If
     * no layer accepts the touch, focusedLayer keeps its old value.
     */
    public final void findLayerAt(int x, int y) {
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            Widget layer = (Widget) this.layers.elementAt(i);
            if (layer.parent == null) {
                if (layer.isVisible() && Bounds.contains(layer.x, layer.y, layer.width, layer.height, x, y) && layer.handleTouch(x, y)) {
                    this.focusedLayer = layer;
                    return;
                }
            } else if (layer.isVisible() && layer.parent.isVisible() && Bounds.contains(layer.parent.x, layer.parent.y, layer.parent.width, layer.parent.height, x, y) && Bounds.contains(layer.x, layer.y, layer.width, layer.height, x, y) && layer.handleTouch(x, y)) {
                this.focusedLayer = layer;
                return;
            }
        }
    }

    final void setClip(int originX, int originY, int width, int height) {
        this.originX = 0;
        this.originY = 0;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /**
     * First merges regions until no pair overlaps, restarting the scan after each merge because
     * the grown region may now overlap ones already checked. For example, when A overlaps B and B
     * overlaps C, all three end as one region. Then, for each region, collectBounds adjusts a copy
     * of the region in Widget.sharedRect, and the layer is drawn clipped to that copy when it is
     * non-empty and touches the region.
     */
    final void paintDirty(DrawContext ctx) {
        boolean merged;
        while (true) {
            merged = false;
            int regionCount = this.dirtyRegions.size();
            int outer = 0;
            while (outer < regionCount) {
                Bounds regionA = (Bounds) this.dirtyRegions.elementAt(outer);
                int inner = outer + 1;
                while (true) {
                    if (inner >= regionCount) {
                        break;
                    }
                    Bounds regionB = (Bounds) this.dirtyRegions.elementAt(inner);
                    if (!regionA.overlaps(regionB)) {
                        inner++;
                    } else {
                        regionA.union(regionB);
                        this.dirtyRegions.removeElement(regionB);
                        this.recycleRegion(regionB);
                        merged = true;
                        break;
                    }
                }
                if (merged) {
                    break;
                }
                outer++;
            }
            if (!merged) {
                break;
            }
        }
        int regionCount = this.dirtyRegions.size();
        this.dirty = regionCount != 0;
        int outer = 0;
        while (outer < regionCount) {
            Bounds region = (Bounds) this.dirtyRegions.elementAt(outer);
            int layerCount = this.layers.size();
            int layerIndex = 0;
            while (layerIndex < layerCount) {
                Widget layer = (Widget) this.layers.elementAt(layerIndex);
                if (layer.isVisible()) {
                    Widget.sharedRect.set(region.x, region.y, region.width, region.height);
                    layer.collectBounds(Widget.sharedRect);
                    if (Widget.sharedRect.width > 0 && Widget.sharedRect.height > 0 && region.overlaps(Widget.sharedRect)) {
                        ctx.clipTo(Widget.sharedRect.x, Widget.sharedRect.y, Widget.sharedRect.width, Widget.sharedRect.height);
                        layer.draw(ctx);
                    }
                }
                layerIndex++;
            }
            // Each painted region goes back to the pool, and the list is emptied once the loop
            // ends.
            this.recycleRegion(region);
            outer++;
        }
        this.dirtyRegions.removeAllElements();
    }

    /**
     * Ignores null and widgets already present, so a widget appears at most once. The new layer
     * goes on top, and its onShow runs after it is in the list, which lets it insert its own parts
     * relative to itself, as Panel does.
     */
    final void addLayer(Widget widget) {
        if (widget != null && !this.layers.contains(widget)) {
            this.layers.addElement(widget);
            widget.onShow();
            this.invalidate(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
        }
    }

    /**
     * Puts the widget just below the anchor and does nothing when the anchor is absent. Unlike
     * addLayer, it does not check for duplicates.
     */
    final void insertLayerBefore(Widget anchor, Widget widget) {
        int anchorIndex = this.layers.indexOf(anchor);
        if (anchorIndex != -1) {
            this.layers.insertElementAt(widget, anchorIndex);
            widget.onShow();
            this.invalidate(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
        }
    }

    final void layoutAll() {
        for (int index = 0; index < this.layers.size(); index++) {
            ((Widget) this.layers.elementAt(index)).layout();
        }
    }

    /**
     * Ignores a zero or negative width or height. A new region merges into the first overlapping
     * one found from the end of the list and is otherwise appended; a grown region can still
     * overlap others, which paintDirty resolves.
     */
    final void invalidate(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            Bounds region;
            if (this.regionPool.isEmpty()) {
                region = new Bounds();
            } else {
                int lastIndex = this.regionPool.size() - 1;
                region = (Bounds) this.regionPool.elementAt(lastIndex);
                this.regionPool.removeElementAt(lastIndex);
            }
            region.set(x, y, width, height);
            region.clip(this.originX, this.originY, this.clipWidth, this.clipHeight);
            for (int index = this.dirtyRegions.size() - 1; index >= 0; index--) {
                Bounds existing = (Bounds) this.dirtyRegions.elementAt(index);
                if (existing.overlaps(region)) {
                    existing.union(region);
                    this.recycleRegion(region);
                    return;
                }
            }
            this.dirtyRegions.addElement(region);
            return;
        }
    }

    final void removeLayer(Widget widget) {
        if (widget != null && this.layers.contains(widget)) {
            // Invalidates before removing, so the area the widget covered is redrawn without it;
            // onHide runs last.
            this.invalidate(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
            this.layers.removeElement(widget);
            widget.onHide();
        }
    }

    final void refreshAll() {
        for (int index = 0; index < this.layers.size(); index++) {
            this.layers.elementAt(index);
        }
    }

    /**
     * Removing and re-adding moves the widget to the end of the list, so it draws on top and is
     * hit-tested first. This also runs its onHide and onShow.
     */
    final void moveLayerToFront(Widget widget) {
        this.removeLayer(widget);
        this.addLayer(widget);
    }

    final void prepareAll() {
        for (int index = 0; index < this.layers.size(); index++) {
            this.layers.elementAt(index);
        }
    }

    /**
     * Calls update on each layer once, in list order.
     */
    final void updateAll() {
        for (int index = 0; index < this.layers.size(); index++) {
            ((Widget) this.layers.elementAt(index)).update();
        }
    }
}
