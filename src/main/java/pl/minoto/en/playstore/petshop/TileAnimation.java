/*
 * Cuts a bitmap into a grid of equal tiles numbered row by row, picks one through the order table
 * by the current frame, and draws it at an offset in one of eight orientations given by direction.
 * Direction 0 draws straight into place, while the others build a temporary matrix that moves the
 * transformed tile back to the origin, apply the offset, combine it with the context's baseMatrix,
 * draw, and then put baseMatrix back on the canvas. getWidth and getHeight swap the tile's sides
 * for directions 4 to 7, matching what draw produces for them.
 */
package pl.minoto.en.playstore.petshop;

import android.graphics.Bitmap;

public final class TileAnimation
{
	/**
	 * The whole bitmap is treated as one tile, so tileCount is 1 and only frame 0 exists.
	 */
	public TileAnimation(Bitmap bitmap)
	{
		this.imageWidth = bitmap.getWidth();
		this.imageHeight = bitmap.getHeight();
		this.bitmap = bitmap;
		computeTiles(imageWidth, imageHeight);
	}

	/**
	 * imageWidth and imageHeight hold the tile size here, not the bitmap size, so getWidth and
	 * getHeight report one tile.
	 */
	public TileAnimation(Bitmap image, int tileWidth, int tileHeight)
	{
		this.imageWidth = tileWidth;
		this.imageHeight = tileHeight;
		this.bitmap = image;
		computeTiles(tileWidth, tileHeight);
	}

	private void computeTiles(int tileWidth, int tileHeight)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// A zero tile size here throws ArithmeticException, since the counts use integer division.
		int tilesInRow = w / tileWidth;
		int tilesInCol = h / tileHeight;

		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		// A 256x64 bitmap with 64x64 tiles gives 4 tiles, at x 0, 64, 128 and 192, all at y 0.
		this.tileCount = tilesInRow * tilesInCol;

		this.tileX = new int[tileCount];
		this.tileY = new int[tileCount];

		this.frame = 0;

		this.order = new int[tileCount];
		int i = 0;
		// The loops step by tile size up to the full bitmap size, so the bitmap's sides need to be
		// whole multiples of the tile size for the number of visited cells to equal tileCount.
		for (int y = 0; y < h; y += tileHeight)
			for (int x = 0; x < w; x += tileWidth)
			{
				tileX[i] = x;
				tileY[i] = y;
				// order starts as the identity mapping, so frame n shows tile n.
				order[i] = i;
				++i;
			}
	}

	final int getWidth()
	{
		// unrotated and 180-degree directions keep the tile's width
		switch (direction)
		{
		case 0:
		case 2:
		case 3:
		case 1:
			return this.imageWidth;
		case 5:
		case 4:
		case 6:
		case 7:
			return this.imageHeight;
		}
		// Any direction outside 0 to 7 reports the height, as the quarter-turn directions do.
		return this.imageHeight;
	}

	final void setFrame(int id)
	{
		// Out-of-range ids are ignored silently: with 4 tiles, setFrame(4) keeps the current
		// frame.
		if (id < 0 || id >= order.length)
			return;

		frame = id;
	}

	final void setOffset(int x, int y)
	{
		this.offsetX = x;
		this.offsetY = y;
	}

	final void draw(DrawContext ctx)
	{
		int x, y, w, h, rotation, offX, offY;
		x = tileX[order[frame]];
		y = tileY[order[frame]];
		w = this.tileWidth;
		h = this.tileHeight;

		rotation = this.direction;
		offX = this.offsetX;
		offY = this.offsetY;

		Bitmap img = this.bitmap;
		// The source rectangle selects the current frame's tile inside the bitmap.
		ctx.srcRect.left = x;
		ctx.srcRect.top = y;
		ctx.srcRect.right = x + w;
		ctx.srcRect.bottom = y + h;

		if (rotation == 0) // no transform
		{
			ctx.dstRect.left = offX;
			ctx.dstRect.top = offY;
			ctx.dstRect.right = offX + w;
			ctx.dstRect.bottom = offY + h;
			ctx.canvas.drawBitmap(img, ctx.srcRect, ctx.dstRect, null);
		}
		else
		// =========================================================================
		if (rotation == 2) // mirrored
		{
			// In every transformed case the destination is the tile at the origin, and the matrix
			// alone moves it into place.
			ctx.dstRect.left = 0;
			ctx.dstRect.top = 0;
			ctx.dstRect.right = w;
			ctx.dstRect.bottom = h;

			ctx.tempMatrix.reset();
			// Mirroring maps x in 0..w to -w..0, and translating by w brings it back to 0..w.
			ctx.tempMatrix.preScale(-1, 1);
			ctx.tempMatrix.postTranslate(w, 0);

			ctx.tempMatrix.postTranslate(offX, offY);
			ctx.concatMatrix.setConcat(ctx.baseMatrix, ctx.tempMatrix);
			ctx.canvas.setMatrix(ctx.concatMatrix);
			ctx.canvas.drawBitmap(img, ctx.srcRect, ctx.dstRect, null);
			ctx.canvas.setMatrix(ctx.baseMatrix);
		}
		else
		// =========================================================================
		if (rotation == 5) // rotated 90 degrees
		{
			ctx.dstRect.left = 0;
			ctx.dstRect.top = 0;
			ctx.dstRect.right = w;
			ctx.dstRect.bottom = h;

			ctx.tempMatrix.reset();
			// A 90 degree rotation maps x,y to -y,x, so the tile covers -h..0 across and 0..w
			// down; translating by h places it in 0..h by 0..w, which is why getWidth returns the
			// height for this direction.
			ctx.tempMatrix.preRotate(90);
			ctx.tempMatrix.postTranslate(h, 0);
			ctx.tempMatrix.postTranslate(offX, offY);
			ctx.concatMatrix.setConcat(ctx.baseMatrix, ctx.tempMatrix);
			ctx.canvas.setMatrix(ctx.concatMatrix);
			ctx.canvas.drawBitmap(img, ctx.srcRect, ctx.dstRect, null);
			// The canvas goes back to baseMatrix after each transformed draw so later drawing on
			// the shared canvas is not transformed.
			ctx.canvas.setMatrix(ctx.baseMatrix);
		}
		else
		// =========================================================================
		if (rotation == 3) // rotated 180 degrees
		{
			ctx.dstRect.left = 0;
			ctx.dstRect.top = 0;
			ctx.dstRect.right = w;
			ctx.dstRect.bottom = h;

			ctx.tempMatrix.reset();
			// A 180 degree turn maps the tile to -w..0 by -h..0, so it is moved by w across and h
			// down.
			ctx.tempMatrix.preRotate(180);
			ctx.tempMatrix.postTranslate(w, 0);
			ctx.tempMatrix.postTranslate(0, h);

			ctx.tempMatrix.postTranslate(offX, offY);
			ctx.concatMatrix.setConcat(ctx.baseMatrix, ctx.tempMatrix);
			ctx.canvas.setMatrix(ctx.concatMatrix);
			ctx.canvas.drawBitmap(img, ctx.srcRect, ctx.dstRect, null);
			ctx.canvas.setMatrix(ctx.baseMatrix);
		}
		else
		// =========================================================================
		if (rotation == 6) // rotated 270 degrees
		{
			ctx.dstRect.left = 0;
			ctx.dstRect.top = 0;
			ctx.dstRect.right = w;
			ctx.dstRect.bottom = h;
			ctx.tempMatrix.reset();
			// A 270 degree turn maps x,y to y,-x, covering 0..h across and -w..0 down, so only a
			// downward shift by w is needed.
			ctx.tempMatrix.preRotate(270);
			ctx.tempMatrix.postTranslate(0, w);
			ctx.tempMatrix.postTranslate(offX, offY);
			ctx.concatMatrix.setConcat(ctx.baseMatrix, ctx.tempMatrix);
			ctx.canvas.setMatrix(ctx.concatMatrix);
			ctx.canvas.drawBitmap(img, ctx.srcRect, ctx.dstRect, null);
			ctx.canvas.setMatrix(ctx.baseMatrix);
		}
		else
		// =========================================================================
		if (rotation == 7) // mirrored, rotated 90 degrees
		{
			ctx.dstRect.left = 0;
			ctx.dstRect.top = 0;
			ctx.dstRect.right = w;
			ctx.dstRect.bottom = h;
			ctx.tempMatrix.reset();
			ctx.tempMatrix.preScale(-1, 1);
			// Mirroring then a 90 degree turn maps x,y to -y,-x, so the tile covers -h..0 by -w..0
			// and is moved by h and w.
			ctx.tempMatrix.postRotate(90);

			ctx.tempMatrix.postTranslate(h, w);
			ctx.tempMatrix.postTranslate(offX, offY);
			ctx.concatMatrix.setConcat(ctx.baseMatrix, ctx.tempMatrix);
			ctx.canvas.setMatrix(ctx.concatMatrix);
			ctx.canvas.drawBitmap(img, ctx.srcRect, ctx.dstRect, null);
			ctx.canvas.setMatrix(ctx.baseMatrix);
		}
		else
		// =========================================================================
		if (rotation == 1) // mirrored, rotated 180 degrees
		{
			ctx.dstRect.left = 0;
			ctx.dstRect.top = 0;
			ctx.dstRect.right = w;
			ctx.dstRect.bottom = h;

			ctx.tempMatrix.reset();
			ctx.tempMatrix.preScale(-1, 1);
			// Mirroring then a 180 degree turn maps x,y to x,-y, a vertical flip covering 0..w by
			// -h..0, so it is moved down by h.
			ctx.tempMatrix.postRotate(180);
			ctx.tempMatrix.postTranslate(0, h);
			ctx.tempMatrix.postTranslate(offX, offY);
			ctx.concatMatrix.setConcat(ctx.baseMatrix, ctx.tempMatrix);
			ctx.canvas.setMatrix(ctx.concatMatrix);
			ctx.canvas.drawBitmap(img, ctx.srcRect, ctx.dstRect, null);
			ctx.canvas.setMatrix(ctx.baseMatrix);
		}
		else
		// =========================================================================
		if (rotation == 4) // mirrored, rotated 270 degrees
		{
			ctx.dstRect.left = 0;
			ctx.dstRect.top = 0;
			ctx.dstRect.right = w;
			ctx.dstRect.bottom = h;
			ctx.tempMatrix.reset();
			ctx.tempMatrix.preScale(-1, 1);
			// Mirroring then a 270 degree turn maps x,y to y,x, a transpose that already covers
			// 0..h by 0..w, so only the offset is applied.
			ctx.tempMatrix.postRotate(270);
			ctx.tempMatrix.postTranslate(offX, offY);
			ctx.concatMatrix.setConcat(ctx.baseMatrix, ctx.tempMatrix);
			ctx.canvas.setMatrix(ctx.concatMatrix);
			ctx.canvas.drawBitmap(img, ctx.srcRect, ctx.dstRect, null);
			ctx.canvas.setMatrix(ctx.baseMatrix);
		}
	}

	final int getHeight()
	{
		// unrotated and 180-degree directions keep the tile's height
		switch (direction)
		{
		case 0:
		case 2:
		case 3:
		case 1:
			return this.imageHeight;
		case 5:
		case 4:
		case 6:
		case 7:
			return this.imageWidth;
		}
		// Any direction outside 0 to 7 reports the width, as the quarter-turn directions do.
		return this.imageWidth;
	}

	/**
	 * tileX and tileY hold each tile's top-left pixel in the bitmap, indexed by tile number.
	 */
	private int[] tileX;
	private int[] tileY;

	/**
	 * order maps a frame number to a tile number, and frame is always kept within its bounds by
	 * setFrame.
	 */
	private int[] order;
	private int frame;
	int tileCount;
	private int tileWidth;
	private int tileHeight;
	private int offsetX, offsetY;
	/**
	 * direction is set from outside the class and picks the orientation used by draw, getWidth and
	 * getHeight.
	 */
	int direction;
	private int imageWidth, imageHeight;

	private Bitmap bitmap;
}
