/*
 * Full-screen title scene made of a vertical gradient, hills, clouds, a city skyline and a title
 * sprite, where the widget itself carries onDone as its command and touch action and takes the
 * confirm, select and back slots. onShow starts a clock and update posts command 2 once 4500 ms
 * have passed. layout widens the hill and cloud sprites to an odd number of tiles that covers the
 * screen and centers them, so the middle tile always sits on the screen's center.
 */
package pl.minoto.en.playstore.petshop;

public final class SplashScreen extends Widget
{
    public SplashScreen
    (
        Command onDone
    )
    {
        width = GameView.screenWidth;
        height = GameView.screenHeight;
        // The gradient runs between two colors with a zero alpha byte and uses mode 0.
        background = new GradientBar(0, 0, GameView.screenWidth, GameView.screenHeight, 0x002699C4, 0x00E3F5F7, (byte) 0);
        titleSprite = new Sprite(GameView.getSprite(GameView.splashTitle));
        hillsSprite = new Sprite(GameView.getSprite(GameView.splashHills));
        citySprite = new Sprite(GameView.getSprite(GameView.splashCity));
        cloudsSprite = new Sprite(GameView.getSprite(GameView.splashClouds));
        this.setCommand(onDone);
        this.setTouchAction(onDone);
    }

    @Override
    final void onShow()
    {
        GameView.sceneManager.addLayer(background);
        GameView.sceneManager.addLayer(hillsSprite);
        GameView.sceneManager.addLayer(cloudsSprite);
        GameView.sceneManager.addLayer(citySprite);
        GameView.sceneManager.addLayer(titleSprite);
        GameView.sceneManager.confirmLayer = this;
        GameView.sceneManager.selectLayer = this;
        GameView.sceneManager.backLayer = this;
        startTime = System.currentTimeMillis();
    }

    @Override
    final void update()
    {
        // Once past 4500 ms, command 2 is posted on every update call, not just once.
        if (System.currentTimeMillis() - startTime > 4500L)
            GameView.postMessage(new Command((short) 2));
    }

    @Override
    final void clear()
    {
        titleSprite = null;
        hillsSprite = null;
        cloudsSprite = null;
        citySprite = null;
        background = null;
    }

    @Override
    final void layout()
    {
        width = GameView.screenWidth;
        height = GameView.screenHeight;
        background.setPosition(0, 0);
        background.setWidth(GameView.screenWidth);
        background.setHeight(GameView.screenHeight);
        int hillsSpriteWidth = hillsSprite.sheet.getWidth();
        // The tile count is one more than the number of whole tiles across the screen, so the row
        // reaches beyond both edges.
        int numHillsRequired = GameView.screenWidth / hillsSpriteWidth + 1;
        // An odd count puts the middle tile exactly at the screen's center once the row is
        // centered: on a 480-wide screen with 160-wide tiles, 4 becomes 5, the row is 800 wide and
        // starts at x -160, so the middle tile spans 160 to 320.
        if (numHillsRequired % 2 == 0)
        {
            numHillsRequired++;
        }
        hillsSprite.setWidth(numHillsRequired * hillsSpriteWidth);
        
        hillsSprite.setPosition(GameView.screenCenterX - hillsSprite.getWidth() / 2, GameView.screenHeight - hillsSprite.getHeight());
        // hillsSpriteWidth and numHillsRequired are reused here for the clouds sprite with the
        // same rule.
        hillsSpriteWidth = cloudsSprite.sheet.getWidth();
        numHillsRequired = GameView.screenWidth / hillsSpriteWidth + 1;
        if (numHillsRequired % 2 == 0)
        {
            numHillsRequired++;
        }
        cloudsSprite.setWidth(numHillsRequired * hillsSpriteWidth);        
        // Clouds and title are both centered on one quarter of the screen height, so the title
        // lies over the middle of the cloud row.
        cloudsSprite.setPosition(GameView.screenCenterX - cloudsSprite.getWidth() / 2, GameView.screenHeight / 4 - cloudsSprite.getHeight() / 2);
        
        
        
        titleSprite.setPosition(GameView.screenCenterX - titleSprite.getWidth() / 2, GameView.screenHeight / 4 - titleSprite.getHeight() / 2);
        // The city, like the hills, is aligned to the bottom edge of the screen.
        citySprite.setPosition(GameView.screenCenterX - citySprite.getWidth() / 2, GameView.screenHeight - citySprite.getHeight());
    }

    private long startTime;
    private Sprite titleSprite;
    private Sprite hillsSprite;
    private Sprite citySprite;
    private Sprite cloudsSprite;
    private GradientBar background;
}
