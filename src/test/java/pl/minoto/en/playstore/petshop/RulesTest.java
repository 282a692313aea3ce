/*
 * Checks the game's rules on its own objects, single-threaded: setUp starts a GameHost until the
 * intro shows, stops the view's loop, clears the scene manager and puts a fresh GemBoardScreen on
 * it, whose private cells array the tests edit directly. Private methods are reached through call
 * and fields through GameHost.get and GameHost.field, so the tests name members by string. The
 * match tests read scores and matchCounts after resolveMatches, the fall test drives update, and
 * the level, lookup and save tests work on GameView's static board.
 */
package pl.minoto.en.playstore.petshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the jobs rest on, on the game's own objects: the game is started until its intro
 * shows, its loop is ended, and the rules are then called on this thread alone.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private GameHost host;
    private GemBoardScreen board;
    private Pet[][] cells;

    @Before
    public void setUp() throws Exception {
        // The loop is stopped and awaited before anything is changed, so the tests and the game's
        // own thread never touch the board at the same time.
        host = new GameHost();
        host.waitFor(IntroScreen.class, 5000);
        host.view.stop();
        host.waitUntilFinished();
        GameView.sceneManager.clearAll();
        board = new GemBoardScreen();
        GameView.sceneManager.addLayer(board);
        cells = (Pet[][]) GameHost.get(board, "cells");
        // After the layout, column 0 of row 0 holds kind 0 and column 1 holds kind 1; the first
        // test asserts that this board has no match to resolve.
        GameTest.layOut(cells);
        cells[0][0].kind = 0;
        cells[1][0].kind = 1;
    }

    @After
    public void tearDown() throws Exception {
        host.controller.destroy();
    }

    /**
     * Picks the first declared method with a matching name and argument count; argument types are
     * not compared, so overloads with the same count cannot be told apart.
     */
    private Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private short score(int kind) throws Exception {
        return ((short[]) GameHost.get(board, "scores"))[kind];
    }

    /**
     * Lengths start at 3, so length 3 reads index 0 and length 4 reads index 1.
     */
    private short runs(int kind, int length) throws Exception {
        return ((short[][]) GameHost.get(board, "matchCounts"))[kind][length - 3];
    }

    /**
     * Cells are indexed [x][y], so row(2, 2, 4, 4, 4) sets cells[2][2], cells[3][2] and
     * cells[4][2] to kind 4.
     */
    private void row(int y, int x, int... kinds) {
        for (int i = 0; i < kinds.length; i++) {
            cells[x + i][y].kind = (byte) kinds[i];
        }
    }

    @Test
    public void runOfThreeClearsAndScoresOnePointAPet() throws Exception {
        assertEquals(false, call(board, "resolveMatches"));
        row(2, 2, 4, 4, 4);
        assertEquals(true, call(board, "resolveMatches"));
        // The run's cells move to state 3, while cells[5][2], outside the run, keeps state 0.
        assertEquals(3, cells[3][2].state);
        assertEquals(3, cells[4][2].state);
        assertEquals(0, cells[5][2].state);
        // Three pets of kind 4 at one point each give a score of 3.
        assertEquals(3, score(4));
        assertEquals(1, runs(4, 3));
        assertEquals(0, runs(4, 4));
        assertEquals(false, GameHost.get(board, "hasBonus"));
    }

    @Test
    public void runOfFourCountsForThreeAndFourAndEarnsAGrownPet() throws Exception {
        row(2, 2, 4, 4, 4, 4);
        assertEquals(true, call(board, "resolveMatches"));
        assertEquals(4, cells[2][2].state);
        assertEquals(4, cells[5][2].state);
        // A run of four is tallied once as length 3 and once as length 4.
        assertEquals(1, runs(4, 3));
        assertEquals(1, runs(4, 4));
        assertEquals(true, GameHost.get(board, "hasBonus"));
    }

    @Test
    public void grownPetPairsWithAnyKindAndDoublesThePoints() throws Exception {
        // Kind 6 at the end of a pair of kind 1 must pair both ways, so 1, 1, 6 counts as a run of
        // kind 1.
        row(0, 0, 1, 1, 6);
        assertTrue(cells[2][0].canPair(cells[0][0]) && cells[0][0].canPair(cells[2][0]));
        assertEquals(true, call(board, "resolveMatches"));
        assertEquals(3, cells[2][0].state);
        // Three pets at doubled points give 6 instead of 3.
        assertEquals(6, score(1));
        assertEquals(1, runs(1, 3));
        cells[2][0].kind = 7;
        // A kind 7 pet turns a value of 3 into 9.
        assertEquals(9, cells[2][0].scaleByKind(3));
    }

    @Test
    public void goalsAreReachedOnlyWhenEveryGoalIsMet() throws Exception {
        GameHost.field(GemBoardScreen.class, "goals").set(board, new byte[][] {{0, 3, 4, 0}, {1, 1, 4, 4}});
        // The run of three alone leaves goalReached false; only after the run of four in row 5 has
        // resolved as well does it become true.
        row(2, 2, 4, 4, 4);
        call(board, "resolveMatches");
        assertEquals(false, GameHost.get(board, "goalReached"));
        row(5, 2, 4, 4, 4, 4);
        call(board, "resolveMatches");
        assertEquals(true, GameHost.get(board, "goalReached"));
    }

    @Test
    public void possibleMoveNeedsAPairAndAThirdOneSwapAway() throws Exception {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // The laid-out board offers no move from any of its 64 cells.
                assertEquals(false, call(board, "hasPossibleMove", x, y));
            }
        }
        // Two kind 5 pets side by side in row 0 make a move available from cell (0, 0).
        row(0, 0, 5, 5);
        assertEquals(true, call(board, "hasPossibleMove", 0, 0));
        // The pair is undone in row 0 and a vertical pair of kind 5 is placed in column 0 at y 1
        // and 2, which makes (0, 1) a starting point.
        row(0, 0, 0, 5);
        cells[0][1].kind = 5;
        cells[0][2].kind = 5;
        assertEquals(true, call(board, "hasPossibleMove", 0, 1));
    }

    @Test
    public void clearedPetsFallAndRefillFromAbove() throws Exception {
        // Column 0 gets a run of three kind 4 pets at y 5 to 7, with two kind 2 pets directly
        // above it at y 3 and 4.
        cells[0][5].kind = 4;
        cells[0][6].kind = 4;
        cells[0][7].kind = 4;
        cells[0][4].kind = 2;
        cells[0][3].kind = 2;
        call(board, "resolveMatches");
        Pet top = cells[0][0];
        Pet cleared = cells[0][7];
        // Update is driven from board state 4, with the cleared pets at state 5, no running
        // effects, the menu closed and a large timeLeft; it must end in board state 5.
        for (int y = 5; y < 8; y++) {
            cells[0][y].state = 5;
        }
        Pet.effectCount = 0;
        GameHost.field(GemBoardScreen.class, "state").set(board, (byte) 4);
        GemBoardScreen.inMenu = false;
        GameHost.field(GemBoardScreen.class, "timeLeft").set(board, 100000);
        board.update();
        assertEquals((byte) 5, GameHost.get(board, "state"));
        // Each pet above the run falls by the run's length: the top pet moves from y 0 to y 3.
        assertSame(top, cells[0][3]);
        // The pet object cleared at y 7 is used again at y 2, starts above the board's top edge
        // and is in state 2.
        assertSame(cleared, cells[0][2]);
        assertTrue(cleared.getY() < board.y);
        assertEquals(2, cleared.state);
        for (int y = 0; y < 8; y++) {
            // Refilled pets all have kinds below 6, the range that excludes grown kinds.
            assertTrue(cells[0][y].kind < 6);
        }
        Pet.walkingCount = 0;
        // A second pass clears a horizontal run of four in row 2; after the fall exactly one of
        // the four pets refilled in row 0 is grown.
        cells[1][2].kind = 3;
        cells[2][2].kind = 3;
        cells[3][2].kind = 3;
        cells[4][2].kind = 3;
        call(board, "resolveMatches");
        for (int x = 1; x < 5; x++) {
            cells[x][2].state = 5;
        }
        Pet.effectCount = 0;
        GameHost.field(GemBoardScreen.class, "state").set(board, (byte) 4);
        board.update();
        int grown = 0;
        for (int x = 1; x < 5; x++) {
            grown += cells[x][0].isGrown() ? 1 : 0;
        }
        assertEquals(1, grown);
    }

    @Test
    public void setLevelAndAdvanceLevelWalkTheColumns() throws Exception {
        call(host.view, "setLevel", 2);
        // After setLevel(2) the board is indexed [row][column]: the earlier columns are in mode 2,
        // the level's column starts with mode 1 in row 0, and later tiles are in mode 0.
        assertEquals(2, GameView.board[3][1].mode);
        assertEquals(1, GameView.board[0][2].mode);
        assertEquals(0, GameView.board[3][2].mode);
        assertEquals(0, GameView.board[0][3].mode);
        GameView.level = 2;
        GameView.board[0][2].mode = 2;
        GameView.board[1][2].mode = 2;
        // advanceLevel opens a column's next tile only once the tiles before it are in mode 2;
        // once the column's last row is in mode 2, level moves to 3 and the next column's first
        // tile opens.
        GameView.advanceLevel();
        assertEquals(0, GameView.board[3][2].mode);
        GameView.board[2][2].mode = 2;
        GameView.advanceLevel();
        assertEquals(1, GameView.board[3][2].mode);
        GameView.board[3][2].mode = 2;
        GameView.advanceLevel();
        assertEquals(3, GameView.level);
        assertEquals(1, GameView.board[0][3].mode);
        call(host.view, "setLevel", 8);
        GameView.level = 8;
        GameView.levelComplete = false;
        GameView.board[3][8].mode = 2;
        // On the last column, finishing row 3 leaves level at 8 and sets levelComplete.
        GameView.advanceLevel();
        assertEquals(8, GameView.level);
        assertTrue(GameView.levelComplete);
    }

    @Test
    public void validLevelAndTileLookups() throws Exception {
        call(host.view, "setLevel", 0);
        GameView.level = 0;
        // With level 0 and no tile in mode 2 the level is not valid and row 1 has no tile; setting
        // board[1][0] to mode 2 makes it valid.
        assertFalse(GameView.hasValidLevel());
        assertNull(GameView.findTileInRow(1));
        GameView.board[1][0].mode = 2;
        assertTrue(GameView.hasValidLevel());
        call(host.view, "setLevel", 4);
        GameView.level = 4;
        assertSame(GameView.board[1][3], GameView.findTileInRow(1));
        // findPreviousTile returns the tile one column to the left in the same row, and null in
        // column 0.
        assertSame(GameView.board[1][2], GameView.findPreviousTile(GameView.board[1][3]));
        assertNull(GameView.findPreviousTile(GameView.board[1][0]));
        call(host.view, "setLevel", 8);
        GameView.level = 8;
        for (int r = 0; r < 4; r++) {
            GameView.board[r][8].mode = 2;
        }
        // On level 8, once all four rows are in mode 2, hasValidLevel is false.
        assertFalse(GameView.hasValidLevel());
    }

    @Test
    public void saveIsReadBackByLoad() throws Exception {
        call(host.view, "setLevel", 5);
        GameView.level = 5;
        GameView.board[2][5].mode = 2;
        GameView.language = 6;
        GameView.musicOn = true;
        GameView.lives = 1;
        // The values are saved, overwritten and then loaded again; loadGame must return true and
        // restore the language, music flag, level, earlier columns, the marked tile and lives.
        call(host.view, "saveGame");
        call(host.view, "setLevel", 0);
        GameView.level = 0;
        GameView.language = 0;
        GameView.musicOn = false;
        GameView.lives = 3;
        assertEquals(true, call(host.view, "loadGame"));
        assertEquals(6, GameView.language);
        assertTrue(GameView.musicOn);
        assertEquals(5, GameView.level);
        assertEquals(2, GameView.board[0][4].mode);
        assertEquals(2, GameView.board[2][5].mode);
        assertEquals(1, GameView.board[1][5].mode);
        assertEquals(1, GameView.lives);
        // With this save written, loadGame must return false.
        GameHost.writeSave(host.controller.get(), 0, 1, 1);
        assertEquals(false, call(host.view, "loadGame"));
    }

    /** Drawing on a platform of a newer level (28), which refuses a replacing clip. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clipIsReplacedAndATileTurnedByDirectionSevenStaysInItsBox() throws Exception {
        // The canvas compatibility version is set to 28 by reflection and restored in finally, so
        // later tests run with the old value.
        Field level = GameHost.field(Canvas.class, "sCompatibilityVersion");
        Object before = level.get(null);
        Method setLevel = Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
        setLevel.setAccessible(true);
        setLevel.invoke(null, 28);
        try {
            DrawContext ctx = new DrawContext();
            ctx.clipTo(0, 0, 5, 5);
            // The larger second clip must replace the first one rather than intersect it, so its
            // width is 30 and not 5.
            ctx.clipTo(0, 0, 30, 30);
            assertEquals(30, ctx.getClipWidth());
            Bitmap tile = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
            tile.eraseColor(Color.RED);
            TileAnimation turned = new TileAnimation(tile);
            turned.direction = 7;
            turned.setOffset(10, 10);
            turned.draw(ctx);
            // The 4x2 red tile turned by direction 7 at offset (10, 10) has to fill a 2x4 box, so
            // (11, 13) is red while (13, 11), outside the box, stays transparent.
            assertEquals(Color.RED, ctx.bitmap.getPixel(11, 13));
            assertEquals(0, ctx.bitmap.getPixel(13, 11));
        } finally {
            setLevel.invoke(null, before);
        }
    }
}
