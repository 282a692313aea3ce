/*
 * Plays whole game sessions through GameHost: each test walks the menus with key presses and taps,
 * then reads private fields of the scenes to check what the game did. The helpers build on one
 * another: newGame reaches the map, newGameToPicker clears its two messages, newGameToBrowser
 * picks a department, and level passes the popups into a running board. Board tests rewrite the
 * pets' kinds, and sometimes the goals, before moving, so the result does not hang on the random
 * layout. Every test must set host, because tearDown stops it.
 */
package pl.minoto.en.playstore.petshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    private GameHost host;

    @After
    public void tearDown() throws Exception {
        // Stopping destroys the activity and joins the game thread, so the next GameHost can reset
        // the static game state without a loop still running on it.
        host.stop();
    }

    /**
     * One centre press; press returns only once the game has taken it, so the next step sees its
     * effect.
     */
    private void fire() throws Exception {
        host.press(KeyEvent.KEYCODE_DPAD_CENTER, 1);
    }

    /**
     * NO_PROGRESS leaves no Continue row, so one step down from row 0 lands on New game, which
     * opens the map at once.
     */
    private BounceGameScreen newGame() throws Exception {
        host = new GameHost(MenuTest.NO_PROGRESS);
        host.toMainMenu(false);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        fire();
        return host.waitFor(BounceGameScreen.class, 3000);
    }

    /** New game, through both map messages, to the picker with its hint still open. */
    private LevelSelectScene newGameToPicker() throws Exception {
        newGame();
        // These two presses close the two map messages, the ones
        // newGameMapShowsMessagesThenGoesToPicker checks.
        fire();
        fire();
        return host.waitFor(LevelSelectScene.class, 4000);
    }

    /** New game to the pet browser of a department, its notice still open. */
    private PetBrowseScreen newGameToBrowser(int department) throws Exception {
        newGameToPicker();
        // The first press closes the picker's hint. Then department presses to the right move the
        // selection from 0 to that department, and the last press opens its browser.
        fire();
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT, department);
        fire();
        return host.waitFor(PetBrowseScreen.class, 3000);
    }

    @Test
    public void newGameMapShowsMessagesThenGoesToPicker() throws Exception {
        BounceGameScreen map = newGame();
        PagedMenu first = (PagedMenu) GameHost.get(map, "messageBlock");
        // The first message joins texts 38 and 52 with a blank line between them.
        assertEquals(Strings.get(38) + "\n\n" + Strings.get(52), GameHost.get(first, "text"));
        fire();
        // Each press replaces messageBlock with a new object, so the wait is on identity and not
        // on the text.
        GameHost.until(() -> GameHost.get(map, "messageBlock") != first, 3000);
        PagedMenu second = (PagedMenu) GameHost.get(map, "messageBlock");
        assertEquals(Strings.get(40), GameHost.get(second, "text"));
        fire();
        GameHost.until(() -> GameHost.get(map, "messageBlock") == null, 3000);
        assertNull(GameHost.get(map, "messageBlock"));
        host.waitFor(LevelSelectScene.class, 3500);
    }

    @Test
    public void pickerChoosesDepartmentAndOpensBrowser() throws Exception {
        LevelSelectScene picker = newGameToPicker();
        assertNotNull(GameHost.get(picker, "overlay"));
        fire();
        GameHost.until(() -> GameHost.get(picker, "overlay") == null, 3000);
        assertNull(GameHost.get(picker, "overlay"));
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // One step right moves the selection from 0 to 1, and the title then shows text 32.
        GameHost.until(() -> GameHost.get(picker, "selected").equals(1), 3000);
        assertEquals(1, GameHost.get(picker, "selected"));
        assertEquals(Strings.get(32), GameHost.get(GameHost.get(picker, "title"), "text"));
        GlowSprite glow = ((GlowSprite[]) GameHost.get(picker, "thumbButtons"))[1];
        // Waiting for the glow to hide and then show again proves that it blinks rather than just
        // being visible.
        GameHost.until(() -> !glow.isVisible(), 2000);
        GameHost.until(glow::isVisible, 2000);
        // Two up presses take the selection from 1 to 3.
        host.press(KeyEvent.KEYCODE_DPAD_UP, 2);
        GameHost.until(() -> GameHost.get(picker, "selected").equals(3), 3000);
        assertEquals(3, GameHost.get(picker, "selected"));
        Sprite thumb = ((Sprite[]) GameHost.get(picker, "thumbs"))[2];
        // A tap on thumb 2 selects it directly, without keys.
        host.tap(thumb.getCenterX(), thumb.getCenterY());
        GameHost.until(() -> GameHost.get(picker, "selected").equals(2), 3000);
        assertEquals(2, GameHost.get(picker, "selected"));
        PageMenu menuPanel = (PageMenu) GameHost.get(picker, "menuPanel");
        // The right soft key opens the menu panel and a second tap closes it again, so the later
        // fire reaches the picker and not the panel.
        host.tapRightKey();
        GameHost.until(menuPanel::isVisible, 3000);
        assertTrue(menuPanel.isVisible());
        host.tapRightKey();
        GameHost.until(() -> !menuPanel.isVisible(), 3000);
        assertFalse(menuPanel.isVisible());
        fire();
        host.waitFor(PetBrowseScreen.class, 3000);
        // Opening department 2's browser records that number in GameView.bonusLevel.
        assertEquals(2, GameView.bonusLevel);
    }

    @Test
    public void browserWalksItemsAndPicksTheOneForSale() throws Exception {
        PetBrowseScreen browser = newGameToBrowser(1);
        assertEquals(Strings.get(28), GameHost.get(GameHost.get(browser, "notice"), "text"));
        fire();
        GameHost.until(() -> GameHost.get(browser, "notice") == null, 3000);
        assertNull(GameHost.get(browser, "notice"));
        assertEquals(0, GameHost.get(browser, "currentIndex"));
        // One left press from item 0 moves to item 8.
        host.press(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        GameHost.until(() -> GameHost.get(browser, "currentIndex").equals(8), 3000);
        assertEquals(8, GameHost.get(browser, "currentIndex"));
        assertNotNull(GameHost.find(Sprite.class));
        assertEquals(Strings.get(73), GameHost.get(GameHost.get(browser, "descriptionList"), "text"));
        assertTrue(GameHost.shown(GameHost.get(browser, "priceSprite")));
        // Item 8 has a price, and fire on it opens no board: the check comes right after press has
        // seen the key taken.
        fire();
        assertNull(GameHost.find(GemBoardScreen.class));
        // One step right leaves item 8. The item reached shows the info button, and the left soft
        // key then buys it, opening the board with GameView.board[1][0] as the selected tile.
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        GameHost.until(() -> GameHost.shown(GameHost.get(browser, "infoButton")), 3000);
        assertTrue(GameHost.shown(GameHost.get(browser, "infoButton")));
        host.tapLeftKey();
        host.waitFor(GemBoardScreen.class, 3000);
        assertEquals(GameView.board[1][0], GameView.selectedTile);
    }

    /** New game, department 0, its first pet: the level after its bonus popup and goal briefing. */
    private GemBoardScreen level() throws Exception {
        // The first press closes the notice and the second picks item 0. After that, one press
        // dismisses popup 55 and one the briefing 48.
        newGameToBrowser(0);
        fire();
        fire();
        GemBoardScreen board = host.waitFor(GemBoardScreen.class, 3000);
        assertEquals(Strings.get(55), GameHost.get(GameHost.get(board, "popup"), "text"));
        fire();
        GameHost.until(() -> GameHost.get(board, "titleLabel") != null, 3000);
        assertEquals(Strings.get(48), GameHost.get(GameHost.get(board, "titleLabel"), "text"));
        fire();
        GameHost.until(() -> !GemBoardScreen.inMenu, 3000);
        assertFalse(GemBoardScreen.inMenu);
        return board;
    }

    /** Kinds (x + 3y) % 6 hold no line; (0,0) and (1,0) become 5, so moving (2,1) up makes 5 5 5. */
    static void layOut(Pet[][] cells) {
        // Along a row the kind rises by 1 and down a column by 3, mod 6, so no three neighbours
        // match. For example row 0 reads 0 1 2 3 4 5 0 1, and column 0 reads 0 3 0 3 and so on.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                cells[x][y].kind = (byte) ((x + 3 * y) % 6);
            }
        }
        // Row 0 now starts 5 5 2, and (2,1) holds (2+3)%6 = 5. Swapping it up gives 5 5 5, while
        // the 2 that moves down meets only one other 2 below it, at (2,2).
        cells[0][0].kind = 5;
        cells[1][0].kind = 5;
    }

    @Test
    public void swapMakingALineClearsItScoresAndWinsTheItem() throws Exception {
        GemBoardScreen board = level();
        Pet[][] cells = (Pet[][]) GameHost.get(board, "cells");
        // A single goal row replaces the level's goals, so that clearing this one line of 5s is
        // enough to win.
        GameHost.field(GemBoardScreen.class, "goals").set(board, new byte[][] {{0, 3, 5, 0}});
        layOut(cells);
        Pet moved = cells[2][1];
        // The cursor goes two right and one down to (2,1). Fire picks the pet up, and the up press
        // swaps it with (2,0).
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT, 2);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        fire();
        host.press(KeyEvent.KEYCODE_DPAD_UP, 1);
        GameHost.until(() -> GemBoardScreen.gameOver, 10000);
        // Three kind-5 pets were cleared, so scores[5] is 3 and slot 0,1 shows frame 0.
        assertEquals(3, ((short[]) GameHost.get(board, "scores"))[5]);
        assertEquals(0, ((Sprite[][]) GameHost.get(board, "slots"))[0][1].frame);
        assertTrue(GemBoardScreen.gameOver);
        GameHost.until(() -> GameHost.get(board, "popup") != null, 3000);
        assertEquals(Strings.get(47), GameHost.get(GameHost.get(board, "popup"), "text"));
        // Cleared cells refill and fall, so by now the moved pet may sit in any of three states;
        // the check accepts each of them.
        assertTrue(moved == cells[2][1] || moved.state == 5 || moved.getY() < cells[2][0].getY());
        fire();
        BounceGameScreen map = host.waitFor(BounceGameScreen.class, 3000);
        // Winning brings the map back, where board[0][0].mode is now 2, and the score then counts
        // down.
        assertEquals(2, GameView.board[0][0].mode);
        assertNotNull(GameHost.get(map, "hitSprite"));
        int value = GameView.score;
        GameHost.until(() -> GameView.score < value, 3000);
        // Byte 4 of the save, 1 in NO_PROGRESS, is now 2.
        assertEquals(2, GameHost.readSave(host.controller.get())[4]);

        host.stop();
        // No save argument here, so the new host reads the file the win just wrote, and row 1 of
        // the menu becomes text 4, Continue.
        host = new GameHost();
        MainMenu menu = host.toMainMenu(false);
        assertEquals(Strings.get(4), GameHost.get(GameHost.rowLabel((PageMenu) GameHost.get(menu, "menu"), 1), "text"));
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        fire();
        map = host.waitFor(BounceGameScreen.class, 3000);
        // The map's first slot holds the shared board[0][0] object, not a copy.
        assertEquals(GameView.board[0][0], ((Object[][]) GameHost.get(map, "slots"))[0][0]);
        fire();
        host.waitFor(LevelSelectScene.class, 3000);
        fire();
        PetBrowseScreen browser = host.waitFor(PetBrowseScreen.class, 3000);
        assertEquals(0, GameHost.get(browser, "currentIndex"));
        // Item 0 of department 0 is now marked as owned and offers no info button. The right soft
        // key leaves the browser for the picker.
        assertTrue(GameHost.shown(GameHost.get(browser, "ownedSprite")));
        assertFalse(GameHost.shown(GameHost.get(browser, "infoButton")));
        host.tapRightKey();
        host.waitFor(LevelSelectScene.class, 3000);
    }

    @Test
    public void lastItemSoldShowsTheAllDoneMessageWithBursts() throws Exception {
        // The save starts at level 8 with bytes 4 to 7 all set to 2. The game is then made to
        // think that board[3][8] was just won, and command 38 is posted.
        host = new GameHost(new int[] {0, 0, 1, 8, 2, 2, 2, 2, 3});
        host.toMainMenu(false);
        GameView.levelComplete = true;
        GameView.selectedTile = GameView.board[3][8];
        GameView.postMessage(new Command((short) 38));
        BounceGameScreen map = host.waitFor(BounceGameScreen.class, 3000);
        // The burst sprites start hidden, so the wait is for the first of them to appear, and then
        // for its y to change, which shows they move.
        GameHost.until(() -> ((Sprite[]) GameHost.get(map, "projectiles"))[0].isVisible(), 3000);
        assertEquals(Strings.get(53), GameHost.get(GameHost.get(map, "messageBlock"), "text"));
        Sprite[] bursts = (Sprite[]) GameHost.get(map, "projectiles");
        int y = bursts[0].getY();
        assertTrue(bursts[0].isVisible());
        GameHost.until(() -> y != bursts[0].getY(), 3000);
        assertTrue(y != bursts[0].getY());
        fire();
        GameHost.until(() -> GameHost.get(map, "messageBlock") == null, 3000);
        assertNull(GameHost.get(map, "messageBlock"));
        host.tapRightKey();
        // Once the all-done message is closed, the right soft key leads back to the main menu.
        host.waitFor(MainMenu.class, 3000);
    }

    @Test
    public void swapMakingNoLineSwapsBack() throws Exception {
        GemBoardScreen board = level();
        Pet[][] cells = (Pet[][]) GameHost.get(board, "cells");
        layOut(cells);
        Pet a = cells[4][4];
        Pet b = cells[5][4];
        int size = (Integer) GameHost.get(board, "cellSize");
        // Taps go to cell centres: the x is board.x + 4·size + size/2, so with a size of 30 it is
        // board.x + 135. The first tap selects the cell and sets state 1.
        host.tap(board.x + 4 * size + size / 2, board.y + 4 * size + size / 2);
        GameHost.until(() -> GameHost.get(board, "state").equals((byte) 1), 3000);
        assertEquals((byte) 1, GameHost.get(board, "state"));
        // Swapping kind 4 at (4,4) with kind 5 at (5,4) makes no line: column 4 reads 1 5 1 and
        // column 5 reads 2 4 2. So the state leaves 1 and then returns to 0, with both pets back
        // in place.
        host.tap(board.x + 5 * size + size / 2, board.y + 4 * size + size / 2);
        GameHost.until(() -> !GameHost.get(board, "state").equals((byte) 1), 3000);
        GameHost.until(() -> GameHost.get(board, "state").equals((byte) 0), 5000);
        assertEquals(a, cells[4][4]);
        assertEquals(b, cells[5][4]);
        assertEquals((byte) 0, GameHost.get(board, "state"));
    }

    @Test
    public void timeOutLosesTheLevel() throws Exception {
        GemBoardScreen board = level();
        // A timeLeft of 100 lets the level run out within the 3 s wait. The loss popup shows text
        // 46, and board[0][0].mode stays 1.
        GameHost.field(GemBoardScreen.class, "timeLeft").set(board, 100);
        GameHost.until(() -> GemBoardScreen.gameOver, 3000);
        GameHost.until(() -> GameHost.get(board, "popup") != null, 3000);
        assertEquals(Strings.get(46), GameHost.get(GameHost.get(board, "popup"), "text"));
        fire();
        host.waitFor(LevelSelectScene.class, 3000);
        assertEquals(1, GameView.board[0][0].mode);
    }

    @Test
    public void pauseMenuContinuesOrLeavesAtTheCostOfALife() throws Exception {
        GemBoardScreen board = level();
        PageMenu menu = (PageMenu) GameHost.get(board, "menu");
        // The right soft key opens the pause menu, and fire on its first row closes it and the
        // game goes on.
        host.tapRightKey();
        GameHost.until(menu::isVisible, 3000);
        assertTrue(menu.isVisible());
        fire();
        GameHost.until(() -> !menu.isVisible(), 3000);
        assertFalse(menu.isVisible());
        host.tapRightKey();
        GameHost.until(menu::isVisible, 3000);
        // The second row asks first, with popup 44, and the right soft key on that popup goes back
        // to the menu.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        fire();
        GameHost.until(() -> GameHost.get(board, "popup") != null, 3000);
        assertEquals(Strings.get(44), GameHost.get(GameHost.get(board, "popup"), "text"));
        host.tapRightKey();
        GameHost.until(menu::isVisible, 3000);
        assertTrue(menu.isVisible());
        fire();
        GameHost.until(() -> GameHost.get(board, "popup") != null, 3000);
        // The left soft key confirms leaving. This costs a life, so lives drop from 3 to 2, and
        // byte 8 of the save records the 2.
        host.tapLeftKey();
        host.waitFor(LevelSelectScene.class, 3000);
        assertEquals(2, GameView.lives);
        assertEquals(2, GameHost.readSave(host.controller.get())[8]);
    }
}
