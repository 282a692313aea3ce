/*
 * Integer rectangle given as a top-left corner plus width and height, with helpers for point
 * tests, overlap tests, clamping and union; every edge test is inclusive, so a right edge at x +
 * width still counts as inside.
 */
package pl.minoto.en.playstore.petshop;

public final class Bounds
{
	/**
	 * Static point test that needs no instance; for a box at 0,0 sized 10x10, the points 10,10 and
	 * 0,0 are inside and 11,5 is not.
	 */
	static boolean contains(int bx, int by, int width, int height, int ex, int ey)
	{
		return ex >= bx && ey >= by && ex <= (bx + width) && ey <= (by + height);
	}

	final void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	final boolean overlaps(Bounds bounds)
	{
		return intersects(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * Clamps this rect into the rect at left/top with the given width and height.
	 */
	final void clip(int left, int top, int width, int height)
	{
		int right = left + width;
		int bottom = top + height;
		int newLeft = this.x;
		int newTop = this.y;
		int newRight = this.width + this.x;
		int newBottom = this.y + this.height;

		if (newLeft < left) // intersect
		{
			newLeft = left;
		}
		else if (newLeft > right) // intersect
		{
			newLeft = right;
		}
		if (newTop < top) // intersect
		{
			newTop = top;
		}
		else if (newTop > bottom) // intersect
		{
			newTop = bottom;
		}
		newRight = newRight <= right ? newRight : right;
		if (newRight < newLeft)
		{
			newRight = newLeft;
		}
		newBottom = newBottom <= bottom ? newBottom : bottom;
		if (newBottom < newTop)
		{
			newBottom = newTop;
		}
		this.x = newLeft;
		this.y = newTop;
		this.width = newRight - newLeft;
		this.height = newBottom - newTop;
	}

	/**
	 * Grows this box to the smallest box holding both: a box at 0,0 sized 10x10 joined with one at
	 * 5,5 sized 10x10 becomes 0,0 sized 15x15.
	 */
	final void union(Bounds bounds)
	{
		int _x = bounds.x;
		int _y = bounds.y;
		int _right = bounds.x + bounds.width;
		int _bottom = bounds.y + bounds.height;
		int x1 = this.x;
		int y1 = this.y;
		int x2 = this.x + this.width;
		int y2 = this.y + this.height;
		x1 = Math.min(x1, _x);
		y1 = Math.min(y1, _y);
		x2 = Math.max(x2, _right);
		y2 = Math.max(y2, _bottom);
		this.x = x1;
		this.y = y1;
		this.width = x2 - x1;
		this.height = y2 - y1;
	}

	/**
	 * Boxes that only touch along an edge count as intersecting because every comparison uses <=
	 * or >=.
	 */
	final boolean intersects(int x, int y, int width, int height)
	{
		int myX1 = this.x;
		int myY1 = this.y;
		int myX2 = this.x + this.width;
		int myY2 = this.y + this.height;

		return ((x <= myX2) && (x + width >= myX1) && (y <= myY2) && (y
				+ height >= myY1));
	}

	int x;
	int y;
	int width;
	int height;
}
