/*
 * Builds a full-screen level picker over layered scenery. It shows four level thumbnails placed on
 * the board's isometric grid, with a glowing copy behind the selected one. The constructor loads
 * images and derives the grid spacing, layout() positions everything for the current screen size,
 * and onShow() registers the layers and claims the scene manager's input roles. Input arrives
 * through onUp and onDown (also reached from left and right), handleTouch, onConfirm and onBack.
 * Every selection change goes through select(), which moves the glow and title and restarts the
 * blink that update() drives. While hints are enabled, a paged overlay takes left and right input
 * until the first confirm dismisses it.
 */
package pl.minoto.en.playstore.petshop;

public final class LevelSelectScene extends Widget {

    private Sprite cloudA;
    private Sprite cloudB;
    private Sprite cloudC;
    private Sprite cloudD;

    /**
     * Grid extent in tiles along the two isometric axes; their sum, 24, divides the scenery width
     * into grid units.
     */
    private short cellWidth;
    private short cellHeight;

    /**
     * Pixel spacing derived in the constructor from cloudA's width; the worked example is at that
     * calculation.
     */
    private int unitSize;
    private int halfUnit;
    private int columnSpan;
    private int rowSpan;
    private int areaWidth;
    private int areaHeight;

    /**
     * Origin of the level area on screen, recomputed by centerArea() on each layout.
     */
    private int areaX;
    private int areaY;

    private OutlinedRect backdrop;

    /**
     * Glow visibility for each update tick, cycled by update(): shown for three ticks, then hidden
     * for three.
     */
    private boolean[] blinkPattern = new boolean[]{
            true, true, true, false, false, false
    };

    /**
     * Index into blinkPattern; select() resets it to 0 so a new selection starts in the visible
     * phase.
     */
    private int animTick;

    private PagedMenu overlay;
    private PageMenu menuPanel;

    private AnimatedSprite btnPlay;
    private AnimatedSprite btnOptions;

    private Sprite[] thumbs;
    private GlowSprite[] thumbButtons;

    private OptionList title;

    /**
     * Index 0 to 3 of the highlighted level, used to index thumbs, thumbButtons and the title
     * strings.
     */
    private int selected;

    private AnimatedSprite navLeft;
    private AnimatedSprite navRight;

    private ScorePanel scorePanel;

    public LevelSelectScene() {

        // This scene fills the whole screen
        width = GameView.screenWidth;
        height = GameView.screenHeight;

        backdrop = new OutlinedRect(0, 0, GameView.screenWidth, GameView.screenHeight, 0x2BAF44);
        cloudA = new Sprite(GameView.getSprite(GameView.cityImage));
        cloudB = new Sprite(GameView.getSprite(GameView.cityGrass));
        cloudC = new Sprite(GameView.getSprite(GameView.cityHills));
        cloudD = new Sprite(GameView.getSprite(GameView.cityHills2));

        cellWidth = 13;
        cellHeight = 11;
        // Integer division happens before doubling, so for a 480-pixel-wide image unitSize is 480
        // / 24 * 2 = 40, halfUnit and columnSpan are 20, rowSpan is 10, and the area is 480 by
        // 240.
        unitSize = cloudA.getWidth() / (cellWidth + cellHeight) * 2;
        halfUnit = unitSize / 2;
        columnSpan = unitSize / 2;
        rowSpan = halfUnit / 2;
        areaWidth = (cellWidth + cellHeight) * columnSpan;
        areaHeight = (cellWidth + cellHeight) * rowSpan;

        centerArea();

        // The overlay exists only when hints are on, and onShow and onConfirm touch it only under
        // the same condition.
        if (GameView.hintsEnabled) {
            overlay = new PagedMenu(Strings.get(25), 1, 24);
        }

        menuPanel = new PageMenu((byte) 4);
        menuPanel.addPage(new OptionList(Strings.get(4)), new AnimatedSprite(GameView.getSprite(GameView.menuIcons), 1), new Command((short) 8));
        menuPanel.addPage(new OptionList(Strings.get(42)), new AnimatedSprite(GameView.getSprite(GameView.menuIcons), 8), new Command((short) 22));

        btnPlay = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
        btnOptions = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);

        thumbs = new Sprite[4];
        thumbButtons = new GlowSprite[4];

        int imageId;
        ItemSlot tile;

        // Each board row gets one thumbnail and one glow copy, both loaded from the same image id.
        for (int i = 0; i < 4; ++i) {
            // When the row has no tile, a default image is used, offset from groundTile by the row
            // index.
            tile = GameView.findTileInRow(i);

            if (tile == null) {
                imageId = GameView.groundTile + i;
            } else {
                imageId = tile.imageId;
            }

            thumbs[i] = new Sprite(GameView.loadBitmap(imageId));
            thumbButtons[i] = new GlowSprite(GameView.loadBitmap(imageId));
        }

        title = new OptionList("");
        title.createIndicator();
        // selected must already be 0 to 3, because onShow passes it to select(), which indexes the
        // four-element arrays.
        selected = GameView.bonusLevel;
        // Clearing selectedTile before the ScorePanel below is built means that panel's
        // constructor does not start a new score countdown.
        GameView.selectedTile = null;
        navLeft = new AnimatedSprite(GameView.getSprite(GameView.scrollButtons), 0);
        navRight = new AnimatedSprite(GameView.getSprite(GameView.scrollButtons), 0, 2);
        navLeft.setDirection((byte) 1);
        navRight.setDirection((byte) 2);
        // The arrows get separate touch and click commands, so touching and clicking them can post
        // different messages.
        navLeft.setTouchAction(new Command((short) 5));
        navRight.setTouchAction(new Command((short) 6));
        navLeft.setClickAction(new Command((short) 12));
        navRight.setClickAction(new Command((short) 13));
        btnPlay.setTouchAction(new Command((short) 7));
        btnOptions.setTouchAction(new Command((short) 8));
        scorePanel = new ScorePanel();
    }

    /**
     * Hides the previous glow before showing the new one, so reselecting the current index leaves
     * it visible. Titles come from string idx + 31, so levels 0 to 3 use strings 31 to 34. The
     * title is limited to the width between the two soft keys and centred 2 pixels above the
     * bottom edge.
     */
    private void select(int idx) {

        thumbButtons[selected].setVisible(false);
        thumbButtons[idx].setVisible(true);

        title.setText(Strings.get(idx + 31), GameView.screenWidth - btnPlay.getWidth() - btnOptions.getWidth());
        title.setPosition(GameView.screenCenterX - title.getWidth() / 2, GameView.screenHeight - title.getHeight() - 2);

        animTick = 0;
        selected = idx;
    }

    private void centerArea() {

        // Centre the level area on the screen
        areaX = GameView.screenCenterX - areaWidth / 2;
        // areaY starts half the area below the screen centre and moves up by cellHeight + 1 rows;
        // with rowSpan 10, areaHeight 240 and a centre of 400, areaY is 400 + 120 - 110 - 10 =
        // 400.
        areaY = GameView.screenCenterY + areaHeight / 2 - cellHeight * rowSpan - rowSpan;
    }

    @Override
    final void onShow() {

        GameView.sceneManager.addLayer(backdrop);
        GameView.sceneManager.addLayer(cloudB);
        GameView.sceneManager.addLayer(cloudC);
        GameView.sceneManager.addLayer(cloudA);

        // Each glow is added just before its thumbnail and starts hidden; the select() call at the
        // end shows the one for the current level.
        for (int i = 0; i < 4; ++i) {
            GameView.sceneManager.addLayer(thumbButtons[i]);
            thumbButtons[i].setVisible(false);

            GameView.sceneManager.addLayer(thumbs[i]);
        }

        GameView.sceneManager.addLayer(cloudD);
        GameView.sceneManager.addLayer(title);
        GameView.sceneManager.addLayer(navLeft);
        GameView.sceneManager.addLayer(navRight);
        GameView.sceneManager.addLayer(scorePanel);

        // With hints on, left and right go to the overlay, the arrows stay hidden, and btnOptions
        // is held back until onConfirm adds it. Otherwise this scene takes left, right, up, down
        // and back.
        if (GameView.hintsEnabled) {
            GameView.sceneManager.addLayer(overlay);
            GameView.sceneManager.leftLayer = overlay;
            GameView.sceneManager.rightLayer = overlay;
            navLeft.setVisible(false);
            navRight.setVisible(false);
        } else {
            GameView.sceneManager.addLayer(btnOptions);
            GameView.sceneManager.leftLayer = this;
            GameView.sceneManager.rightLayer = this;
            GameView.sceneManager.upLayer = this;
            GameView.sceneManager.downLayer = this;
            GameView.sceneManager.backLayer = this;
        }

        GameView.sceneManager.addLayer(btnPlay);

        menuPanel.setVisible(false);
        GameView.sceneManager.addLayer(menuPanel);

        // Confirm and select always come here, so the first confirm while hints are on reaches
        // onConfirm and dismisses the overlay.
        GameView.sceneManager.confirmLayer = this;
        GameView.sceneManager.selectLayer = this;

        select(selected);
    }

    @Override
    final void update() {

        // Blinking pauses while hints are on or the menu is open; the glow keeps whatever
        // visibility it last had.
        if (!GameView.hintsEnabled && !menuPanel.isVisible()) {

            thumbButtons[selected].setVisible(blinkPattern[animTick]);
            ++animTick;

            if (animTick == blinkPattern.length) {
                animTick = 0;
            }
        }
    }

    @Override
    final boolean handleTouch(int x, int y) {

        // Thumbnails are checked from the last index down. A point must fall inside a thumbnail's
        // bounds and on a pixel with alpha above zero in local coordinates, so the transparent
        // parts of an overlapping image pass the touch on. Tapping a new level selects it, and
        // tapping the selected one confirms it.
        for (int i = thumbs.length - 1; i >= 0; --i) {
            if (Bounds.contains(thumbs[i].x, thumbs[i].y, thumbs[i].width, thumbs[i].height, x, y)) {
                if (thumbs[i].hitTest(x - thumbs[i].x, y - thumbs[i].y)) {
                    if (i != selected) {
                        select(i);
                    } else {
                        onConfirm();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    final void onConfirm() {

        // The first confirm with hints on only dismisses the overlay: it turns hints off for the
        // game, adds btnOptions and returns direction and back input to this scene. Later confirms
        // store the selection as bonusLevel and post command 40.
        if (GameView.hintsEnabled) {
            GameView.sceneManager.removeLayer(overlay);
            overlay.clear();
            overlay = null;

            btnPlay.reset(0, 0);

            GameView.sceneManager.addLayer(btnOptions);

            GameView.sceneManager.upLayer = this;
            GameView.sceneManager.downLayer = this;
            GameView.sceneManager.leftLayer = this;
            GameView.sceneManager.rightLayer = this;
            GameView.sceneManager.backLayer = this;

            GameView.hintsEnabled = false;

            navLeft.setVisible(true);
            navRight.setVisible(true);
        } else {
            GameView.bonusLevel = (byte) selected;
            GameView.postMessage(new Command((short) 40));
        }
    }

    @Override
    final void clear() {
        super.clear();
        backdrop = null;
        cloudA = null;
        cloudB = null;
        cloudC = null;
        btnPlay = null;
        btnOptions = null;
        overlay = null;
        thumbButtons = null;
        title = null;
        menuPanel = null;
        blinkPattern = null;
        navLeft = null;
        navRight = null;
    }

    @Override
    final void layout() {

        centerArea();

        // cloudA is centred and the other scenery is placed relative to its top edge: cloudB fills
        // from there to the bottom, cloudC sits just above it, and the backdrop covers from the
        // top of the screen down to it.
        cloudA.centerOnScreen();

        cloudB.setWidth(GameView.screenWidth);
        cloudB.setHeight(GameView.screenHeight - cloudA.getY());
        cloudB.setPosition(0, cloudA.getY());

        cloudC.setWidth(GameView.screenWidth);
        cloudC.setPosition(0, cloudA.getY() - cloudC.getHeight());

        backdrop.setWidth(GameView.screenWidth);
        backdrop.setHeight(cloudA.getY());

        int thumbX;
        int thumbY;

        ItemSlot tile;

        // Each thumbnail takes the tile in column 0 of its row and maps it onto the isometric
        // grid. Subtracting the image height puts the image's bottom edge halfUnit below the
        // tile's grid point, and the glow is centred on the thumbnail.
        for (int i = 0; i < 4; ++i) {
            tile = GameView.board[i][0];
            thumbX = areaX + (tile.x + tile.y) * columnSpan;
            thumbY = areaY + (tile.layer + tile.y - 1) * rowSpan - rowSpan * tile.x + halfUnit - thumbs[i].getHeight();

            thumbs[i].setPosition(thumbX, thumbY);
            thumbButtons[i].centerOn(thumbs[i]);
        }

        final int cloudTileWidth = cloudD.sheet.getWidth();
        // The strip gets one tile more than fits and is made odd so it stays symmetric about the
        // centre; a 480-wide screen with 64-pixel tiles gives 8, raised to 9, a 576-pixel strip
        // starting at x = 240 - 288 = -48.
        int cloudTileCount = GameView.screenWidth / cloudTileWidth + 1;

        if (cloudTileCount % 2 == 0) {
            ++cloudTileCount;
        }

        cloudD.setWidth(cloudTileCount * cloudTileWidth);
        cloudD.setPosition(GameView.screenCenterX - cloudD.getWidth() / 2, GameView.screenHeight - cloudD.getHeight());

        title.setWidth(GameView.screenWidth - btnPlay.getWidth() - btnOptions.getWidth());
        title.setPosition(GameView.screenCenterX - title.getWidth() / 2, GameView.screenHeight - title.getHeight() - 2);

        // The menu panel is inset by two corner widths on the left and right and two arrow heights
        // at the top and bottom before resizeToFit adjusts it.
        menuPanel.setPosition(menuPanel.panel.cornerTopLeft.getWidth() * 2, menuPanel.prevArrow.getHeight() * 2);
        menuPanel.setWidth(GameView.screenWidth - menuPanel.panel.cornerTopLeft.getWidth() * 4);
        menuPanel.setHeight(GameView.screenHeight - menuPanel.prevArrow.getHeight() * 4);
        menuPanel.resizeToFit();
        // The arrows sit 4 pixels in from the side edges and are vertically centred; navRight
        // copies navLeft's y so both line up.
        navLeft.setPosition(4, GameView.screenCenterY - navLeft.getHeight() / 2);
        navRight.setPosition(GameView.screenWidth - navRight.getWidth() - 4, navLeft.getY());

        btnPlay.setPosition(0, GameView.screenHeight - btnPlay.getHeight());
        btnOptions.setPosition(GameView.screenWidth - btnOptions.getWidth(), GameView.screenHeight - btnOptions.getHeight());
    }

    @Override
    final void onSelect() {
        onConfirm();
    }

    /**
     * Back toggles the menu panel. While it is open it takes input, and the left and right
     * roles are cleared.
     */
    @Override
    final void onBack() {

        if (menuPanel.isVisible()) {

            menuPanel.setVisible(false);
            title.setVisible(true);
            navLeft.setVisible(true);
            navRight.setVisible(true);
            btnPlay.reset(0, 0);

            GameView.sceneManager.confirmLayer = this;
            GameView.sceneManager.selectLayer = this;
            GameView.sceneManager.upLayer = this;
            GameView.sceneManager.downLayer = this;
            GameView.sceneManager.leftLayer = this;
            GameView.sceneManager.rightLayer = this;
        } else {

            menuPanel.setVisible(true);
            title.setVisible(false);
            navLeft.setVisible(false);
            navRight.setVisible(false);
            btnPlay.reset(0, 0);

            GameView.sceneManager.confirmLayer = menuPanel;
            GameView.sceneManager.selectLayer = menuPanel;
            GameView.sceneManager.upLayer = menuPanel;
            GameView.sceneManager.downLayer = menuPanel;
            GameView.sceneManager.leftLayer = null;
            GameView.sceneManager.rightLayer = null;
        }
    }

    @Override
    final void onLeft() {
        // Left and right reuse the up and down handlers, so both key pairs cycle through the same
        // four levels.
        onUp();
    }

    @Override
    final void onRight() {
        onDown();
    }

    /**
     * Moves to the previous level, wrapping 0 to 3; onDown moves to the next one, wrapping 3 to
     * 0.
     */
    @Override
    final void onUp() {

        int newSelection = selected - 1;

        if (newSelection < 0) {
            // Wrapping uses the array length, so the index stays within the four thumbnails.
            newSelection = thumbButtons.length - 1;
        }

        select(newSelection);
    }

    @Override
    final void onDown() {
        int newSelection = selected + 1;

        if (newSelection > thumbButtons.length - 1) {
            newSelection = 0;
        }

        select(newSelection);
    }
}
