/*
 * Full-screen backdrop widget built from the menuBgCity sprite, which onShow hands to the scene
 * manager's insertLayerBefore with this widget as the reference layer; every layout stretches both
 * widget and sprite to the current screen size.
 */
package pl.minoto.en.playstore.petshop;

public final class Background extends Widget
{
	public Background()
	{
		width = GameView.screenWidth;
		height = GameView.screenHeight;
		sprite = new Sprite(GameView.getSprite(GameView.menuBgCity));
	}

	@Override
	final void onShow()
	{
		GameView.sceneManager.insertLayerBefore(this, sprite);
	}

	@Override
	final void setPosition(int x, int y)
	{
		super.setPosition(x, y);
		// Any reposition also re-runs layout, so the sprite is resized to the screen again.
		layout();
	}

	@Override
	final void clear()
	{
		super.clear();
	}

	@Override
	final void layout()
	{
		this.width = GameView.screenWidth;
		this.height = GameView.screenHeight;
		sprite.setWidth(GameView.screenWidth);
		sprite.setHeight(GameView.screenHeight);
	}

	//
	// MEMBERS
	//
	private Sprite sprite;
}
