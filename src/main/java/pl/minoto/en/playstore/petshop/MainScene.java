/*
 * Builds a title screen from a full-screen background, a label and two soft-key sprites, then
 * hands them to the shared scene manager. The constructor creates and wires the widgets, onShow
 * registers them as layers and routes confirm, select and back input to the soft keys, and layout
 * sizes and places them from the screen dimensions. clear drops all four references, so neither
 * layout nor onShow may run after it.
 */
package pl.minoto.en.playstore.petshop;

public final class MainScene extends Widget {
    private Background background;
    private OptionList titleLabel;
    private AnimatedSprite leftButton;
    private AnimatedSprite rightButton;

    public MainScene() {
        this.background = new Background();
        this.titleLabel = new OptionList(Strings.get(1));
        this.titleLabel.createIndicator();
        this.leftButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
        this.rightButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);
        // Each key gets a code-19 command whose nested list holds a code-26 command and then a
        // code-27 command. The two keys differ only in the flag carried by the code-26 command:
        // true on the left and false on the right.
        this.leftButton.setCommand(new Command((short) 19, new Command[]{new Command((short) 26, new Boolean(true)), new Command((short) 27)}));
        this.rightButton.setCommand(new Command((short) 19, new Command[]{new Command((short) 26, new Boolean(false)), new Command((short) 27)}));
        this.leftButton.setTouchAction(new Command((short) 7));
        this.rightButton.setTouchAction(new Command((short) 8));
    }

    @Override
    final void onShow() {
        GameView.sceneManager.addLayer(this.background);
        GameView.sceneManager.addLayer(this.titleLabel);
        GameView.sceneManager.addLayer(this.leftButton);
        GameView.sceneManager.addLayer(this.rightButton);
        // The confirm and select layers both point at the left soft key; the back layer points at
        // the right one.
        GameView.sceneManager.confirmLayer = this.leftButton;
        GameView.sceneManager.selectLayer = this.leftButton;
        GameView.sceneManager.backLayer = this.rightButton;
    }

    @Override
    final void clear() {
        this.background = null;
        this.titleLabel = null;
        this.leftButton = null;
        this.rightButton = null;
    }

    @Override
    final void layout() {
        this.background.setWidth(GameView.screenWidth);
        this.background.setHeight(GameView.screenHeight);
        // The soft keys are pinned to the bottom corners. The left key sits at x 0, and the right
        // key sits so that its right edge meets the screen edge; on a 240x320 screen, a 40x20
        // right key lands at (200, 300).
        this.leftButton.setPosition(0, GameView.screenHeight - this.leftButton.getHeight());
        this.rightButton.setPosition(GameView.screenWidth - this.rightButton.getWidth(), GameView.screenHeight - this.rightButton.getHeight());
        this.titleLabel.setWidth(GameView.screenWidth - 10);
        // The width is set first because the centring reads getWidth. The label's centre sits at
        // two thirds of the height, and the division runs before the multiplication, so a 320-high
        // screen gives 320/3*2 = 212 and a 20-high label gets its top at 202.
        this.titleLabel.setPosition(GameView.screenCenterX - this.titleLabel.getWidth() / 2, GameView.screenHeight / 3 * 2 - this.titleLabel.getHeight() / 2);
    }
}
