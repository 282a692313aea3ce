/*
 * Draws an image either from a whole Bitmap or from one frame of a TileAnimation sheet. The sheet
 * frame is repeated across the sprite's area when the two sizes differ. A bitmap sprite can also
 * fade, by rewriting its pixels' alpha into a cached array, and can answer pixel-level hit tests.
 * A sheet sprite tracks a frame index and an offset that is written into the sheet's direction
 * before each draw. The size and frame setters call invalidate so each change gets repainted.
 */
package pl.minoto.en.playstore.petshop;

import android.graphics.Bitmap;

public final class Sprite extends Widget {

    private Bitmap bitmap;

    /**
     * Value written to sheet.direction before drawing; the constructors and setters store the
     * alignment or offset here.
     */
    private int frameOffset;

    int frame;

    TileAnimation sheet;

    /**
     * Alpha-adjusted copy of the bitmap made by setBrightness; once it is set, draw uses it
     * instead of the bitmap.
     */
    private int[] pixels;

    /**
     * Last value given to setBrightness, measured against 100.
     */
    int alpha = 100;

    public Sprite(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public Sprite(TileAnimation sheet) {
        this(sheet, 0, 0, sheet.getWidth(), sheet.getHeight());
    }

    public Sprite(TileAnimation sheet, int frame, int alignment) {
        this.sheet = sheet;
        this.sheet.setFrame(frame);
        this.sheet.direction = alignment;
        this.frame = frame;
        frameOffset = alignment;
        width = sheet.getWidth();
        height = sheet.getHeight();
    }

    public Sprite(TileAnimation sheet, int frameIdx, int frameOffset, int width, int height) {
        this.sheet = sheet;
        frame = frameIdx;
        this.frameOffset = frameOffset;
        this.width = width;
        this.height = height;
    }

    final void setFrame(int frame, boolean flush) {

        invalidate();

        // The sheet keeps this sprite's current frame index, the argument becomes the sheet
        // direction and frameOffset, and the size is re-read from the sheet.
        sheet.setFrame(this.frame);
        sheet.direction = frame;

        width = sheet.getWidth();
        height = sheet.getHeight();

        frameOffset = frame;

        invalidate();
    }

    @Override
    final void draw(DrawContext g) {

        final int clipLeft = g.clipBounds.left;
        final int clipTop = g.clipBounds.top;
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // The clip is saved first and narrowed to the sprite, then restored after drawing so later
        // layers see the original clip.
        g.intersectClip(x, y, width, height);

        if (bitmap != null) {
            if (pixels == null) {
                g.drawBitmap(bitmap, x, y);
            } else {
                g.canvas.drawBitmap(pixels, 0, width, x, y, width, height, true, null);
            }
        } else if (sheet != null) {

            // Frame and direction are written into the sheet right before drawing, so the output
            // depends on this sprite's own fields, not on what the sheet was last set to.
            sheet.setFrame(frame);
            sheet.direction = frameOffset;

            final int sheetW = sheet.getWidth();
            final int sheetH = sheet.getHeight();

            // If the sizes differ, tiles start at the first grid position, counted from the sprite
            // origin, at or before the already narrowed clip edge. With x = 10, a 32-pixel frame
            // and a clip left of 50, fitX is 10 + 40 / 32 * 32 = 42.
            if (sheetW == width && sheetH == height) {
                sheet.setOffset(x, y);
                sheet.draw(g);
            } else {

                // Tile the sheet over the visible part of the sprite, aligned to the sprite origin
                int fitX = x + (g.clipBounds.left - x) / sheetW * sheetW;
                int fitY = y + (g.clipBounds.top - y) / sheetH * sheetH;

                final int clipRight = g.clipBounds.left + g.getClipWidth();
                final int clipBottom = g.clipBounds.top + g.getClipHeight();

                while (fitY < clipBottom) {
                    for (int tx = fitX; tx < clipRight; tx += sheetW) {
                        sheet.setOffset(tx, fitY);
                        sheet.draw(g);
                    }

                    fitY += sheetH;
                }
            }
        }

        g.clipTo(clipLeft, clipTop, clipWidth, clipHeight);
    }

    @Override
    final void setWidth(int width) {
        // Calling invalidate before and after the change covers both the old and the new size.
        invalidate();
        this.width = width;
        invalidate();
    }

    @Override
    final void setHeight(int height) {
        invalidate();
        this.height = height;
        invalidate();
    }

    final void setFrameIndex(int frameIdx) {
        frame = frameIdx;
        invalidate();
    }

    @Override
    final void clear() {
        super.clear();
        bitmap = null;
        sheet = null;
        pixels = null;
    }

    final void setBrightness(int v) {

        // The buffer is sized once and refilled from the bitmap on every call, so repeated fades
        // do not compound.
        if (pixels == null) {
            pixels = new int[width * height];
        }

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final int factor = GameView.fixedDiv(v << 16, 100 << 16);

        int a;
        int i = pixels.length - 1;

        // Only each pixel's alpha byte is scaled by the factor derived from v over 100; red, green
        // and blue are copied back unchanged.
        while (i >= 0) {
            a = pixels[i];

            // Scale the alpha channel by the factor
            a = ((a >> 24) & 0xff) << 16;
            a = GameView.fixedMul(factor, a) >> 16;

            // Rebuild the pixel with the scaled alpha, colour channels are kept

            pixels[i] = (a << 24 | ((pixels[i] & 0x00ff0000) >> 16) << 16 | ((pixels[i] & 0x0000ff00) >> 8) << 8 | (pixels[i] & 0x000000ff));
            --i;
        }

        alpha = v;
        invalidate();
    }

    final void setFrameOffset(int idx, int offset) {
        frame = idx;
        frameOffset = offset;
        invalidate();
    }

    final boolean hitTest(int x, int y) {
        try {
            final int[] pxdata = new int[1];
            // x and y are local to the sprite. A point outside the bitmap, or a sprite without a
            // bitmap, throws inside getPixels and returns false through the catch.
            bitmap.getPixels(pxdata, 0, width, x, y, 1, 1);

            return ((pxdata[0] >> 24) & 0xff) > 0;
        } catch (Exception ex) {
            // Points outside the bitmap count as a miss
        }
        return false;
    }

    final int getFrameCount() {
        // Bitmap-only sprites count as one frame, so hasNextFrame is false for them while frame is
        // 0.
        return sheet != null ? sheet.tileCount : 1;
    }

    final boolean hasNextFrame() {
        return frame < getFrameCount() - 1;
    }
}
