/*
 * Builds the main menu screen: a page menu with one page per entry, each pairing a label, an icon
 * frame and a command, plus a header title and two footer soft-key sprites. onShow registers these
 * as scene layers and routes confirm, select, up and down to the menu and back to the right
 * footer. layout places the header above the menu in orientation 0 and to its right otherwise,
 * then fits the menu into the remaining space. The footers go in the bottom corners.
 */
package pl.minoto.en.playstore.petshop;

/**
 * Main application menu screen.
 * 
 */
public final class MainMenu extends Widget {

	private Background background = new Background();
	private PageMenu menu = new PageMenu((byte) 0);
	private AnimatedSprite footerLeft;
	private AnimatedSprite footerRight;

	private Sprite header;

	public MainMenu() {
		// All page icons share this one animation; each AnimatedSprite selects its own frame index
		// at draw time.
		TileAnimation icons = GameView.getSprite(GameView.menuIcons);

		// add page entries.
		menu.addPage(new OptionList(Strings.get(3)),
				new AnimatedSprite(icons, 0), new Command((short) 202,
						"http://goo.gl/UxKIW"));

		// With a valid level, the string-4 page carries a command with two sub-commands and the
		// string-5 page a plain command; without one, only the string-5 page is added, carrying
		// the two-sub-command form.
		if (GameView.hasValidLevel()) {
			menu.addPage(new OptionList(Strings.get(4)), new AnimatedSprite(
					icons, 1), new Command((short) 19,
					new Command[] { new Command((short) 42),
							new Command((short) 38) }));
			menu.addPage(new OptionList(Strings.get(5)), new AnimatedSprite(
					icons, 2), new Command((short) 45));
		} else {
			menu.addPage(new OptionList(Strings.get(5)), new AnimatedSprite(
					icons, 2), new Command((short) 19,
					new Command[] { new Command((short) 36),
							new Command((short) 38) }));
		}
		menu.addPage(new OptionList(Strings.get(6)), new AnimatedSprite(
				icons, 5), new Command((short) 32));
		menu.addPage(new OptionList(Strings.get(7)), new AnimatedSprite(
				icons, 3), new Command((short) 37));
		menu.addPage(new OptionList(Strings.get(8)), new AnimatedSprite(
				icons, 4), new Command((short) 35));
		menu.addPage(new OptionList(Strings.get(9)), new AnimatedSprite(icons,
				8), new Command((short) 23));

		// init footer
		footerLeft = new AnimatedSprite(GameView.getSprite(GameView.softKeys),
				0);
		// The left footer only reacts to touch; the right one also has a command, which
		// Widget.onBack posts when the back key reaches it.
		footerLeft.setTouchAction(new Command((short) 2));
		footerRight = new AnimatedSprite(
				GameView.getSprite(GameView.softKeys), 2);
		footerRight.setCommand(new Command((short) 23));
		footerRight.setTouchAction(new Command((short) 8));

		// init header
		header = new Sprite(GameView.getSprite(GameView.splashTitle));
	}

	@Override
	final void onShow() {
		// add layers
		GameView.sceneManager.addLayer(background);
		GameView.sceneManager.addLayer(header);
		GameView.sceneManager.addLayer(menu);
		GameView.sceneManager.addLayer(footerLeft);
		GameView.sceneManager.addLayer(footerRight);

		// set scene manager targets...
		GameView.sceneManager.confirmLayer = menu;
		GameView.sceneManager.selectLayer = menu;
		GameView.sceneManager.upLayer = menu;
		GameView.sceneManager.downLayer = menu;
		// Back goes to the right footer, whose onBack posts its own command (23) instead of
		// anything from the menu.
		GameView.sceneManager.backLayer = footerRight;
	}

	@Override
	final void clear() {
		// Drops the child references; the same layers are not removed from the scene manager here.
		background = null;
		header = null;
		menu = null;
		footerLeft = null;
		footerRight = null;
	}

	@Override
	final void layout() {
		// orientation 0: header above the menu, otherwise beside it
		if (GameView.orientation == 0) {
			// For example, a 240-pixel-wide screen with 8-pixel panel corners gives the menu x =
			// 16 and width 240 - 32 = 208, with its top below the header and the scroll arrow.
			header.setPosition(GameView.screenCenterX - header.getWidth() / 2,
					0);
			menu.setPosition(menu.panel.cornerTopLeft.getWidth() * 2,
					(header.getHeight() + menu.prevArrow.getHeight()));
			menu.setWidth(GameView.screenWidth
					- menu.panel.cornerTopLeft.getWidth() * 4);
			menu.setHeight(GameView.screenHeight - header.getHeight()
					- menu.prevArrow.getHeight() - footerLeft.getHeight()
					- menu.panel.cornerTopLeft.getWidth() * 2);
		} else {
			// The header hugs the top-right corner. The menu starts 1.5 corner widths in (12 for
			// 8-pixel corners), and its width gives up the header, two corners and a half corner.
			header.setPosition(GameView.screenWidth - header.getWidth(), 0);
			menu.setPosition(menu.panel.cornerTopLeft.getWidth() * 2
					- menu.panel.cornerTopLeft.getWidth() / 2, menu.prevArrow
					.getHeight()
					+ menu.panel.cornerTopLeft.getWidth() / 2);
			menu.setWidth(GameView.screenWidth - header.getWidth()
					- menu.panel.cornerTopLeft.getWidth() * 2
					- menu.panel.cornerTopLeft.getWidth() / 2);
			menu.setHeight(GameView.screenHeight - menu.prevArrow.getHeight()
					- menu.panel.cornerTopLeft.getWidth() * 2
					- footerLeft.getHeight());
		}

		// The footers sit on the bottom edge in both orientations, left and right aligned.
		footerLeft.setPosition(0, GameView.screenHeight
				- footerLeft.getHeight());
		footerRight.setPosition(GameView.screenWidth - footerRight.getWidth(),
				GameView.screenHeight - footerRight.getHeight());
	}
}
