/*
 * Help screen that joins eight localized strings with blank lines into one PagedMenu and shows it
 * over the shared background, with a right soft key for leaving. The help text takes the left and
 * right key slots and the soft key the back slot.
 */
package pl.minoto.en.playstore.petshop;

public final class HelpScreen extends Widget
{

	public HelpScreen()
	{
		background = new Background();
		rightButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);
		// The sections are joined in the order 51, 38, 22, 23, 35, 36, 49, 50, each separated by a
		// blank line ("\n\n").
		helpText = new PagedMenu(Strings.get(51).concat("\n\n").concat(Strings.get(38)).concat("\n\n").concat(Strings.get(22)).concat("\n\n").concat(Strings.get(23)).concat("\n\n").concat(Strings.get(35)).concat("\n\n").concat(Strings.get(36)).concat("\n\n").concat(Strings.get(49)).concat("\n\n").concat(Strings.get(50)), 1, 7);
		rightButton.setCommand(new Command((short) 22));
		rightButton.setTouchAction(new Command((short) 8));
	}

	@Override
	final void onShow()
	{
		GameView.sceneManager.addLayer(background);
		GameView.sceneManager.addLayer(helpText);
		GameView.sceneManager.addLayer(rightButton);
		// Help text takes the left and right slots, so input goes to paging.
		GameView.sceneManager.leftLayer = helpText;
		GameView.sceneManager.rightLayer = helpText;
		// The right soft key carries command 22 as its command and 8 as its touch action.
		GameView.sceneManager.backLayer = rightButton;
	}

	@Override
	final void clear()
	{
		background = null;
		rightButton = null;
		helpText = null;
	}

	@Override
	final void layout()
	{
		// layout sizes the background and places the soft key in the bottom right corner; the help
		// text is not positioned here.
		background.setWidth(GameView.screenWidth);
		background.setHeight(GameView.screenHeight);
		rightButton.setPosition(GameView.screenWidth - rightButton.getWidth(), GameView.screenHeight - rightButton.getHeight());
	}

	//
	// MEMBERS
	//
	private Background background;
	private AnimatedSprite rightButton;
	private PagedMenu helpText;
}
