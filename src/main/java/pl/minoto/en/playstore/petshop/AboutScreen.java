package pl.minoto.en.playstore.petshop;

public final class AboutScreen extends Widget {

	private Background background;
	private AnimatedSprite backButton;
	private PagedMenu titleBlock;
	
	/**
	 * The about text is a paged block that takes the left and right input. The back key sends
	 * command 22 and the touch sends command 8.
	 */
	public AboutScreen() {
		background = new Background();
		backButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);
		titleBlock = new PagedMenu(Strings.get(20), 1, 8);
		
		backButton.setCommand(new Command((short) 22));		
		backButton.setTouchAction(new Command((short) 8));
	}
	
	
	final void onShow() {
		GameView.sceneManager.addLayer(background);
		GameView.sceneManager.addLayer(titleBlock);
		GameView.sceneManager.addLayer(backButton);
		// The info input goes to the back button, so it handles the soft key.
		GameView.sceneManager.leftLayer = titleBlock;
		GameView.sceneManager.rightLayer = titleBlock;
		GameView.sceneManager.backLayer = backButton;
	}

	
	final void clear() {
		background = null;
		backButton = null;
		titleBlock = null;
	}
	
	
	final void layout() {
		background.setWidth(GameView.screenWidth);
		background.setHeight(GameView.screenHeight);
		backButton.setPosition(GameView.screenWidth - backButton.getWidth(), GameView.screenHeight - backButton.getHeight());
	}

}
