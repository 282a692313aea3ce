/*
 * Shop screen that shows an option list with an indicator at two-thirds of the screen height over
 * the shared background, plus two soft keys. The left key carries command 24 and the right key
 * carries 22, and their touch actions are 7 and 8.
 */
package pl.minoto.en.playstore.petshop;

public final class ShopScreen extends Widget
{

	public ShopScreen()
	{
		background = new Background();
		title = new OptionList(Strings.get(2));
		title.createIndicator();
		leftButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
		rightButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);
		leftButton.setCommand(new Command((short) 24));
		rightButton.setCommand(new Command((short) 22));
		leftButton.setTouchAction(new Command((short) 7));
		rightButton.setTouchAction(new Command((short) 8));
	}

	@Override
	final void onShow()
	{
		GameView.sceneManager.addLayer(background);
		GameView.sceneManager.addLayer(title);
		GameView.sceneManager.addLayer(leftButton);
		GameView.sceneManager.addLayer(rightButton);
		// Left button takes the confirm and select slots and right the back slot, so key routing
		// follows these assignments.
		GameView.sceneManager.confirmLayer = leftButton;
		GameView.sceneManager.selectLayer = leftButton;
		GameView.sceneManager.backLayer = rightButton;
	}

	@Override
	final void clear()
	{
		background = null;
		title = null;
		leftButton = null;
		rightButton = null;
	}

	@Override
	final void layout()
	{
		background.setWidth(GameView.screenWidth);
		background.setHeight(GameView.screenHeight);
		leftButton.setPosition(0, GameView.screenHeight - leftButton.getHeight());
		rightButton.setPosition(GameView.screenWidth - rightButton.getWidth(), GameView.screenHeight - rightButton.getHeight());
		
		// The title spans the screen minus 10 pixels and is centered horizontally.
		title.setWidth(GameView.screenWidth - 10);
		// Its vertical center sits at two-thirds of the screen height, divided before multiplying:
		// a 320-high screen gives 320 / 3 * 2 = 212, and a 40-high title is placed at y 192.
		title.setPosition(GameView.screenCenterX - title.getWidth() / 2, (GameView.screenHeight / 3 * 2) - title.getHeight() / 2);
	}

	//
	// MEMBERS
	//
	private Background background;
	private AnimatedSprite leftButton;
	private AnimatedSprite rightButton;
	private OptionList title;
}
