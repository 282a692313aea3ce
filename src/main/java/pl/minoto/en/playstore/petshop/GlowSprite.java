/*
 * Builds, once in the constructor, a bitmap holding a soft glow around the opaque shape of a
 * source bitmap, then only blits it under a narrowed clip. The border r comes from the smaller
 * screen side through GameView's fixed-point helpers. Each pixel is scored by its distance to the
 * shape, and the score is mapped through a colour table to an ARGB value.
 */
package pl.minoto.en.playstore.petshop;

import android.graphics.Bitmap;

/**
 * 
 * Sprite, which draws a glow around the shape of a bitmap.
 * 
 */
public final class GlowSprite extends Widget {
	private Bitmap bitmap;

	public GlowSprite(Bitmap b) {
		int ss = Math.min(GameView.screenWidth, GameView.screenHeight) << 16;
		int r = GameView.fixedMul(4096, ss) >> 16;
		int ow = b.getWidth();
		int oh = b.getHeight();
		width = ow + 2 * r;
		height = oh + 2 * r;
		int[] argb = new int[width * height];
		// The source is copied into the centre, r rows down and r columns in, leaving an r-pixel
		// margin for the glow.
		b.getPixels(argb, r + width * r, width, 0, 0, ow, oh);
		int[] distances = new int[r + 1];
		distances[0] = 0;
		for (int i = 1; i < distances.length; i++) {
			int nom = i << 16;
			int denom = r << 16;
			int dist = GameView.fixedDiv(nom, denom);
			dist = GameView.fixedMul(dist, 0xff0000) >> 16;
			// Alpha comes from i relative to r, with red and green at full and blue at zero; index
			// 0 stays fully transparent.
			dist = (dist << 24) | 0xff << 16 | 0xff00 | 0;
			distances[i] = dist;
		}
		// Opaque source pixels get the top score r and every other pixel gets 0, before the
		// spreading pass.
		for (int i = argb.length - 1; i >= 0; i--) {
			int alpha = (argb[i] >> 24) & 0xff;
			argb[i] = (alpha > 0) ? r : 0;
		}
		boolean diff = false;
		// Each pass gives a pixel the highest neighbour score minus one, so scores drop by one per
		// pixel away from the shape; passes repeat until nothing rises.
		while (!diff) {
			diff = true;
			// The outermost ring of pixels is skipped, so every neighbour index stays inside the
			// array.
			for (int x = width - 2; x > 0; x--)
				for (int y = height - 2; y > 0; y--) {
					int hits = 0;
					int left = argb[x - 1 + y * width];
					int right = argb[x + 1 + y * width];
					int up = argb[x + (y - 1) * width];
					int down = argb[x + (y + 1) * width];
					int h = Math.max(left, right);
					int v = Math.max(up, down);
					hits = Math.max(h, v);
					hits--;
					int curr = argb[x + y * width];
					// Source pixels (score r) never change, and scores only rise, which is what
					// ends the loop.
					if (curr != r && hits > 0) {
						if (hits > curr) {
							argb[x + y * width] = hits;
							diff = false;
						}

					}
				}
		}
		for (int i = argb.length - 1; i >= 0; i--) {
			// Scores range from 0 to r, which matches the r + 1 entries of the table.
			argb[i] = distances[argb[i]];
		}
		bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	final void draw(DrawContext c) {
		int cX = c.clipBounds.left;
		int cY = c.clipBounds.top;
		int cW = c.getClipWidth();
		int cH = c.getClipHeight();

		c.intersectClip(x, y, width, height);

		c.drawBitmap(bitmap, x, y);

		c.clipTo(cX, cY, cW, cH);
	}

	@Override
	final void clear() {
		super.clear();

		bitmap = null;
	}
}
