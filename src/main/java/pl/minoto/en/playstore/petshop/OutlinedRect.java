/*
 * Rectangle widget with an optional fill and an optional one-pixel outline, each drawn only when
 * its color value is non-negative. A value written as 0x00RRGGBB passes that test and is made
 * opaque by setColor, while the default border 0xffffffff is negative, so the outline appears only
 * when the six-argument constructor gives a non-negative border color.
 */
package pl.minoto.en.playstore.petshop;

import android.graphics.Paint;

public final class OutlinedRect extends Widget {

	// ---constructor
	public OutlinedRect(int x, int y, int width, int height, int color) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.fillColor = color;
		this.borderColor = 0xffffffff;
		this.strokeWidth = 0;
	}

	public OutlinedRect(int x, int y, int width, int height, int color,
			int borderColor) {
		this(x, y, width, height, color);
		this.borderColor = borderColor;
	}

	// ---methods
	@Override
	public final void draw(DrawContext context) {
		if (fillColor >= 0) {
			context.setColor(fillColor);
			context.fillRect(x, y, width, height);
		}

		if (borderColor >= 0) {
			context.setColor(borderColor);
			int startX = x;
			int startY = y;
			// The outline spans width - 1 and height - 1 so it stays inside the box: at x 10 with
			// width 100 its right edge is at 109.
			int endX = width - 1;
			int endY = height - 1;
			context.paint.setStyle(Paint.Style.STROKE);
			context.canvas.drawRect(startX, startY, startX + endX, startY
					+ endY, context.paint);
		}
	}

	@Override
	final void setWidth(int width) {
		// invalidate is called on both sides of the change, so it runs once with the old width and
		// once with the new one.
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

	// ---fields
	private int fillColor;
	int borderColor;
	private int strokeWidth;
}
