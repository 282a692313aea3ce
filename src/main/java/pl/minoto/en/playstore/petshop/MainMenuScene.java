/*
 * Shows the title screen: a background, the logo, a back soft key and a page menu with four
 * entries. Each entry's command 19 wraps command 21 carrying a different byte (0, 2, 5 or 6),
 * followed by command 25. onShow registers the layers and routes confirm, select, up and down to
 * the menu, and layout() arranges them by orientation.
 */
package pl.minoto.en.playstore.petshop;

public final class MainMenuScene extends Widget {

    private Background group = new Background();
    private PageMenu menu = new PageMenu((byte) 1);
    private AnimatedSprite backButton;
    private Sprite logo;

    public MainMenuScene() {

        // All four entries share this one icon sheet and use its frame 1.
        final TileAnimation spr = GameView.getSprite(GameView.menuIcons);

        menu.addPage(new OptionList(Strings.get(12)),
                new AnimatedSprite(spr, 1),
                new Command((short) 19, new Command[]{
                        new Command((short) 21, new Byte((byte) 0)), new Command((short) 25)
                }));

        menu.addPage(new OptionList(Strings.get(14)), new AnimatedSprite(spr, 1), new Command((short) 19, new Command[]{
                new Command((short) 21, new Byte((byte) 2)), new Command((short) 25)
        }));

        menu.addPage(new OptionList(Strings.get(17)), new AnimatedSprite(spr, 1), new Command((short) 19, new Command[]{
                new Command((short) 21, new Byte((byte) 5)), new Command((short) 25)
        }));

        menu.addPage(new OptionList(Strings.get(18)), new AnimatedSprite(spr, 1), new Command((short) 19, new Command[]{
                new Command((short) 21, new Byte((byte) 6)), new Command((short) 25)
        }));

        backButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
        backButton.setTouchAction(new Command((short) 2));
        logo = new Sprite(GameView.getSprite(GameView.splashTitle));
    }

    @Override
    final void onShow() {
        GameView.sceneManager.addLayer(group);
        GameView.sceneManager.addLayer(logo);
        GameView.sceneManager.addLayer(menu);
        GameView.sceneManager.addLayer(backButton);
        GameView.sceneManager.confirmLayer = menu;
        GameView.sceneManager.selectLayer = menu;
        GameView.sceneManager.upLayer = menu;
        GameView.sceneManager.downLayer = menu;
    }

    @Override
    final void clear() {
        group = null;
        menu = null;
        backButton = null;
    }

    @Override
    final void layout() {

        group.setWidth(GameView.screenWidth);
        group.setHeight(GameView.screenHeight);

        // In orientation 0 the logo is centred at the top and the menu fills the space below it.
        // Otherwise the logo sits at the top right and the menu takes the width to its left.
        if (GameView.orientation == 0) {
            logo.setPosition(GameView.screenCenterX - logo.getWidth() / 2, 0);
            menu.setPosition(menu.panel.cornerTopLeft.getWidth() * 2, logo.getHeight() + menu.prevArrow.getHeight());
            menu.setWidth(GameView.screenWidth - menu.panel.cornerTopLeft.getWidth() * 4);
            // The height subtracts the logo, one arrow height, the back button and two corner
            // widths, so the menu ends above the soft key.
            menu.setHeight(GameView.screenHeight - logo.getHeight() - menu.prevArrow.getHeight() - backButton.getHeight() - menu.panel.cornerTopLeft.getWidth() * 2);
        } else {
            logo.setPosition(GameView.screenWidth - logo.getWidth(), 0);
            menu.setPosition(menu.panel.cornerTopLeft.getWidth() * 2, menu.prevArrow.getHeight() + menu.panel.cornerTopLeft.getWidth() / 2);
            menu.setWidth(GameView.screenWidth - logo.getWidth() - menu.panel.cornerTopLeft.getWidth() * 2 - menu.panel.cornerTopLeft.getWidth() / 2);
            menu.setHeight(GameView.screenHeight - menu.prevArrow.getHeight() - menu.panel.cornerTopLeft.getWidth() * 2 - backButton.getHeight());
        }

        // The back button is anchored to the bottom-left corner in both orientations.
        backButton.setPosition(0, GameView.screenHeight - backButton.getHeight());
    }
}
