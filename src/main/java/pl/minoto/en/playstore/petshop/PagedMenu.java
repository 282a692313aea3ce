/*
 * Word-wraps a text to the widget width with the font sprite, splits the lines into pages that fit
 * the available height, and draws the current page one clipped row per line. layout computes
 * position, size, wrapping and page count, then places the arrows, background panel and optional
 * "title n/m" label. onLeft and onRight change the page and refresh the arrows and label. The
 * background, arrows and label are separate scene layers added in onShow, with the background
 * inserted before this widget, and removed in onHide.
 */
package pl.minoto.en.playstore.petshop;

import java.util.Vector;

/**
 * Paged text view with {@link AnimatedSprite}s which are indicating previous /
 * next arrows.
 * 
 */
public final class PagedMenu extends Widget {
	private Panel background;

	private int totalHeight;

	private int pageCount;

	private int pageIndex = 0;

	private int itemsPerPage;

	private Vector items;

	private String text;

	private short titleId = -1;

	private int alignment;

	private AnimatedSprite prevArrow;

	private AnimatedSprite nextArrow;

	private OptionList titleLabel;

	private Bounds clipRect;

	public PagedMenu(String text, int align, int titleId) {
		this.text = text;
		this.alignment = 1;
		this.clipRect = new Bounds();
		this.background = new Panel();
		this.prevArrow = new AnimatedSprite(
				GameView.getSprite(GameView.scrollButtons), 0);
		this.nextArrow = new AnimatedSprite(
				GameView.getSprite(GameView.scrollButtons), 0, 2);
		// Both arrows wobble horizontally, the previous one starting leftward and the next one
		// rightward.
		this.prevArrow.setDirection((byte) 1);
		this.nextArrow.setDirection((byte) 2);
		// The label exists only for a non-negative titleId; its first text shows page count 0
		// until layout calls updateTitle.
		if (titleId >= 0) {
			this.titleId = (short) titleId;
			this.titleLabel = new OptionList(Strings.get(this.titleId) + " "
					+ (pageIndex + 1) + "/" + pageCount);
			titleLabel.createIndicator();
		}
		// A touch posts commands 5 and 6; fireClick posts 12 and 13.
		this.prevArrow.setTouchAction(new Command((short) 5));
		this.nextArrow.setTouchAction(new Command((short) 6));
		this.prevArrow.setClickAction(new Command((short) 12));
		this.nextArrow.setClickAction(new Command((short) 13));
		// layout reads prevArrow, background and titleLabel, so it must run after they are
		// created.
		layout();
	}

	private void updateTitle() {
		if (titleLabel != null) {
			titleLabel.setText(
					(Strings.get(titleId) + " " + (pageIndex + 1) + "/" + pageCount),
					width);
			titleLabel
					.setPosition(
							x + width / 2 - titleLabel.getWidth() / 2,
							y
									- background.cornerTopLeft.getWidth()
									- titleLabel.getHeight() - 2);
		}
	}

	private void updateArrows() {
		// The previous arrow is hidden on the first page and the next one on the last, so a single
		// page hides both.
		prevArrow.setVisible(pageIndex > 0);
		nextArrow.setVisible(pageIndex < pageCount - 1);
	}

	@Override
	final void onShow() {
		GameView.sceneManager.insertLayerBefore(this, background);
		GameView.sceneManager.addLayer(prevArrow);
		GameView.sceneManager.addLayer(nextArrow);
		if (titleLabel != null) {
			GameView.sceneManager.addLayer(titleLabel);
		}
	}

	@Override
	final void draw(DrawContext c) {
		Strings f = GameView.getSpriteFrame(GameView.fontSprite);
		// Lines [firstItem, lastItem) are drawn, clamped to the list: 23 lines at 10 per page
		// gives 20 to 23 on page index 2.
		int firstItem = pageIndex * itemsPerPage;
		int lastItem = firstItem + itemsPerPage;
		lastItem = lastItem > items.size() ? items.size() : lastItem;
		// save clip
		int cX = c.clipBounds.left;
		int cY = c.clipBounds.top;
		int cW = c.getClipWidth();
		int cH = c.getClipHeight();
		int anchor = 0;
		int south = f.sprite.getHeight();
		int xx = x;
		int yy = y;
		// alignment 4: left, 1: centred, 8: right
		if (alignment == 4) {
			anchor = 20;
			xx = x;
		} else if (alignment == 1) {
			anchor = 17;
			xx = x + width / 2;
		} else if (alignment == 8) {
			anchor = 24;
			xx = x + width;
		}
		clipRect.x = x;
		clipRect.width = width;
		clipRect.height = south;
		for (int i = firstItem; i < lastItem; i++) {
			clipRect.y = yy;
			// A line is drawn only if its row meets the saved clip. The clip is narrowed to that
			// row and restored after, so glyphs cannot spill into neighbouring rows.
			if (clipRect.intersects(cX, cY, cW, cH)) {
				c.intersectClip(clipRect.x, clipRect.y, clipRect.width,
						clipRect.height);
				f.drawString((String) items.elementAt(i), xx, yy, anchor, c);
				c.clipTo(cX, cY, cW, cH);
			}
			yy += south;
		}
		// restore clip
		c.clipTo(cX, cY, cW, cH);
	}

	@Override
	final void setPosition(int x, int y) {
		// The background, arrows and title follow the widget, with the arrows centred vertically
		// one pixel outside each side.
		super.setPosition(x, y);
		background.setPosition(this.x, this.y);
		prevArrow.setPosition(this.x - prevArrow.getWidth() - 1, this.y
				+ (height / 2 - prevArrow.getHeight() / 2));
		nextArrow.setPosition(this.x + width + 1, this.y + (height / 2 - nextArrow.getHeight() / 2));
		if (titleLabel != null) {
			titleLabel.setPosition(this.x + this.width / 2
					- titleLabel.getWidth() / 2, this.y
					- background.cornerTopLeft.getWidth()
					- titleLabel.getHeight() - 2);
		}
	}

	@Override
	final void onHide() {
		GameView.sceneManager.removeLayer(background);
		GameView.sceneManager.removeLayer(prevArrow);
		GameView.sceneManager.removeLayer(nextArrow);
		if (titleLabel != null)
			GameView.sceneManager.removeLayer(titleLabel);
	}

	@Override
	final void clear() {
		items = null;
		prevArrow = null;
		nextArrow = null;
		background = null;
	}

	@Override
	final void layout() {
		// The widget is inset by one arrow width plus half a corner on each side.
		x = prevArrow.getWidth() + background.cornerTopLeft.getWidth() / 2;
		width = GameView.screenWidth - prevArrow.getWidth()
				* 2 - background.cornerTopLeft.getWidth();
		// The first updateTitle sets the label text for the new width, so its height is known
		// before the page height is taken.
		updateTitle();
		int titleH = 0;
		if (titleLabel != null) {
			titleH = titleLabel.getHeight();
		}
		height = GameView.screenHeight - prevArrow.getWidth() * 2
				- background.cornerTopLeft.getWidth() * 3 - titleH;
		y = titleH + (prevArrow.getHeight() + background.cornerTopLeft.getWidth());
		Strings f = GameView.getSpriteFrame(GameView.fontSprite);
		items = f.wrapText(text, width);
		totalHeight = items.size() * f.sprite.getHeight();
		// If all lines fit, the height shrinks to the text, the block is centred vertically and
		// there is one page; empty text gives one page with no lines.
		if (totalHeight < height) {
			height = totalHeight;
			itemsPerPage = items.size();
			pageCount = 1;
			y = GameView.screenCenterY - height / 2;
		} else {
			// Pages round up: height 100 with 12-pixel lines gives 8 per page, and 20 lines give 3
			// pages.
			itemsPerPage = height / f.sprite.getHeight();
			pageCount = items.size() / itemsPerPage;
			if (items.size() % itemsPerPage != 0)
				pageCount++;
		}
		// Every layout returns to the first page.
		pageIndex = 0;
		prevArrow.setPosition(this.x - prevArrow.getWidth() - 1, this.y
				+ (this.height / 2 - prevArrow.getHeight() / 2));
		nextArrow.setPosition(this.x + this.width + 1, this.y
				+ (this.height / 2 - nextArrow.getHeight() / 2));
		// An arrow within 3 pixels of a screen edge is nudged 3 pixels inward.
		if (prevArrow.getX() - 3 < 0)
			prevArrow.moveBy(3, 0);
		if (nextArrow.getX() + nextArrow.getWidth() + 3 > GameView.screenWidth)
			nextArrow.moveBy(-3, 0);
		background.setPosition(x, y);
		background.setWidth(width);
		background.setHeight(height);
		// Called again because y is only final now, and the label is placed relative to it.
		updateTitle();
		updateArrows();
	}

	@Override
	final void onLeft() {
		// The page index stays within range, but the repaint and refresh run even when it does not
		// change.
		if (pageIndex > 0)
			pageIndex--;
		invalidate();
		updateArrows();
		updateTitle();
	}

	@Override
	final void onRight() {
		if (pageIndex < pageCount - 1)
			pageIndex++;
		invalidate();
		updateArrows();
		updateTitle();
	}
}
