/*
 * Draws one frame of a tile animation at the widget's position and can wobble the widget back and
 * forth one pixel per update. The animation object may be shared, so draw writes the frame index,
 * frame offset and position into it right before each draw. update moves nothing until
 * setDirection picks a direction from 1 to 4, because direction 0 matches no case.
 */
package pl.minoto.en.playstore.petshop;

/**
 * Animated sprite.
 * 
 */
public class AnimatedSprite extends Widget {
	TileAnimation sprite;
	
	private int direction = 0;
	
	private int step = 0;
	
	private int stepDir = 0;
	
	int frameIndex;
	
	int frameOffset;
	
	public AnimatedSprite(TileAnimation sprite, int frameIndex) {
		this.sprite = sprite;
		this.frameIndex = frameIndex;
		this.width = sprite.getWidth();
		this.height = sprite.getHeight();
	}
	
	public AnimatedSprite(TileAnimation sprite, int frameIndex,
			int frameOffset) {
		this(sprite, frameIndex);
		this.frameOffset = frameOffset;
	}

	// 1, 2: horizontal wobble; 3, 4: vertical wobble
	final void setDirection(byte direction) {
		this.direction = direction;
		// Directions 1 and 3 start toward smaller coordinates, 2 and 4 toward larger ones; other
		// values leave stepDir unchanged.
		switch (this.direction) {
			case 1:
				stepDir = -1;
				break;
			case 2:
				stepDir = 1;
				break;
			case 3:
				stepDir = -1;
				break;
			case 4:
				stepDir = 1;
				break;
		}
	}
	
	@Override
	public void draw(DrawContext c) {
		sprite.setFrame(frameIndex);
		// The frame offset goes into the animation's direction field on every draw, because
		// another sprite may have changed it since.
		sprite.direction = frameOffset;
		sprite.setOffset(x, y);
		sprite.draw(c);
	}
	
	@Override
	final void update() {
		// Each call moves one pixel and the sign flips after three steps, so direction 1 starting
		// at x=10 visits 9, 8, 7, then 8, 9, 10, and keeps swinging over a three-pixel span.
		switch (direction) {
			case 1:
			case 2:
				if (stepDir < 0) {
					setPosition(x - 1, y);
					step++;
					if (step == 3) {
						stepDir = 1;
						step = 0;
					}
				} else {
					setPosition(x + 1, y);
					step++;
					if (step == 3) {
						stepDir = -1;
						step = 0;
					}
				}
				break;
			case 3:
			case 4:
				if (stepDir < 0) {
					setPosition(x, y - 1);
					step++;
					if (step == 3) {
						stepDir = 1;
						step = 0;
					}
				} else {
					setPosition(x, y + 1);
					step++;
					if (step == 3) {
						stepDir = -1;
						step = 0;
					}
				}
				break;
		}
	}
	
	final void reset(int frame, int offset) {
		this.frameIndex = 0;
		this.frameOffset = 0;
		invalidate();
	}
	
	@Override
	final void layout() {
		// Resetting the step count makes the next swing a full three pixels from wherever the
		// sprite now stands.
		step = 0;
	}
	
	@Override
	void clear() {
		sprite = null;
	}

}
