/*
 * Holds one board item's image, shape and text ids, grid cell and layer, plus its state and sprite
 * anchor, read by the browse and bounce screens.
 */
package pl.minoto.en.playstore.petshop;

public final class ItemSlot {
	/** State: 0 - locked, 1 - selectable, 2 - sold. */
	byte mode;
	short imageId;
	short shapeId, spriteId;
	/** Sprite anchor: 2 - centered, otherwise bottom-aligned. */
	byte anchor;
	short x, y;
	short layer;

	public ItemSlot(short imageId, short shapeId, short spriteId, int mode, int x, int y, int layer, int anchor) {
		this.imageId = imageId;
		this.shapeId = shapeId;
		this.spriteId = spriteId;
		this.anchor = 2;
		this.x = (short)x;
		this.y = (short)y;
		this.layer = 4;
	}

}
