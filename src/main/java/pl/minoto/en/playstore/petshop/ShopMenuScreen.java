/*
 * Builds a two-page menu screen over a background, with a title sprite and two soft keys. The
 * first page is a music toggle that sends command 26 with false or true, and the second page's
 * icon sends command 34. onShow gives confirm, select, up and down to the menu and routes back to
 * the right soft key. layout puts the title at the top centre in orientation 0 and at the top
 * right otherwise, and sizes the menu to the space left.
 */
package pl.minoto.en.playstore.petshop;

public final class ShopMenuScreen extends Widget {

	private Background background;
	/** Main menu component with all screen contents. */
	private PageMenu optionMenu;
	private AnimatedSprite leftButton, rightButton;
	private Sprite titleSprite;
	
	public ShopMenuScreen() {
		background = new Background();
		optionMenu = new PageMenu((byte) 2);
		
		TileAnimation iconSprite = GameView.getSprite(GameView.menuIcons);
		// Each page is a caption, a widget and a command; the command is null here, since the
		// toggle carries its own two commands.
		optionMenu.addPage(
				new OptionList(Strings.get(10)), 
				new ToggleButton(iconSprite, 8, 0, 7, 0, new Command((short) 26, new Boolean(false)), new Command((short) 26, new Boolean(true)), GameView.musicOn), 
				null);
		
		optionMenu.addPage(
				new OptionList(Strings.get(11)), 
				new AnimatedSprite(iconSprite, 1), 
				new Command((short) 34));
		
		leftButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
		leftButton.setTouchAction(new Command((short) 2));
		rightButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);
		rightButton.setCommand(new Command((short) 22));	
		rightButton.setTouchAction(new Command((short) 8));
		
		titleSprite = new Sprite(GameView.getSprite(GameView.splashTitle));
	}
	
	
	final void onShow() {
		GameView.sceneManager.addLayer(background);
		GameView.sceneManager.addLayer(titleSprite);
		GameView.sceneManager.addLayer(optionMenu);
		GameView.sceneManager.addLayer(leftButton);
		GameView.sceneManager.addLayer(rightButton);
		GameView.sceneManager.confirmLayer = optionMenu;
		GameView.sceneManager.selectLayer = optionMenu;
		GameView.sceneManager.upLayer = optionMenu;
		GameView.sceneManager.downLayer = optionMenu;
		// Back goes to the right soft key, whose command is 22; touching that key sends 8 instead.
		GameView.sceneManager.backLayer = rightButton;
	}

	
	final void clear() {
		// Only drops this screen's references to its parts.
		background = null;
		titleSprite = null;
		optionMenu = null;
		leftButton = rightButton = null;
	}
	
	
	final void layout() {
		background.setWidth(GameView.screenWidth);
		background.setHeight(GameView.screenHeight);
		
		if(GameView.orientation == 0) {
			titleSprite.setPosition(GameView.screenCenterX - titleSprite.getWidth() / 2, 0);
			// The menu starts two corner widths in from the left, below the title plus one arrow
			// height, and its height leaves room for the soft keys at the bottom.
			optionMenu.setPosition(optionMenu.panel.cornerTopLeft.getWidth() * 2, titleSprite.getHeight() + optionMenu.prevArrow.getHeight());
			optionMenu.setWidth(GameView.screenWidth - optionMenu.panel.cornerTopLeft.getWidth() * 4);
			optionMenu.setHeight(GameView.screenHeight - titleSprite.getHeight() - optionMenu.prevArrow.getHeight() - leftButton.getHeight() - optionMenu.panel.cornerTopLeft.getWidth() * 2);
		}
		else {
			// The title sits at the top right, and the menu fills the width to its left, keeping
			// the soft key row free below.
			titleSprite.setPosition(GameView.screenWidth - titleSprite.getWidth(), 0);
			optionMenu.setPosition(optionMenu.panel.cornerTopLeft.getWidth() * 2 - optionMenu.panel.cornerTopLeft.getWidth() / 2, optionMenu.prevArrow.getHeight() + optionMenu.panel.cornerTopLeft.getWidth() / 2);
			optionMenu.setWidth(GameView.screenWidth - titleSprite.getWidth() - optionMenu.panel.cornerTopLeft.getWidth() * 2 - optionMenu.panel.cornerTopLeft.getWidth() / 2);
			optionMenu.setHeight(GameView.screenHeight - optionMenu.prevArrow.getHeight() - optionMenu.panel.cornerTopLeft.getWidth() * 2 - leftButton.getHeight());
		}
		
		leftButton.setPosition(0, GameView.screenHeight - leftButton.getHeight());
		rightButton.setPosition(GameView.screenWidth - rightButton.getWidth(), GameView.screenHeight - rightButton.getHeight());
	}
	
}
