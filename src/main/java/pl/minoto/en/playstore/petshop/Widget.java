package pl.minoto.en.playstore.petshop;

/**
 * 
 * Base class for application GUI components.
 * 
 */
public class Widget {
	/** Widget's parent. */
	Widget parent;

	/** Widget's x coordinate. */
	int x;

	/** Widget's y coordinate. */
	int y;

	/** Widget's width in pixels. */
	int width;

	/** Widget's height in pixels. */
	int height;

	/** Widget's command. */
	Command command;

	/** Is widget visible. */
	boolean visible = true;

	/** Cached bounding box, used by invalidate() method. */
	static Bounds sharedRect = new Bounds();

	/** Command posted when the widget is touched. */
	private Command touchAction;

	/** Command posted by fireClick(); also makes the widget accept touches. */
	private Command clickAction;

	/**
	 * Called when the widget is shown; the base does nothing.
	 */
	void onShow() {
	}

	void moveBy(int dx, int dy) {
		setPosition(x + dx, y + dy);
	}

	final void setCommand(Command c) {
		this.command = c;
	}

	// Clips the bounds to this widget and all of its ancestors.
	final void collectBounds(Bounds b) {
		Widget w = this;
		while (true) {
			b.clip(w.x, w.y, w.width, w.height);
			if (w.parent == null)
				break;
			w = w.parent;
		}
	}

	void draw(DrawContext c) {
	}

	final void centerOn(Widget other) {
		int centerX = other.getCenterX();
		int centerY = other.getCenterY();
		int newX = centerX - width / 2;
		int newY = centerY - height / 2;
		setPosition(newX, newY);
	}

	void setVisible(boolean flag) {
		if (visible != flag) {
			visible = flag;
			invalidate();
		}
	}

	/**
	 * Invalidating before and after the change redraws both the old and the new area.
	 */
	void setWidth(int width) {
		invalidate();

		this.width = width;

		invalidate();
	}

	/**
	 * A hidden widget is moved without invalidating, because nothing of it is on screen.
	 */
	void setPosition(int x, int y) {
		if (visible) {
			invalidate();

			this.x = x;
			this.y = y;

			invalidate();
		} else {
			this.x = x;
			this.y = y;
		}
	}

	void setHeight(int height) {
		invalidate();

		this.height = height;

		invalidate();
	}

	void onCommand(Command command) {
	}

	final void setParent(Widget parent) {
		this.parent = parent;
	}

	void onHide() {
	}

	void update() {
	}

	final void setTouchAction(Command touchAction) {
		this.touchAction = touchAction;
	}

	/**
	 * A touch is consumed when either action is set, but only the touch action is posted here; the
	 * click action is posted by fireClick.
	 */
	boolean handleTouch(int x, int y) {
		if (touchAction != null) {
			GameView.postMessage(touchAction);
			return true;
		} else if (clickAction != null) {
			return true;
		}
		return false;
	}

	/**
	 * Posts this widget's command, which may be null if none was set.
	 */
	void onConfirm() {
		GameView.postMessage(command);
	}

	/**
	 * Drops references so the widget does not keep commands or its parent alive.
	 */
	void clear() {
		command = null;
		touchAction = null;
		clickAction = null;
		parent = null;
	}

	final void setClickAction(Command clickAction) {
		this.clickAction = clickAction;
	}

	void layout() {
	}

	void onSelect() {
		GameView.postMessage(command);
	}

	void onBack() {
		GameView.postMessage(command);
	}

	void onLeft() {
		GameView.postMessage(command);
	}

	void onRight() {
		GameView.postMessage(command);
	}

	final void centerOnScreen() {
		int screenCenterX = GameView.screenCenterX;
		int screenCenterY = GameView.screenCenterY;
		int newX = screenCenterX - width / 2;
		int newY = screenCenterY - height / 2;
		setPosition(newX, newY);
	}

	final int getX() {
		return x;
	}

	final int getY() {
		return y;
	}

	final int getCenterX() {
		return x + width / 2;
	}

	final int getCenterY() {
		return y + height / 2;
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		return height;
	}

	// Marks the visible part of this widget as dirty.
	final void invalidate() {
		if (parent == null) {
			GameView.sceneManager.invalidate(x, y, width, height);
		} else {
			sharedRect.x = x;
			sharedRect.y = y;
			sharedRect.width = width;
			sharedRect.height = height;
			parent.collectBounds(sharedRect);
			GameView.sceneManager.invalidate(sharedRect.x, sharedRect.y,
					sharedRect.width, sharedRect.height);
		}
	}

	final boolean isVisible() {
		return visible;
	}

	void onUp() {
		GameView.postMessage(command);
	}

	void onDown() {
		GameView.postMessage(command);
	}

	final void fireClick() {
		GameView.postMessage(clickAction);
	}
}
