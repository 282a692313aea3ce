/*
 * Draws a grass field with a pond, hills and a strip along the bottom, places board tiles on a
 * diamond grid, and runs a short message flow whose step is held in phase. The constructor picks
 * the phase from the GameView flags. onShow builds the layers and input routing for that phase,
 * and onConfirm moves it on: 1 goes to 2 and then 0, while 3 goes to a closing state. update
 * drives the per-frame fades, sparks and projectiles, and layout places tiles, sparks and buttons
 * from the screen centre and size.
 */
package pl.minoto.en.playstore.petshop;

public final class BounceGameScreen extends Widget {

	private int originX, originY;

	private Sprite upgradeSprite, hitSprite, strip;
	private AnimatedSprite primaryButton, secondaryButton;
	/**
	 * Pairs of [ItemSlot, Sprite] for each tile placed by addHit; only the first slotCount rows
	 * are filled, and layout re-places exactly those.
	 */
	private Object[][] slots;
	private byte slotCount;
	/**
	 * Message step: 1 and 2 show text before the tiles, 3 shows the tiles first and the text after
	 * the fade-in, and 0 shows the tiles with both buttons and no text.
	 */
	private byte phase;

	private OutlinedRect field;
	private Sprite pondSprite, treeSprite, bushSprite;  
	private short rowCount, columnCount;
	private int cellSize, halfCell, cellStepX, cellStepY, gridWidth, gridHeight;

	private PagedMenu messageBlock;

	private Sprite sparks[];
	/**
	 * Time in milliseconds at which update calls onConfirm on its own; 0 means none is pending.
	 */
	private long nextSpawnTime;

	private Sprite projectiles[], effects[];
	/**
	 * Per-projectile x and y are kept in 16.16 fixed point, so the velocities can carry fractions
	 * of a pixel; update shifts right by 16 to get pixels.
	 */
	private int positions[][], velocities[][];
	/**
	 * Frames each projectile stays on frame 0 after launch before its animation runs.
	 */
	private int delays[];
	/**
	 * Next slot in effects to reuse; it wraps to 0 after the last, so the oldest trail sprite is
	 * taken over first.
	 */
	private int particleCursor;

	private ScorePanel particles;
	
	public BounceGameScreen() {
		phase = 0;
		
		field = new OutlinedRect(0, 0, GameView.screenWidth, GameView.screenHeight, 0x2BAF44);

		pondSprite = new Sprite(GameView.getSprite(GameView.cityImage));
		treeSprite = new Sprite(GameView.getSprite(GameView.cityGrass));
		bushSprite = new Sprite(GameView.getSprite(GameView.cityHills));

		strip = new Sprite(GameView.getSprite(GameView.cityHills2));

        rowCount = (short) 13;
        columnCount = (short) 11;

        // The grid spans rowCount + columnCount half cells across the pond image. With a 480 pixel
        // pond, 480 / 24 = 20, so cellSize is 40, a step is 20 by 10 and the grid is 480 by 240.
        // The division happens before doubling, so cellSize is always even.
        cellSize = 2 * (pondSprite.getWidth() / (rowCount + columnCount));
        halfCell = cellSize / 2;

        cellStepX = cellSize / 2;
        cellStepY = cellSize / 4;

        gridWidth = cellStepX * (rowCount + columnCount);
        gridHeight = cellStepY * (rowCount + columnCount);

		// Origin is computed once here so tile positions exist before the first layout; layout
		// recomputes it.
		computeOrigin();

		// Flags are checked in order, so fullVersion wins over adsRemoved, and level completion
		// counts only when neither is set; with none set the phase stays 0.
		if(GameView.fullVersion) {
			String message = Strings.get(38).concat("\n\n").concat(Strings.get(52));

			messageBlock = new PagedMenu(message, 1, 22);

			primaryButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
			phase = 1;
		}
		else if(GameView.adsRemoved) {
			messageBlock = new PagedMenu(Strings.get(40), 1, 22);
			primaryButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
			phase = 2;
		}
		else {
			if(GameView.levelComplete) {
				messageBlock = new PagedMenu(Strings.get(53), 1, -1);
				primaryButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
				phase = 3;
			}
			else {
				primaryButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
			}
		}

		secondaryButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);

		primaryButton.setTouchAction(new Command((short) 7));
		secondaryButton.setTouchAction(new Command((short) 8));

		particles = new ScorePanel();
	}
	
	
	/**
	 * Maps a grid cell to screen coordinates. x and y each step right by cellStepX; y and layer
	 * step down and x steps up by cellStepY; the sprite is lifted by its own height so its bottom
	 * sits on the cell. For x 1, y 2, layer 4, with steps of 20 by 10 and halfCell 20: X = originX
	 * + 60 and Y = originY + 40 + 20 - height.
	 */
	private void placeSprite(int x, int y, int layer, Widget sprite) {
		int currX = originX + x * cellStepX + (y) * cellStepX;
		int currY = originY + (y + layer - 1) * cellStepY - x * cellStepY + halfCell - sprite.getHeight();
		sprite.setPosition(currX, currY);
	}

	
	/**
	 * Adds one tile sprite and records it in slots; a null slot adds nothing. The selected tile
	 * gets up to two entries: its predecessor, fading out from full brightness, and itself, fading
	 * in from zero. Any other tile is drawn at full brightness at once.
	 */
	private void addHit(ItemSlot slot) {
		if(slot != null) {
			if(slot == GameView.selectedTile) {
				// Previous tile, fading out.
				ItemSlot prevSlot = GameView.findPreviousTile(slot);
				if(prevSlot != null) {
					upgradeSprite = new Sprite(GameView.loadBitmap(prevSlot.imageId));
					placeSprite(prevSlot.x, prevSlot.y, prevSlot.layer, upgradeSprite);
					upgradeSprite.setBrightness(100);
					GameView.sceneManager.addLayer(upgradeSprite);

					slots[slotCount][0] = prevSlot;
					slots[slotCount++][1] = upgradeSprite;
				}

				// Selected tile, fading in with sparks.
				hitSprite = new Sprite(GameView.loadBitmap(slot.imageId));
				placeSprite(slot.x, slot.y, slot.layer, hitSprite);
				hitSprite.setBrightness(0);
				GameView.sceneManager.addLayer(hitSprite);

				slots[slotCount][0] = slot;
				slots[slotCount++][1] = hitSprite;

				// Five sparks start at random points inside the new tile with random start frames,
				// so they do not flash in step.
				sparks = new Sprite[5];
				for(int i=0; i<sparks.length; ++i) {
					sparks[i] = new Sprite(GameView.getSprite(GameView.explosion));
					sparks[i].setPosition(hitSprite.getX() + GameView.randomInt(hitSprite.getWidth()) - sparks[i].getWidth() / 2, 
							hitSprite.getY() + GameView.randomInt(hitSprite.getHeight()) - sparks[i].getHeight() / 2);

					sparks[i].setFrameOffset(GameView.randomInt(sparks[i].getFrameCount()), GameView.randomInt(8));
					GameView.sceneManager.addLayer(sparks[i]);
				}
			}
			else {
				Sprite path = new Sprite(GameView.loadBitmap(slot.imageId));
				
				placeSprite(slot.x, slot.y, slot.layer, path);
				GameView.sceneManager.addLayer(path);

				slots[slotCount][0] = slot;
				slots[slotCount++][1] = path;
			}
		}
	}


	/** Launches projectile from a random side of the field with a random upward speed. */
	private void launchBird(int index) {
		// Velocities are stored shifted left 16 bits to match the fixed-point positions.
		int velX = GameView.byteForScreen(GameView.largeGap);
		int velY = GameView.byteForScreen(GameView.smallPadding);

		// Launch projectile on random side and set its movement direction. 
		if(GameView.randomInt(2) == 0) {
			// Starts half off the left or right edge, a third of the way down, with horizontal
			// speed pointing into the screen.
			projectiles[index].setPosition(0 - projectiles[index].getWidth() / 2, GameView.screenHeight / 3);
			velocities[index][0] = velX << 16;
		}
		else {
			projectiles[index].setPosition(GameView.screenWidth - projectiles[index].getWidth() / 2, GameView.screenHeight / 3);
			velocities[index][0] = -velX << 16;
		}

		positions[index][0] = projectiles[index].getX() << 16;
		positions[index][1] = projectiles[index].getY() << 16;

		// Shift binds looser than minus, so the whole sum -velY - random is shifted; the negative
		// value moves the projectile up until gravity turns it back down.
		velocities[index][1] = -velY - GameView.randomInt(velY) << 16;

		// A random wait before the animation starts keeps the projectiles out of step.
		delays[index] = GameView.randomInt(10) + 5;

		projectiles[index].setFrameOffset(0, GameView.randomInt(8));
	}


	private void initSlots() { 
		// Create table with pairs of tile info and sprite.
		slots = new Object[6][2];
		// A fresh table and a zero count let initSlots run again without keeping old entries; six
		// rows hold one tile per row plus the extra fading tile.
		slotCount = 0;

		addHit(GameView.findTileInRow(0));
		addHit(GameView.findTileInRow(1));
		addHit(GameView.findTileInRow(2));
		addHit(GameView.findTileInRow(3));

		// New tile layers are added on top, so the strip and both buttons are moved to the front
		// again to stay above the tiles.
		GameView.sceneManager.moveLayerToFront(strip);
		GameView.sceneManager.moveLayerToFront(primaryButton);
		GameView.sceneManager.moveLayerToFront(secondaryButton);
	}


	private void computeOrigin() {
		originX = GameView.screenCenterX - (gridWidth / 2);
		// Centres the grid on the screen: with gridHeight 240, columnCount 11 and a step of 10,
		// originY = centerY + 120 - 110 - 10 = centerY.
		originY = GameView.screenCenterY + (gridHeight / 2) - columnCount * cellStepY - cellStepY;
	}


	final void onShow() {
		GameView.sceneManager.addLayer(field);
		GameView.sceneManager.addLayer(treeSprite);
		GameView.sceneManager.addLayer(bushSprite);
		GameView.sceneManager.addLayer(pondSprite);
		GameView.sceneManager.addLayer(strip);
		GameView.sceneManager.addLayer(particles);

		if(phase == 1) {
			GameView.sceneManager.addLayer(messageBlock);
			GameView.sceneManager.addLayer(primaryButton);
			GameView.sceneManager.leftLayer = messageBlock;
			GameView.sceneManager.rightLayer = messageBlock;
			GameView.sceneManager.confirmLayer = this;
			GameView.sceneManager.selectLayer = this;
		}
		else if(phase == 2) {
			GameView.sceneManager.addLayer(messageBlock);
			GameView.sceneManager.addLayer(primaryButton);
			GameView.sceneManager.leftLayer = messageBlock;
			GameView.sceneManager.rightLayer = messageBlock;
			GameView.sceneManager.confirmLayer = this;
			GameView.sceneManager.selectLayer = this;
		}
		else if(phase == 3) {
			// In phase 3 the message is held back; update adds it once the selected tile is fully
			// bright.
			initSlots();

			positions = new int[5][2];
			velocities = new int[5][2];
			delays = new int[5];
			effects = new Sprite[15];

			// The five projectiles start hidden but already launched; update moves them only after
			// the first one is made visible.
			projectiles = new Sprite[5];
			for(int i=0; i<projectiles.length; ++i) {
				projectiles[i] = new Sprite(GameView.getSprite(GameView.explosion));
				projectiles[i].setVisible(false);
				launchBird(i);

				GameView.sceneManager.addLayer(projectiles[i]);
			}

			// Fifteen trail sprites form a pool that update reuses in turn through particleCursor.
			for(int i=0; i<effects.length; ++i) {
				effects[i] = new Sprite(GameView.getSprite(GameView.explosion));
				effects[i].setVisible(false);
				GameView.sceneManager.addLayer(effects[i]);
			}
		}
		else {
			initSlots();

			GameView.sceneManager.addLayer(primaryButton);
			GameView.sceneManager.addLayer(secondaryButton);

			// With no message, this screen takes every direction key, confirm and back itself.
			GameView.sceneManager.leftLayer = this;
			GameView.sceneManager.rightLayer = this;
			GameView.sceneManager.confirmLayer = this;
			GameView.sceneManager.selectLayer = this;
			GameView.sceneManager.backLayer = this;
		}
	}


	final void update() {
		// Confirm automatically once the delay has passed.
		if(nextSpawnTime != 0L && System.currentTimeMillis() >= nextSpawnTime) {
			nextSpawnTime = 0L;
			onConfirm();
		}

		// Fade out previous tile.
		if(upgradeSprite != null) {
			// Brightness drops by a screen-scaled step each frame and is clamped at 0. At 0 the
			// old tile's layer is removed and released.
			int alpha = upgradeSprite.alpha;
			if(alpha > 0) {
				alpha -= GameView.byteForScreen(GameView.fixedGap);
				if(alpha < 0) {
					alpha = 0;
				}
				upgradeSprite.setBrightness(alpha);

				// End of fade out animation.
				if(alpha == 0) {
					GameView.sceneManager.removeLayer(upgradeSprite);
					upgradeSprite.clear();
					upgradeSprite = null;
				}
			}
		}	

		// Fades the selected tile in the same way, up to 100. The check sits inside the alpha <
		// 100 branch, so in phase 3 it fires once. On that frame the projectiles become visible,
		// and the held-back message appears and takes the left, right, confirm and select keys.
		if(hitSprite != null) {
			int alpha = hitSprite.alpha;
			if(alpha < 100) {
				alpha += GameView.byteForScreen(GameView.fixedGap);
				if(alpha > 100) {
					alpha = 100;
				}
				hitSprite.setBrightness(alpha);

				if(phase == 3) {
					if(alpha == 100) {
						for(int i=0; i<projectiles.length; ++i) {
							projectiles[i].setVisible(true);
						}

						GameView.sceneManager.addLayer(messageBlock);
						GameView.sceneManager.addLayer(primaryButton);
						GameView.sceneManager.leftLayer = messageBlock;
						GameView.sceneManager.rightLayer = messageBlock;
						GameView.sceneManager.confirmLayer = this;
						GameView.sceneManager.selectLayer = this;
					}
				}
			}
		}


		// Animate sparks around the fading-in tile.
		if(sparks != null) {
			// Counts the sparks alive at the start of this pass, so the array is dropped one frame
			// after the last spark is removed.
			int alive = 0;
			for(int i=0; i<sparks.length; ++i) {
				if(sparks[i] != null) {
					++alive;
					if(sparks[i].hasNextFrame()) {
						sparks[i].setFrameOffset(sparks[i].frame + 1, GameView.randomInt(8));
					}
					else {
						// Respawn spark while the tile is still fading in.
						if(hitSprite.alpha < 100) {
							sparks[i].setPosition(hitSprite.getX() + GameView.randomInt(hitSprite.getWidth()) - sparks[i].getWidth() / 2, 
									hitSprite.getY() + GameView.randomInt(hitSprite.getHeight()) - sparks[i].getHeight() / 2);

							sparks[i].setFrameOffset(GameView.randomInt(sparks[i].getFrameCount()), GameView.randomInt(8));
						}
						//Remove spark.
						else {
							GameView.sceneManager.removeLayer(sparks[i]);
							sparks[i].clear();
							sparks[i] = null;
						}
					}
				}
			}

			if(alive == 0) {
				sparks = null;
			}
		}
		
		// Projectile and trail animation runs only once the first projectile is visible, which
		// happens at the end of the phase 3 fade-in.
		if(projectiles != null) {
			if(projectiles[0].isVisible()) {
				// Animate trail effects.
				for(int i=0; i<effects.length; ++i) {
					if(effects[i].isVisible()) {
						if(effects[i].frame < 7) {
							effects[i].setFrameOffset(effects[i].frame + 1, GameView.randomInt(8));
						}
						else {
							effects[i].setVisible(false);
						}
					}
				}

				// This gravity value is added to the fixed-point vertical speed as it is, without
				// a 16-bit shift.
				int birdVelY = GameView.intForScreen(GameView.screenScale);
				for(int i=0; i<projectiles.length; ++i) {
					if(projectiles[i] != null) {
						// Apply gravity.
						velocities[i][1] += birdVelY;
						positions[i][0] += velocities[i][0];
						positions[i][1] += velocities[i][1];

						projectiles[i].setPosition(positions[i][0] >> 16, positions[i][1] >> 16);

						if(delays[i] > 0) {
							--delays[i];
							projectiles[i].setFrameOffset(0, GameView.randomInt(8));
						}
						else {
							// Animate throwing projectile.
							if(projectiles[i].frame < 7) {
								projectiles[i].setFrameOffset(projectiles[i].frame + 1, GameView.randomInt(8));
								// On frame 5, three trail sprites are placed near the projectile,
								// taken from the ring pool, so no more than 15 show at once.
								if(projectiles[i].frame == 5) {
									for(int j=0; j<3; ++j) {
										effects[particleCursor].setPosition(projectiles[i].getX() + GameView.nextRandom() % 30, projectiles[i].getY() + GameView.nextRandom() % 30);
										effects[particleCursor].setFrameOffset(GameView.randomInt(3), GameView.randomInt(8));
										effects[particleCursor].setVisible(true);
										++particleCursor;
										if(particleCursor == effects.length) {
											particleCursor = 0;
										}
									}
								}
							}
							// Launch projectile again on random side of field.
							else {
								launchBird(i); 
							}
						}
					}
				}
			}
		}

	}


	/**
	 * Advances the phase. Phase 1 swaps in the second message and moves to 2. Phase 2 removes the
	 * message, shows the tiles and the back button, and schedules an automatic confirm 2000 ms
	 * later. Phase 3 removes the message and the primary button and stops taking confirm and
	 * select. Phase 0 posts command 39.
	 */
	final void onConfirm() {
		if(phase == 1) {
			GameView.sceneManager.removeLayer(messageBlock);
			String message = Strings.get(40);
			messageBlock = new PagedMenu(message, 1, 22);
			GameView.sceneManager.addLayer(messageBlock);

			GameView.sceneManager.leftLayer = messageBlock;
			GameView.sceneManager.rightLayer = messageBlock;

			phase = 2;
			// Clearing the global flag here and in phase 2 means a newly built screen skips the
			// message steps already shown.
			GameView.fullVersion = false;
			layout();
		}
		else if(phase == 2) {
			GameView.sceneManager.removeLayer(messageBlock);
			messageBlock.clear();
			messageBlock = null;
			primaryButton.reset(0, 0);
			GameView.sceneManager.addLayer(secondaryButton);

			GameView.sceneManager.leftLayer = null;
			GameView.sceneManager.rightLayer = null;
			GameView.sceneManager.backLayer = this;

			GameView.adsRemoved = false;
			initSlots();

			phase = 0;

			// Phase is now 0, so the timed onConfirm in update posts command 39.
			nextSpawnTime = System.currentTimeMillis() + 2000L;
		}
		else if(phase == 3) {
			GameView.sceneManager.removeLayer(messageBlock);
			messageBlock.clear();
			messageBlock = null;

			GameView.sceneManager.removeLayer(primaryButton);
			GameView.sceneManager.addLayer(secondaryButton);

			GameView.sceneManager.leftLayer = null;
			GameView.sceneManager.rightLayer = null;
			GameView.sceneManager.confirmLayer = null;
			GameView.sceneManager.selectLayer = null;

			GameView.sceneManager.backLayer = this;
		}
		else if(phase == 0) {
			GameView.postMessage(new Command((short) 39));
		}
	}

	final void clear() {
		super.clear();
	}


	final void layout() {
		// Origin depends on the screen centre, so it is refreshed before any tile is placed.
		computeOrigin();

		pondSprite.centerOnScreen(); 
		treeSprite.setWidth(GameView.screenWidth);
		treeSprite.setHeight(GameView.screenHeight - pondSprite.getY());
		treeSprite.setPosition(0, pondSprite.getY());

		bushSprite.setWidth(GameView.screenWidth);
		bushSprite.setPosition(0, pondSprite.getY() - bushSprite.getHeight());
		field.setWidth(GameView.screenWidth);
		field.setHeight(pondSprite.getY());
		
		// Repeat strip image enough times to cover screen.
        int stripWidth = strip.sheet.getWidth();
        // The copy count is forced to be odd so that one copy sits exactly at the centre. A 500
        // pixel screen and a 100 pixel strip give 6, raised to 7, for a 700 pixel strip.
        int repeats = (GameView.screenWidth / stripWidth) + 1;
        if(repeats % 2 == 0) {
        	++repeats;
        }

        strip.setWidth(repeats * stripWidth);
		strip.setPosition(GameView.screenCenterX - strip.getWidth() / 2, GameView.screenHeight - strip.getHeight());
	
		primaryButton.setPosition(0, GameView.screenHeight - primaryButton.getHeight());
		secondaryButton.setPosition(GameView.screenWidth - secondaryButton.getWidth(), GameView.screenHeight - secondaryButton.getHeight());  

		// layout sprites
		if(slots != null)
		{
			// Re-places every recorded tile against the new origin, then scatters live sparks
			// again over the selected tile's new bounds.
			for(int i=0; i<slotCount; ++i) {
				ItemSlot slot = (ItemSlot)slots[i][0];
				Sprite sprite = (Sprite)slots[i][1];

				if(slot != null && sprite != null) {
					placeSprite(slot.x, slot.y, slot.layer, sprite);
				}
			}

			if(sparks != null && hitSprite != null) {
				for(int i=0; i<sparks.length; ++i) {
					if(sparks[i] != null) {
						sparks[i].setPosition(hitSprite.getX() + GameView.randomInt(hitSprite.getWidth()) - sparks[i].getWidth() / 2, 
								hitSprite.getY() + GameView.randomInt(hitSprite.getHeight()) - sparks[i].getHeight() / 2);
					}
				}
			}
		}
	}


	/**
	 * Select acts the same as confirm.
	 */
	final void onSelect() {
		onConfirm();
	}


	/**
	 * Back posts command 22 in every phase.
	 */
	final void onBack() {
		GameView.postMessage(new Command((short) 22));
	}
	
}
