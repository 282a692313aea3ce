/*
 * Shows a title and a score value framed by a ribbon, two end pieces, a coin and a bonus marker,
 * and animates GameView.score. The constructor derives a floor from how many board cells are in
 * mode 2. When the selected tile is in mode 2, it also derives a step that update() subtracts each
 * tick until the score reaches that floor, after which update() occasionally adds a small random
 * bonus. onShow and onHide add and remove the child sprites and labels as a group, and layout()
 * stacks them below the title.
 */
package pl.minoto.en.playstore.petshop;

public final class ScorePanel extends Widget {

    /**
     * Static, so a countdown in progress carries over to the next panel; it is only recalculated
     * when it is 0.
     */
    private static int scoreStep;
    private int minScore;
    private OptionList title;
    private OptionList scoreLabel;
    private Sprite leftPanel;
    private Sprite ribbon;
    private Sprite rightPanel;
    private Sprite coin;
    private Sprite bonus;
    private int bonusTimer;

    public ScorePanel() {

        int i, j;
        int faded = 0;

        x = 0;
        y = 0;

        // Counts every board cell in mode 2 across all rows.
        for (i = 0; i < GameView.board.length; ++i) {
            for (j = 0; j < GameView.board[i].length; ++j) {
                if (GameView.board[i][j].mode == 2) {
                    ++faded;
                }
            }
        }

        // A full 6 by 6 board fixes the floor at 1. Otherwise each remaining cell adds 20000 plus
        // a random part, so 30 cells in mode 2 give 6 * 20000 = 120000 plus randomInt(10000).
        if (faded == 6 * 6) {
            minScore = 1;
        } else {
            minScore = (6 * 6 - faded) * 20000 + GameView.randomInt(10000);
        }

        // A zero score is seeded at 10000 plus a random amount above the floor, and any pending
        // step is dropped.
        if (GameView.score == 0) {
            GameView.score = minScore + 10000 + GameView.randomInt(10000);
            scoreStep = 0;
        }

        if (scoreStep == 0) {
            if (GameView.selectedTile != null && GameView.selectedTile.mode == 2) {
                // The gap is split into 50 steps, so the countdown takes about 50 updates; a gap
                // of 10000 gives a step of 200, and a gap under 50 is raised to 1.
                scoreStep = (GameView.score - minScore) / 50;

                if (scoreStep <= 0) {
                    scoreStep = 1;
                }
            }
        }

        title = new OptionList(Strings.get(100));
        scoreLabel = new OptionList(formatScore());
        final TileAnimation timeBar = GameView.getSprite(GameView.timeBar);
        leftPanel = new Sprite(timeBar, 3, 0);
        // The ribbon is stretched to the title's width at the sheet's height, and layout() centres
        // it on the score label.
        ribbon = new Sprite(timeBar, 4, 0, title.getWidth(), timeBar.getHeight());
        rightPanel = new Sprite(timeBar, 5, 0);
        coin = new Sprite(GameView.getSprite(GameView.rankStar));
        bonus = new Sprite(GameView.getSprite(GameView.rankArrow));
        // The bonus marker starts on frame 1 when no countdown is running and on frame 0 while one
        // is.
        bonus.setFrameIndex(scoreStep <= 0 ? 1 : 0);
        bonusTimer = 150 + GameView.randomInt(100);
    }

    /**
     * Inserts a single dot before the last three digits, so 1234567 becomes "1234.567" and 999
     * stays "999".
     */
    private static String formatScore() {

        String s = String.valueOf(GameView.score);

        if (s.length() > 3) {
            final String high = s.substring(0, s.length() - 3);
            final String low = s.substring(s.length() - 3);
            s = high.concat(".").concat(low);
        }

        return s;
    }

    @Override
    final void onShow() {
        GameView.sceneManager.addLayer(leftPanel);
        GameView.sceneManager.addLayer(ribbon);
        GameView.sceneManager.addLayer(rightPanel);
        GameView.sceneManager.addLayer(coin);
        GameView.sceneManager.addLayer(bonus);
        GameView.sceneManager.addLayer(title);
        GameView.sceneManager.addLayer(scoreLabel);
    }

    @Override
    final void onHide() {
        GameView.sceneManager.removeLayer(leftPanel);
        GameView.sceneManager.removeLayer(ribbon);
        GameView.sceneManager.removeLayer(rightPanel);
        GameView.sceneManager.removeLayer(coin);
        GameView.sceneManager.removeLayer(bonus);
        GameView.sceneManager.removeLayer(title);
        GameView.sceneManager.removeLayer(scoreLabel);
    }

    @Override
    final void update() {

        boolean refresh = false;

        if (scoreStep > 0) {
            GameView.score -= scoreStep;
            refresh = true;

            // Clamping to the floor ends the countdown and restarts the bonus timer.
            if (GameView.score < minScore) {
                GameView.score = minScore;

                scoreStep = 0;

                bonusTimer = 150 + GameView.randomInt(100);
            }
        } else {
            // Bonuses only tick when the floor is above 1, so a board with all 36 cells in mode 2
            // keeps its score.
            if (minScore > 1) {
                --bonusTimer;

                if (bonusTimer <= 0) {
                    GameView.score += GameView.randomInt(100);
                    bonusTimer = 150 + GameView.randomInt(100);
                    refresh = true;
                    bonus.setFrameIndex(1);
                }
            }
        }

        // The label is only re-measured when the score changed; it is then recentred under the
        // title and the bonus marker moved beside it.
        if (refresh) {
            scoreLabel.setText(formatScore(), GameView.screenWidth);

            // Position score label
            scoreLabel.setPosition(title.getX() + title.getWidth() / 2 - scoreLabel.getWidth() / 2, title.getY() + title.getHeight());

            // Position bonus coin
            bonus.setPosition(scoreLabel.getX() + scoreLabel.getWidth() + bonus.getWidth() / 2, scoreLabel.getY() + scoreLabel.getHeight() / 2 - bonus.getHeight() / 2);
        }
    }

    @Override
    final void layout() {

        // Position title
        title.setPosition(GameView.screenCenterX - title.getWidth() / 2, 5);

        // Position score label
        scoreLabel.setPosition(title.getX() + title.getWidth() / 2 - scoreLabel.getWidth() / 2, title.getY() + title.getHeight());

        // Adjust ribbon position
        ribbon.centerOn(scoreLabel);

        // The end pieces attach to the ribbon's left and right edges, and the coin is centred on
        // the left piece's outer edge and on the ribbon's top.
        leftPanel.setPosition(ribbon.getX() - leftPanel.getWidth(), ribbon.getY());
        rightPanel.setPosition(ribbon.getX() + ribbon.getWidth(), ribbon.getY());

        coin.setPosition(leftPanel.getX() - coin.getWidth() / 2, ribbon.getY() - coin.getHeight() / 2);

        // Position bonus coin
        bonus.setPosition(scoreLabel.getX() + scoreLabel.getWidth() + bonus.getWidth() / 2, scoreLabel.getY() + scoreLabel.getHeight() / 2 - bonus.getHeight() / 2);
    }
}
