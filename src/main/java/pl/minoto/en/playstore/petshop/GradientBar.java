/*
 * Fills a rectangle line by line with a colour blended from colorFrom to colorTo, down the rows
 * for direction 0 and across the columns otherwise. The channels of both colours are read through
 * the draw context and held in 16.16 fixed point, so the per-line step keeps its fraction.
 */
package pl.minoto.en.playstore.petshop;

/**
 * Rectangle filled with a two-colour gradient.
 * 
 */
public final class GradientBar extends Widget {
	private int colorFrom;

	private int colorTo;

	private byte gradientDirection;

	public GradientBar(int xx, int yy, int w, int h, int downColor,
			int upColor, byte orient) {
		this.x = xx;
		this.y = yy;
		width = w;
		height = h;
	    colorFrom = downColor;
		colorTo = upColor;
		gradientDirection = orient;
	}

	@Override
	public final void draw(DrawContext c) {
		// A zero size returns early, which also keeps q from being zero in the divisions below.
		if (width == 0 || height == 0)
			return;
		int cX = c.clipBounds.left;
		int cY = c.clipBounds.top;
		int cW = c.getClipWidth();
		int cH = c.getClipHeight();
		c.intersectClip(x, y, width, height);
		c.setColor(colorFrom);
		int fromCr = c.getRed() << 16;
		int fromCg = c.getGreen() << 16;
		int fromCb = c.getBlue() << 16;
		c.setColor(colorTo);
		int toCr = c.getRed() << 16;
		int toCg = c.getGreen() << 16;
		int toCb = c.getBlue() << 16;
		// direction 0: colour changes from top to bottom
		int q = gradientDirection == 0 ? height : width;
		// Step per line in 16.16: red 0 to 255 over height 100 gives about 2.55 a line, so the
		// last row shows 252, not 255.
		int dR = (toCr - fromCr) / q;
		int dG = (toCg - fromCg) / q;
		int dB = (toCb - fromCb) / q;
		if (gradientDirection == 0) {
			// Only rows inside both the bar and the clip are drawn.
			int fX = Math.max(x, c.clipBounds.left);
			int tX = Math.min(x + width, c.clipBounds.left + c.getClipWidth());
			int fY = Math.max(y, c.clipBounds.top);
			int tY = Math.min(y + height, c.clipBounds.top + c.getClipHeight());
			// When the clip starts below the bar's top, the start colour is advanced by the
			// skipped rows, so visible rows match a full draw.
			if (fY > y) {
				int delta = fY - y;
				fromCb += dB * delta;
				fromCg += dG * delta;
				fromCr += dR * delta;
			}
			for (int i = fY; i < tY; i++) {
				c.setRgb(fromCr >> 16, fromCg >> 16, fromCb >> 16);
				c.drawLine(fX, i, tX, i);
				fromCr += dR;
				fromCg += dG;
				fromCb += dB;
			}
		} else {
			// Columns are not trimmed to the clip; the narrowed clip discards what falls outside.
			int fY = y;
			int tY = y + height;
			for (int i = x; i < x + width; i++) {
				c.setRgb(fromCr >> 16, fromCg >> 16, fromCb >> 16);
				c.drawLine(i, fY, i, tY);
				fromCr += dR;
				fromCg += dG;
				fromCb += dB;
			}
		}
		// restore clip
		c.clipTo(cX, cY, cW, cH);
	}

	@Override
	final void setWidth(int w) {
		// Invalidating before and after the change repaints both the old and the new area.
		invalidate();
		width = w;
		invalidate();
	}

	@Override
	final void setHeight(int h) {
		invalidate();
		height = h;
		invalidate();
	}
}
