/*
 * A bar built from two rows of three tile sprites (a left cap, a stretched middle and a right cap)
 * stacked at the same spot, plus an OutlinedRect frame. The frame's width or height is computed by
 * updateFrame from scrollEnd and scrollStart. The cells are shown as separate scene layers.
 * layoutCells keeps both rows aligned; setOrientation swaps width and height and switches every
 * cell's tile frame.
 */
package pl.minoto.en.playstore.petshop;

/**
 * Progress-bar..
 * 
 */
public final class SwitchPanel extends Widget {
	private byte orientation;

	private Sprite cells[][];

	private OutlinedRect frame;

	int scrollStart;

	int scrollEnd;

	private byte layoutMode;

	public SwitchPanel(int xx, int yy, TileAnimation tiles, int v, int h, int s,
			int t, int xOff, int yOff, byte anchor, int w, int max, int value,
			byte orient) {
		this.x = 0;
		this.y = 0;
		orientation = 0;
		scrollStart = max;
		scrollEnd = value;
		layoutMode = 0;
		// Row 0 uses tile frames 3 to 5 and row 1 frames 0 to 2.
		cells = new Sprite[2][3];
		width = w;
		height = tiles.getHeight();
		// The middle takes whatever the two caps leave: w = 100 with 12-pixel tiles gives 76.
		int middleWidth = w - tiles.getWidth() - tiles.getWidth();
		cells[0][0] = new Sprite(tiles, 3, 0); // left
		cells[0][1] = new Sprite(tiles, 4, 0, middleWidth,
				tiles.getHeight()); // middle
		cells[0][2] = new Sprite(tiles, 5, 0); // right
		cells[1][0] = new Sprite(tiles, 0, 0); // left
		cells[1][1] = new Sprite(tiles, 1, 0, middleWidth,
				tiles.getHeight()); // middle
		cells[1][2] = new Sprite(tiles, 2, 0); // right
		frame = new OutlinedRect(x, y, width, height, -1, -1);
		// The constructor places row 1 from xx at y 0, while x and y stay 0; a later setPosition
		// re-lays every cell relative to x and y.
		int nx = xx;
		for (int i = 0; i < 3; i++) {
			cells[1][i].setPosition(nx, 0);
			nx += cells[1][i].getWidth();
			// Row 1 is parented to the frame, so Widget.invalidate clips those cells' repaint
			// areas to the frame's bounds.
			cells[1][i].setParent(frame);
			// Row 0 copies row 1's positions so the two rows overlap exactly.
			cells[0][i].setPosition(cells[1][i].getX(), cells[1][i].getY());
		}
	}

	private void layoutCells() {
		int nx = x;
		int ny = y;
		// Orientation 0 runs the cells left to right; any other value stacks them top to bottom.
		if (orientation == 0) {
			frame.setPosition(nx, ny);
			for (int i = 0; i < 3; i++) {
				cells[1][i].setPosition(nx, ny);
				nx += cells[1][i].getWidth();
				cells[0][i].setPosition(cells[1][i].getX(), cells[1][i].getY());
			}
		} else {
			frame.setPosition(nx, ny);
			for (int i = 0; i < 3; i++) {
				cells[1][i].setPosition(nx, ny);
				ny += cells[1][i].getHeight();
				cells[0][i].setPosition(cells[1][i].getX(), cells[1][i].getY());
			}
		}
	}

	@Override
	final void onShow() {
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 3; i++)
				if (cells[j][i] != null)
					GameView.sceneManager.addLayer(cells[j][i]);

		updateFrame();
	}

	final void setOrientation(byte orientation) {
		// Runs only on a real change. Invalidating before and after repaints both the old and the
		// swapped area, and all six cells get frame 5 going vertical and frame 0 going back.
		if (this.orientation != orientation) {
			invalidate();
			if (this.orientation == 0) {
				int temp = height;
				height = width;
				width = temp;
				for (int i = 0; i < 3; i++) {
					cells[0][i].setFrame(5, true);
					cells[1][i].setFrame(5, true);
				}
				layoutMode = 3;
			} else {
				int temp = height;
				height = width;
				width = temp;
				for (int i = 0; i < 3; i++) {
					cells[0][i].setFrame(0, true);
					cells[1][i].setFrame(0, true);
				}
				layoutMode = 0;
			}
			frame.setWidth(width);
			frame.setHeight(height);
			this.orientation = orientation;
			layoutCells();
			invalidate();
		}
	}

	@Override
	final void setVisible(boolean value) {
		// Visibility is pushed to all six cells, because they are separate layers that do not
		// follow this widget.
		if (visible != value) {
			visible = value;
			invalidate();
			for (int j = 0; j < 2; j++)
				for (int i = 0; i < 3; i++) {
					if (cells[j][i] != null)
						cells[j][i].setVisible(visible);
				}
		}
	}

	@Override
	final void setWidth(int w) {
		// Ignored unless horizontal; both middle cells are stretched so that the caps plus middle
		// equal w.
		if (orientation == 0) {
			invalidate();
			width = w;
			int middleWidth = w - cells[0][0].getWidth() * 2;
			cells[0][1].setWidth(middleWidth);
			cells[1][1].setWidth(middleWidth);
			layoutCells();
			updateFrame();
			invalidate();
		}
	}
	@Override
	final void setPosition(int x, int y) {
		super.setPosition(x, y);
		layoutCells();
		updateFrame();
	}
	@Override
	final void setHeight(int h) {
		// The vertical counterpart of setWidth, ignored unless orientation is 1.
		if (orientation == 1) {
			invalidate();
			height = h;
			int middleHeight = h - cells[0][0].getHeight() * 2;
			cells[0][1].setHeight(middleHeight);
			cells[1][1].setHeight(middleHeight);
			layoutCells();
			updateFrame();
			invalidate();
		}
	}

	@Override
	final void onHide() {
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 3; i++)
				if (cells[j][i] != null)
					GameView.sceneManager.removeLayer(cells[j][i]);
	}

	final void updateFrame() {
		if (orientation == 0) {
			// The shifts put the operands in 16.16 form for GameView.fixedDiv and fixedMul, and
			// the final shift returns whole pixels. For example, value 50 of max 200 on an
			// 80-pixel bar gives a 20-pixel frame.
			int frameW = scrollEnd << 16;
			int totalW = scrollStart << 16;
			int tempW = GameView.fixedMul(GameView.fixedDiv(frameW, totalW), width << 16) >> 16;
			frame.setWidth(tempW);
			// anchored at the far end
			if (layoutMode == 1) {
				frame.setPosition(x + width - frame.getWidth(), y);
			}
		} else {
			int frameH = scrollEnd << 16;
			int totalH = scrollStart << 16;
			int tempH = GameView.fixedMul(GameView.fixedDiv(frameH, totalH), height << 16) >> 16;
			frame.setHeight(tempH);
			// anchored at the far end
			if (layoutMode == 3) {
				frame.setPosition(x, y + height - frame.getHeight());
			}
		}
	}
}
