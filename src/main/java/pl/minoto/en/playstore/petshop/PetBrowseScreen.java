/*
 * Shows one item of the bonus level board at a time on a framed stand. Its description sits below,
 * and a padlock, a sold mark or the info button appears according to its state; arrows step
 * through the board in a loop. When the bonus level is flagged unlocked, a notice comes first, and
 * the first confirm replaces it with the browser and clears the flag. Confirming a state 1 item
 * stores it as the selected tile and posts command 41. showItem swaps the item sprite and state
 * marks, and layout repeats the sprite placement for the current screen size.
 */
package pl.minoto.en.playstore.petshop;

public final class PetBrowseScreen extends Widget {

	private Background background;
	private Sprite petSprite;

	private OptionList descriptionList, nameList;
	private AnimatedSprite infoButton, exitButton, prevArrow, nextArrow;
	private Panel stand;
	private PagedMenu notice;
	private int currentIndex;
	private ItemSlot currentItem;
	private Sprite priceSprite, ownedSprite, titleSprite;  
	
	public PetBrowseScreen() {
		// The screen's own bounds start as the full screen; layout later shrinks them to the stand
		// area between the arrows.
		x = 0;
		y = 0;
		width = GameView.screenWidth;
		height = GameView.screenHeight;
		
		if(GameView.unlocked[GameView.bonusLevel]) {
			// The notice text and its command are both offset by the bonus level, so each level
			// has its own.
			String infoText = Strings.get(GameView.bonusLevel + 27);
			int commandCode = GameView.bonusLevel + 31;
			notice = new PagedMenu(infoText, 1, commandCode);
		}
		
		descriptionList = new OptionList("");
		descriptionList.createIndicator();

		
		background = new Background();
		
		TileAnimation iconSprite = GameView.getSprite(GameView.softKeys);
		boolean containsMessage = GameView.unlocked[GameView.bonusLevel];
		infoButton = new AnimatedSprite(iconSprite, 0);
		exitButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 1);
			
		iconSprite = GameView.getSprite(GameView.scrollButtons);
		prevArrow = new AnimatedSprite(iconSprite, 0);
		nextArrow = new AnimatedSprite(GameView.getSprite(GameView.scrollButtons), 0, 2);
		prevArrow.setDirection((byte) 1);
		nextArrow.setDirection((byte) 2);
		
		priceSprite = new Sprite(GameView.getSprite(GameView.padlock));
		ownedSprite = new Sprite(GameView.getSprite(GameView.sold));
		
		stand = new Panel();
		
		titleSprite = new Sprite(GameView.getSprite(GameView.shopHeader));
		String titleText = Strings.get(26);
		nameList = new OptionList(titleText);
												
		infoButton.setTouchAction(new Command((short) 7));
		exitButton.setTouchAction(new Command((short) 8));
		prevArrow.setTouchAction(new Command((short) 5));
		nextArrow.setTouchAction(new Command((short) 6));
		prevArrow.setClickAction(new Command((short) 12));
		nextArrow.setClickAction(new Command((short) 13));
		
		for(int i=0; i<GameView.board[GameView.bonusLevel].length; ++i) {
			// Start at the last item in state 2 ...
			if(GameView.board[GameView.bonusLevel][i].mode == 2) {
				currentIndex = i;
			}

			// ... unless an item in state 1 comes first.
			if(GameView.board[GameView.bonusLevel][i].mode == 1) {
				currentIndex = i;
				break;
			}
		}
		
		// If no item is in state 1 or 2, currentIndex stays 0.
		currentItem = GameView.board[GameView.bonusLevel][currentIndex];
	}
	
	
	final void onShow() {
		GameView.sceneManager.insertLayerBefore(this, background);
		GameView.sceneManager.addLayer(titleSprite);
		GameView.sceneManager.addLayer(nameList);

		// While unlocked, only the notice, title and info button show, and left and right turn the
		// notice's pages; the browsing layers wait for onConfirm.
		if(GameView.unlocked[GameView.bonusLevel]) {
			GameView.sceneManager.addLayer(notice);
			GameView.sceneManager.leftLayer = notice;
			GameView.sceneManager.rightLayer = notice;
			GameView.sceneManager.addLayer(infoButton);
		}
		else {
			GameView.sceneManager.insertLayerBefore(this, stand);
			GameView.sceneManager.addLayer(exitButton);
			GameView.sceneManager.addLayer(prevArrow);
			GameView.sceneManager.addLayer(nextArrow);
			GameView.sceneManager.addLayer(descriptionList);
			GameView.sceneManager.leftLayer = this;
			GameView.sceneManager.rightLayer = this;
			GameView.sceneManager.upLayer = this;
			GameView.sceneManager.downLayer = this;
			GameView.sceneManager.backLayer = this;
			showItem(currentIndex);
		}
		GameView.sceneManager.confirmLayer = this;
		GameView.sceneManager.selectLayer = this;
	}

	
	final void update() {}
	
	/**
	 * Removes the previous item sprite and releases the bitmap of the item still at currentIndex,
	 * then loads the item at index. currentIndex is updated only at the end, so the old item is
	 * still known during cleanup.
	 */
	private void showItem(int index) {
		currentItem = GameView.board[GameView.bonusLevel][currentIndex];
		
		if(petSprite != null) {
			GameView.sceneManager.removeLayer(petSprite);
			GameView.clearBitmap(currentItem.shapeId);
		}
		
		GameView.sceneManager.removeLayer(priceSprite);
		GameView.sceneManager.removeLayer(ownedSprite);
		// The info button is removed with the marks and comes back only for a state 1 item.
		GameView.sceneManager.removeLayer(infoButton);
		
		currentItem = GameView.board[GameView.bonusLevel][index];
		petSprite = new Sprite(GameView.loadBitmap(currentItem.shapeId)); 
		
		petSprite.setParent(this);
		// Anchor 2 centres the sprite in the screen's bounds; any other value stands it on the
		// bottom edge.
		if(currentItem.anchor == 2) {
			petSprite.setPosition(x + width / 2 - petSprite.getWidth() / 2, y + height / 2 - petSprite.getHeight() / 2);
		}
		else {
			petSprite.setPosition(x + width / 2 - petSprite.getWidth() / 2, y + height - petSprite.getHeight() );
		}
		GameView.sceneManager.addLayer(petSprite);
		
		// The new sprite lands on top, so the title and its text are brought back in front.
		GameView.sceneManager.moveLayerToFront(titleSprite);
		GameView.sceneManager.moveLayerToFront(nameList);
		
		// The description wraps to the width left between the two soft keys and sits 2 pixels
		// above the bottom.
		descriptionList.setText(Strings.get(currentItem.spriteId), GameView.screenWidth - infoButton.getWidth() - exitButton.getWidth());
		descriptionList.setPosition(GameView.screenCenterX - descriptionList.getWidth() / 2, GameView.screenHeight - descriptionList.getHeight() - 2);
		
		if(currentItem.mode == 0) {
			GameView.sceneManager.addLayer(priceSprite);
		}
		else if(currentItem.mode == 1) {
			GameView.sceneManager.addLayer(infoButton);
			
			// Only a state 1 item can be touched to send command 2.
			petSprite.setTouchAction(new Command((short) 2));
		}
		else if(currentItem.mode == 2) {
			GameView.sceneManager.addLayer(ownedSprite);
		}
		
		currentIndex = index;
	}
	

	/**
	 * With the notice up, confirm removes it, builds the browsing layers as onShow does, and
	 * clears the unlocked flag so later shows skip the notice. Otherwise, only a state 1 item is
	 * taken as the selected tile.
	 */
	final void onConfirm() {
		if(GameView.unlocked[GameView.bonusLevel]) {
			GameView.sceneManager.removeLayer(notice);
			
			notice.clear();
			notice = null;
			
			GameView.sceneManager.insertLayerBefore(this, stand);
			GameView.sceneManager.addLayer(exitButton);
			GameView.sceneManager.addLayer(prevArrow);
			GameView.sceneManager.addLayer(nextArrow);
			GameView.sceneManager.addLayer(descriptionList);
			
			// Reset before showItem, which adds the button back only for a state 1 item.
			infoButton.reset(0, 0);
			
			showItem(currentIndex);
			
			GameView.sceneManager.upLayer = this;
			GameView.sceneManager.downLayer = this;
			GameView.sceneManager.leftLayer = this;
			GameView.sceneManager.rightLayer = this;
			GameView.sceneManager.backLayer = this;
			
			GameView.unlocked[GameView.bonusLevel] = false;
		}
		else {
			if(currentItem.mode == 1) {
				GameView.selectedTile = currentItem;
				GameView.postMessage(new Command((short) 41));
			}
		}
	}
	
	
	final void clear() {
		super.clear();
	}
	
	
	final void layout() {
		background.setWidth(GameView.screenWidth);
		background.setHeight(GameView.screenHeight);
		
		// The browse area gives up two and a half arrow widths across and four arrow widths in
		// height. With a 480 by 320 screen and a 40 pixel arrow, that leaves 380 by 160, centred.
		setWidth(GameView.screenWidth - prevArrow.getWidth() * 2 - prevArrow.getWidth() / 2);
		setHeight(GameView.screenHeight - prevArrow.getWidth() * 4);
		centerOnScreen();
		
		prevArrow.setPosition(x - prevArrow.getWidth(), y + height / 2 - prevArrow.getHeight() / 2);
		nextArrow.setPosition(x + width, prevArrow.getY());
		// Arrows sit just outside the area and are pulled 3 pixels inward when they come within 3
		// pixels of a screen edge.
		if(prevArrow.getX() - 3 < 0) {
			prevArrow.moveBy(3, 0);
		}
		if(nextArrow.getX() + nextArrow.getWidth() + 3 > GameView.screenWidth) {
			nextArrow.moveBy(-3, 0);
		}
		
		infoButton.setPosition(0, GameView.screenHeight - infoButton.getHeight());
		exitButton.setPosition(GameView.screenWidth - exitButton.getWidth(), GameView.screenHeight - exitButton.getHeight());
		
		stand.setWidth(width);
		stand.setHeight(height);
		stand.setPosition(x, y);
		
		priceSprite.centerOn(this);
		ownedSprite.centerOn(this);
		
		if(currentItem != null && petSprite != null) {
			if(currentItem.anchor == 2) {
				petSprite.setPosition(x + width / 2 - petSprite.getWidth() / 2, y + height / 2 - petSprite.getHeight() / 2);
			}
			else {
				petSprite.setPosition(x + width / 2 - petSprite.getWidth() / 2, y + height - petSprite.getHeight() );
			}
		}
		
		descriptionList.setWidth(GameView.screenWidth - infoButton.getWidth() - exitButton.getWidth());
		descriptionList.setPosition(GameView.screenCenterX - descriptionList.getWidth() / 2, GameView.screenHeight - descriptionList.getHeight() - 2);
		
		// The title is centred half a corner width above the stand's top edge, and the name text
		// is centred on the title.
		titleSprite.setPosition(GameView.screenCenterX - titleSprite.getWidth() / 2, 
				stand.getY() - stand.cornerTopLeft.getWidth() / 2 - titleSprite.getHeight() / 2);
		
		nameList.centerOn(titleSprite);
	}
	

	final void onSelect() {
		onConfirm();
	}
	
	
	final void onBack() {
		GameView.postMessage(new Command((short) 39));
	}
	

	final void onLeft() {
		int prevIndex = currentIndex - 1; 
		// Stepping back from the first item wraps to the last.
		if(prevIndex < 0) {
			prevIndex = GameView.board[GameView.bonusLevel].length - 1;
		}
		
		showItem(prevIndex);
	}
	

	final void onRight() {
		int nextIndex = currentIndex + 1;
		// Stepping forward past the last item wraps to the first.
		if(nextIndex > GameView.board[GameView.bonusLevel].length - 1) {
			nextIndex = 0;
		}
		
		showItem(nextIndex);
	}
	
}
