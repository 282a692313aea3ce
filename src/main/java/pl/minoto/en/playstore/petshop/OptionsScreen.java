/*
 * Options screen that shows a titled option list with an indicator over the shared background,
 * plus two soft keys. The left key carries command 19 whose payload is the array of commands 36
 * and 38, and it takes the confirm and select slots, while the right key takes back.
 */
package pl.minoto.en.playstore.petshop;

public final class OptionsScreen extends Widget
{

	public OptionsScreen()
	{
		background = new Background();
		title = new OptionList(Strings.get(21));
		title.createIndicator();
		leftButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
		rightButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);
		leftButton.setCommand(new Command((short) 19, new Command[] {new Command((short) 36), new Command((short) 38)}));
		rightButton.setCommand(new Command((short) 22));
		// Each soft key keeps separate values for its command and its touch action: left uses 7 on
		// touch, right uses 8.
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
		
		// The list is narrowed by half a soft key's width and then centered: with a 480-wide
		// screen and a 64-wide key it is 448 wide.
		title.setWidth(GameView.screenWidth - leftButton.getWidth()/2);
		title.centerOnScreen();
	}

	//
	// MEMBERS
	//
	private Background background;
	private AnimatedSprite leftButton;
	private AnimatedSprite rightButton;
	private OptionList title;
}
