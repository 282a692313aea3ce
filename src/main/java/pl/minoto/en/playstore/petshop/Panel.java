/*
 * Draws a nine-part frame from one border tile sheet: four corner sprites and four edge sprites
 * sit just outside the panel's own rectangle, and an optional centre sprite fills it. Each setter
 * for width, height or position re-runs layoutParts, so the parts keep tracking the rectangle.
 * onShow inserts the parts just before the panel in the scene manager's list, and onHide removes
 * them. The panel must already be a layer when onShow runs, because insertLayerBefore does nothing
 * when the anchor is missing; ScreenManager.addLayer satisfies this by adding the widget before
 * calling its onShow.
 */
package pl.minoto.en.playstore.petshop;

public final class Panel extends Widget {
    Sprite cornerTopLeft;
    private Sprite cornerTopRight;
    private Sprite cornerBottomRight;
    private Sprite cornerBottomLeft;
    private Sprite edgeTop;
    private Sprite edgeBottom;
    private Sprite edgeLeft;
    private Sprite edgeRight;
    private Sprite center;

    /**
     * The default panel has a filled centre.
     */
    public Panel() {
        this(true);
    }

    /**
     * The panel starts one tile in size. The tile indices follow a 3x3 grid read row by row: 0, 1
     * and 2 along the top, 3, 4 and 5 across the middle, and 6, 7 and 8 along the bottom.
     */
    public Panel(boolean infinite) {
        TileAnimation border = GameView.getSprite(GameView.border);
        this.width = border.getWidth();
        this.height = border.getHeight();
        this.cornerTopLeft = new Sprite(border, 0, 0);
        this.cornerTopRight = new Sprite(border, 2, 0);
        this.cornerBottomRight = new Sprite(border, 8, 0);
        this.cornerBottomLeft = new Sprite(border, 6, 0);
        this.edgeTop = new Sprite(border, 1, 0, this.width, border.getHeight());
        this.edgeBottom = new Sprite(border, 7, 0, this.width, border.getHeight());
        this.edgeLeft = new Sprite(border, 3, 0, border.getWidth(), this.height);
        this.edgeRight = new Sprite(border, 5, 0, border.getWidth(), this.height);
        // Without a centre, only the frame is drawn and the interior is left as it is.
        if (infinite) {
            this.center = new Sprite(border, 4, 0, this.width, this.height);
        }
    }

    /**
     * Corners sit diagonally outside each corner and edges run along the outside of each side, so
     * the frame adds one tile's thickness around the rectangle. For example, a panel at (10, 10)
     * sized 100x50 with 8-pixel tiles has its top-left corner at (2, 2) and its right edge at x
     * 110. Edge lengths and the centre size are reset each time to follow the current width and
     * height.
     */
    private void layoutParts() {
        this.cornerTopLeft.setPosition(this.x - this.cornerTopLeft.getWidth(), this.y - this.cornerTopLeft.getHeight());
        this.cornerTopRight.setPosition(this.x + this.width, this.y - this.cornerTopRight.getHeight());
        this.cornerBottomLeft.setPosition(this.x - this.cornerBottomLeft.getWidth(), this.y + this.height);
        this.cornerBottomRight.setPosition(this.x + this.width, this.y + this.height);
        this.edgeTop.setPosition(this.x, this.y - this.edgeTop.getHeight());
        this.edgeBottom.setPosition(this.x, this.y + this.height);
        this.edgeLeft.setPosition(this.x - this.edgeLeft.getWidth(), this.y);
        this.edgeRight.setPosition(this.x + this.width, this.y);
        if (this.center != null) {
            this.center.setPosition(this.x, this.y);
            this.center.setWidth(this.width);
            this.center.setHeight(this.height);
        }
        this.edgeTop.setWidth(this.width);
        this.edgeBottom.setWidth(this.width);
        this.edgeLeft.setHeight(this.height);
        this.edgeRight.setHeight(this.height);
    }

    @Override
    final void onShow() {
        if (this.center != null) {
            GameView.sceneManager.insertLayerBefore(this, this.center);
        }
        GameView.sceneManager.insertLayerBefore(this, this.cornerTopLeft);
        GameView.sceneManager.insertLayerBefore(this, this.cornerTopRight);
        GameView.sceneManager.insertLayerBefore(this, this.cornerBottomLeft);
        GameView.sceneManager.insertLayerBefore(this, this.cornerBottomRight);
        GameView.sceneManager.insertLayerBefore(this, this.edgeLeft);
        GameView.sceneManager.insertLayerBefore(this, this.edgeRight);
        GameView.sceneManager.insertLayerBefore(this, this.edgeTop);
        GameView.sceneManager.insertLayerBefore(this, this.edgeBottom);
    }

    /**
     * Only the parts' visibility is set here; the panel's own flag is not touched.
     */
    @Override
    final void setVisible(boolean visible) {
        this.cornerTopLeft.setVisible(visible);
        this.cornerTopRight.setVisible(visible);
        this.cornerBottomLeft.setVisible(visible);
        this.cornerBottomRight.setVisible(visible);
        this.edgeLeft.setVisible(visible);
        this.edgeRight.setVisible(visible);
        this.edgeTop.setVisible(visible);
        this.edgeBottom.setVisible(visible);
        if (this.center != null) {
            this.center.setVisible(visible);
        }

    }

    /**
     * Changing the width alone also repositions the parts, because the right-hand corners and
     * edges are placed from it.
     */
    @Override
    final void setWidth(int width) {
        this.width = width;
        this.layoutParts();
    }

    @Override
    final void setPosition(int x, int y) {
        super.setPosition(x, y);
        this.layoutParts();
    }

    @Override
    final void setHeight(int height) {
        this.height = height;
        this.layoutParts();
    }

    /**
     * Mirrors onShow, removing the centre only when it exists.
     */
    @Override
    final void onHide() {
        if (this.center != null) {
            GameView.sceneManager.removeLayer(this.center);
        }
        GameView.sceneManager.removeLayer(this.cornerTopLeft);
        GameView.sceneManager.removeLayer(this.cornerTopRight);
        GameView.sceneManager.removeLayer(this.cornerBottomLeft);
        GameView.sceneManager.removeLayer(this.cornerBottomRight);
        GameView.sceneManager.removeLayer(this.edgeLeft);
        GameView.sceneManager.removeLayer(this.edgeRight);
        GameView.sceneManager.removeLayer(this.edgeTop);
        GameView.sceneManager.removeLayer(this.edgeBottom);
    }

    @Override
    final void clear() {
        super.clear();
        this.cornerTopLeft = null;
        this.cornerTopRight = null;
        this.cornerBottomRight = null;
        this.cornerBottomLeft = null;
        this.edgeLeft = null;
        this.edgeRight = null;
        this.edgeTop = null;
        this.edgeBottom = null;
        this.center = null;
    }

}
