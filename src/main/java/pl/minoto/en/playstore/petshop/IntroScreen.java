/*
 * Timed logo screen in one of two styles picked by splashType, where every part carries the given
 * onDone command both as its command and as its touch action. onShow starts a clock and update
 * posts command 2 once 3500 ms have passed, while key slots point at the logo.
 */
package pl.minoto.en.playstore.petshop;

public final class IntroScreen extends Widget
{
	public IntroScreen(byte splashType, Command onDone)
	{		
		// Type 0 builds two logos, a full-screen fill and a footer bar 10 pixels taller than the
		// second logo; type 1 builds one logo on a full-screen fill and leaves logoDe and
		// bottomBar null. Any other value leaves every field null.
		if (splashType == 0) // logo with a footer bar
		{
			logo = new Sprite(GameView.getSprite(GameView.publisherLogo));
			logoDe = new Sprite(GameView.getSprite(GameView.publisherSiteLogo));
			// The colors have a zero alpha byte, but OutlinedRect draws through setColor, which
			// forces alpha to 255, so they appear opaque.
			background = new OutlinedRect(0, 0, GameView.screenWidth, GameView.screenHeight, 0x00FE802B);
			bottomBar = new OutlinedRect(0, GameView.screenHeight  - logoDe.getHeight() - 10, GameView.screenWidth, logoDe.getHeight() + 10, 0x00FFFFFF);
			logo.setCommand(onDone);
			logoDe.setCommand(onDone);
			background.setCommand(onDone);
			bottomBar.setCommand(onDone);
			logo.setTouchAction(onDone);
			logoDe.setTouchAction(onDone);
			background.setTouchAction(onDone);
			bottomBar.setTouchAction(onDone);
		}
		else if (splashType == 1) // single logo
		{
			logo = new Sprite(GameView.getSprite(GameView.developerLogo));
			background = new OutlinedRect(0, 0, GameView.screenWidth, GameView.screenHeight, 0x00FFFFFF);
			logo.setCommand(onDone);
			background.setCommand(onDone);
			logo.setTouchAction(onDone);
			background.setTouchAction(onDone);
		}
	}

	@Override
	final void onShow()
	{
		GameView.sceneManager.addLayer(background);
		GameView.sceneManager.addLayer(bottomBar);
		GameView.sceneManager.addLayer(logo);
		GameView.sceneManager.addLayer(logoDe);
		GameView.sceneManager.confirmLayer = logo;
		GameView.sceneManager.selectLayer = logo;
		GameView.sceneManager.backLayer = logo;
		// The timer in update is measured from this moment.
		startTime = System.currentTimeMillis();
	}

	@Override
	final void update()
	{
		// Once more than 3500 ms have passed, command 2 is posted on each update call, not only
		// the first.
		if (System.currentTimeMillis() - startTime > 3500L)
			GameView.postMessage(new Command((short) 2));
	}

	@Override
	final void clear()
	{
		logo = null;
		logoDe = null;
		background = null;
		bottomBar = null;
	}

	@Override
	final void layout()
	{
		background.setWidth(GameView.screenWidth);
		background.setHeight(GameView.screenHeight);
		logo.centerOnScreen();
		// Type 1 has no footer or second logo, so layout stops after centering the main logo.
		if (bottomBar == null || logoDe == null)
			return;
		bottomBar.setWidth(GameView.screenWidth);
		bottomBar.setHeight(logoDe.getHeight() + 10);
		// With a 40-pixel logo on a 320-high screen the bar is 50 high and starts at y 270, and
		// the second logo is then centered inside it.
		bottomBar.setPosition(0, GameView.screenHeight - logoDe.getHeight() - 10);
		logoDe.setParent(bottomBar);
		logoDe.centerOn(bottomBar);
	}

	private Sprite logoDe;
	private long startTime;
	private Sprite logo;
	private OutlinedRect background;
	private OutlinedRect bottomBar;
}
