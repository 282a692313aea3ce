/*
 * Main menu widget that builds a background, a title sprite, a four-page menu and two soft-key
 * sprites, then wires them into the scene manager when shown. Each menu page carries command 19
 * whose payload is an array of two commands: 21 with a byte payload (0, 2, 5 or 6) followed by 32.
 * layout places the parts by orientation from sprite sizes and the menu panel's corner width, and
 * clear drops every reference, so layout must not run after clear.
 */
package pl.minoto.en.playstore.petshop;

public final class GameScreen extends Widget
{
	public GameScreen()
	{
		background = new Background();
		menu = new PageMenu((byte) 3);
		TileAnimation icons = GameView.getSprite(GameView.menuIcons);
		// Each page's nested array is built in the order 21 then 32, and the pages differ only in
		// their string index and the byte payload of the 21 command.
		menu.addPage(new OptionList(Strings.get(12)), new AnimatedSprite(icons, 1), new Command((short) 19, new Command[] {new Command ((short) 21, new Byte((byte) 0)), new Command((short) 32)}));
		menu.addPage(new OptionList(Strings.get(14)), new AnimatedSprite(icons, 1), new Command((short) 19, new Command[] { new Command ((short) 21, new Byte((byte) 2)), new Command((short) 32)}));
		menu.addPage(new OptionList(Strings.get(17)), new AnimatedSprite(icons, 1), new Command((short) 19, new Command[] { new Command ((short) 21, new Byte((byte) 5)), new Command((short) 32)}));
		menu.addPage(new OptionList(Strings.get(18)), new AnimatedSprite(icons, 1), new Command((short) 19, new Command[] { new Command ((short) 21, new Byte((byte) 6)), new Command((short) 32)}));
		leftButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
		leftButton.setTouchAction(new Command((short) 2));
		rightButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);
		// The right soft key carries command 32 as its own command and command 8 as its touch
		// action, two separate values.
		rightButton.setCommand(new Command((short) 32));
		rightButton.setTouchAction(new Command((short) 8));
		titleSprite = new Sprite(GameView.getSprite(GameView.splashTitle));
	}

	@Override
	final void onShow()
	{
		GameView.sceneManager.addLayer(background);
		GameView.sceneManager.addLayer(titleSprite);
		GameView.sceneManager.addLayer(menu);
		GameView.sceneManager.addLayer(leftButton);
		GameView.sceneManager.addLayer(rightButton);
		// The menu takes the confirm, select, up and down slots and the right soft key takes the
		// back slot, so key input reaches these layers by slot.
		GameView.sceneManager.confirmLayer = menu;
		GameView.sceneManager.selectLayer = menu;
		GameView.sceneManager.upLayer = menu;
		GameView.sceneManager.downLayer = menu;
		GameView.sceneManager.backLayer = rightButton;
	}

	@Override
	final void clear()
	{
		background = null;
		titleSprite = null;
		menu = null;
		leftButton = null;
		rightButton = null;
	}

	@Override
	final void layout()
	{
		background.setWidth(GameView.screenWidth);
		background.setHeight(GameView.screenHeight);
		// Orientation 0 centers the title along the top and places the menu below it with a margin
		// of two corner widths on each side; with a corner width of 8 on a 480-wide screen, the
		// menu starts at x 16 and is 448 wide.
		if (GameView.orientation == 0)
		{
			titleSprite.setPosition(GameView.screenCenterX - titleSprite.getWidth() / 2, 0);
			menu.setPosition(2 * (menu.panel.cornerTopLeft.getWidth()), titleSprite.getHeight() + menu.prevArrow.getHeight());
			menu.setWidth(GameView.screenWidth - 4 * (menu.panel.cornerTopLeft.getWidth()));
			menu.setHeight(GameView.screenHeight - titleSprite.getHeight() - menu.prevArrow.getHeight() - leftButton.getHeight() - 2 * (menu.panel.cornerTopLeft.getWidth()));
		}		
		else
		{
			// In any other orientation the title sits at the top right and the menu fills the
			// space to its left: with a corner width of 8 the menu starts at x 12 (16 - 4), and
			// its width is the screen width minus the title width minus 20.
			titleSprite.setPosition(GameView.screenWidth - titleSprite.getWidth(), 0);
			menu.setPosition(2 * (menu.panel.cornerTopLeft.getWidth()) - (menu.panel.cornerTopLeft.getWidth()) / 2, menu.prevArrow.getHeight() + menu.panel.cornerTopLeft.getWidth() / 2);
			menu.setWidth(GameView.screenWidth - titleSprite.getWidth() - 2 * (menu.panel.cornerTopLeft.getWidth()) - (menu.panel.cornerTopLeft.getWidth()) / 2);
			menu.setHeight(GameView.screenHeight - menu.prevArrow.getHeight() - 2 * (menu.panel.cornerTopLeft.getWidth()) - leftButton.getHeight());
		}
		// Both soft keys sit flush with the bottom edge, one in each corner.
		leftButton.setPosition(0, GameView.screenHeight - leftButton.getHeight());
		rightButton.setPosition(GameView.screenWidth - rightButton.getWidth(), GameView.screenHeight - rightButton.getHeight());
	}

	// ---members
	private Background background;
	private Sprite titleSprite;
	private AnimatedSprite leftButton;
	private AnimatedSprite rightButton;
	private PageMenu menu;
}
