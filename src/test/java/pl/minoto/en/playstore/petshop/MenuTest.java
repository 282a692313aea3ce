/*
 * Checks the menus and settings from the first start to exit, each test from its own save file,
 * and reads the save back to see what the game stored. PROGRESS and NO_PROGRESS also serve
 * GameTest. Literal texts in the assertions come from the raw text resources of languages 2, 5 and
 * 6. Every test sets host, and tearDown stops it.
 */
package pl.minoto.en.playstore.petshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    /** Language 2, music off, tutorial done, column 3 with two items sold, 3 lives. */
    static final int[] PROGRESS = {2, 0, 1, 3, 2, 2, 1, 0, 3};
    /** Language 0 and nothing sold. */
    static final int[] NO_PROGRESS = {0, 0, 0, 0, 1, 1, 1, 0, 3};

    private GameHost host;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private static String text(Object optionList) throws Exception {
        return (String) GameHost.get(optionList, "text");
    }

    private static String row(PageMenu menu, int n) throws Exception {
        return text(GameHost.rowLabel(menu, n));
    }

    /**
     * Screens keep their menu in a field called either "menu" or "optionMenu". GameHost.get uses
     * getDeclaredField on the runtime class, so that field has to be declared by the screen's own
     * class. If neither name exists, the test fails.
     */
    private static PageMenu menuOf(Object screen) throws Exception {
        for (String name : new String[] {"menu", "optionMenu"}) {
            try {
                return (PageMenu) GameHost.get(screen, name);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError();
    }

    @Test
    public void firstRunAsksLanguageAndMusicThenShowsMenuInThatLanguage() throws Exception {
        host = new GameHost();
        IntroScreen intro = host.waitFor(IntroScreen.class, 5000);
        host.tap(GameView.screenCenterX, GameView.screenCenterY);
        // The first intro is tapped away. No key is pressed for the second one, and the 6 s wait
        // gives it time to end by itself.
        host.waitFor(IntroScreen.class, intro, 3000);
        MainMenuScene languages = host.waitFor(MainMenuScene.class, 6000);
        // One step down plus centre picks language 2 from the list. The save then holds 2 in byte
        // 0, and the music question appears in that language.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        MainScene question = host.waitFor(MainScene.class, 3000);
        assertEquals(2, GameHost.readSave(host.controller.get())[0]);
        assertEquals("Möchtest du Musik?", text(GameHost.get(question, "titleLabel")));
        // The left soft key answers yes, so musicOn is set and byte 1 of the save becomes 1.
        host.tapLeftKey();
        host.waitFor(SplashScreen.class, 3000);
        assertTrue(GameView.musicOn);
        assertEquals(1, GameHost.readSave(host.controller.get())[1]);
        host.tap(GameView.screenCenterX, GameView.screenCenterY);
        MainMenu menu = host.waitFor(MainMenu.class, 3000);
        assertEquals("Mehr Spiele", row(menuOf(menu), 0));
        assertEquals("Neues Spiel", row(menuOf(menu), 1));
    }

    @Test
    public void everyLanguageHasEveryText() throws Exception {
        host = new GameHost(NO_PROGRESS);
        host.waitFor(IntroScreen.class, 5000);
        int[] ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 17, 18, 20, 21, 22, 23, 24, 25, 26,
                27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 40, 42, 43, 44, 46, 47, 48, 49, 50, 51,
                52, 53, 55, 100};
        // Strings.get reloads its table whenever GameView.language differs from the language it
        // holds, so setting the field switches languages. A missing id, or a missing resource that
        // leaves the table empty, comes back as "", which fails the check.
        for (byte language : new byte[] {0, 2, 5, 6}) {
            GameView.language = language;
            for (int id : ids) {
                assertNotEquals("language " + language + " id " + id, "", Strings.get(id));
            }
            for (int id = 56; id <= 91; id++) {
                assertNotEquals("language " + language + " id " + id, "", Strings.get(id));
            }
        }
        GameView.language = 5;
        assertEquals("Français", Strings.get(17));
        assertEquals("Continuer", Strings.get(4));
    }

    @Test
    public void laterStartReadsTheSaveAndOffersContinue() throws Exception {
        host = new GameHost(PROGRESS);
        MainMenu menu = host.toMainMenu(false);
        // The values read from PROGRESS at startup: language 2, music off, level 3. With progress,
        // Continue takes row 1 and New game moves down to row 2.
        assertEquals(2, GameView.language);
        assertFalse(GameView.musicOn);
        assertEquals(3, GameView.level);
        assertEquals("Weiter", row(menuOf(menu), 1));
        assertEquals("Neues Spiel", row(menuOf(menu), 2));
    }

    @Test
    public void moreGamesOpensTheLinkAndEndsTheGame() throws Exception {
        host = new GameHost(NO_PROGRESS);
        host.toMainMenu(false);
        // Centre on row 0 starts a view intent and finishes the activity. waitUntilFinished joins
        // the game thread before the intent is read.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitUntilFinished();
        Intent intent = shadowOf(host.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://goo.gl/UxKIW", intent.getDataString());
        assertTrue(host.controller.get().isFinishing());
    }

    @Test
    public void newGameWithoutProgressStartsAtOnce() throws Exception {
        host = new GameHost(NO_PROGRESS);
        host.toMainMenu(false);
        // With NO_PROGRESS, New game opens the map without asking, sets fullVersion and keeps
        // level 0.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitFor(BounceGameScreen.class, 3000);
        assertTrue(GameView.fullVersion);
        assertEquals(0, GameView.level);
    }

    @Test
    public void newGameWithProgressAsksFirst() throws Exception {
        host = new GameHost(PROGRESS);
        MainMenu menu = host.toMainMenu(false);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitFor(OptionsScreen.class, 3000);
        // The right soft key declines the question and brings back a new MainMenu with level still
        // 3. The left soft key confirms it: the level drops to 0 and byte 3 of the save to 0.
        host.tapRightKey();
        host.waitFor(MainMenu.class, menu, 3000);
        assertEquals(3, GameView.level);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitFor(OptionsScreen.class, 3000);
        host.tapLeftKey();
        host.waitFor(BounceGameScreen.class, 3000);
        assertEquals(0, GameView.level);
        assertEquals(1, GameView.board[0][0].mode);
        assertEquals(0, GameHost.readSave(host.controller.get())[3]);
    }

    @Test
    public void continueKeepsProgressAndOpensTheMap() throws Exception {
        host = new GameHost(PROGRESS);
        host.toMainMenu(false);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitFor(BounceGameScreen.class, 3000);
        // Continue leaves fullVersion off and keeps level 3, with board[0][3].mode at 2.
        assertFalse(GameView.fullVersion);
        assertEquals(3, GameView.level);
        assertEquals(2, GameView.board[0][3].mode);
    }

    @Test
    public void optionsToggleMusicAndSwitchLanguage() throws Exception {
        host = new GameHost(NO_PROGRESS);
        MainMenu menu = host.toMainMenu(false);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        ShopMenuScreen options = host.waitFor(ShopMenuScreen.class, 3000);
        // Centre on the first options row turns the music on. The save is written later, so the
        // test polls the file, and the length check keeps a short file from throwing.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        GameHost.until(() -> GameView.musicOn, 3000);
        assertTrue(GameView.musicOn);
        GameHost.until(() -> {
            byte[] save = GameHost.readSave(host.controller.get());
            return save.length > 1 && save[1] == 1;
        }, 3000);
        assertEquals(1, GameHost.readSave(host.controller.get())[1]);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        GameScreen languages = host.waitFor(GameScreen.class, 3000);
        // Row 3 of the language list is tapped at its centre. This sets language 6 and brings a
        // new options screen laid out in that language, and later a new main menu.
        Widget polski = GameHost.rowLabel(menuOf(languages), 3);
        host.tap(polski.getCenterX(), polski.getCenterY());
        options = host.waitFor(ShopMenuScreen.class, options, 3000);
        assertEquals(6, GameView.language);
        assertEquals("Muzyka", row(menuOf(options), 0));
        host.tapRightKey();
        menu = host.waitFor(MainMenu.class, menu, 3000);
        assertEquals("Nowa gra", row(menuOf(menu), 1));
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void helpAndAboutPagesTurnAndBackReturnsToMenu() throws Exception {
        host = new GameHost(NO_PROGRESS);
        MainMenu menu = host.toMainMenu(false);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 3);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        HelpScreen help = host.waitFor(HelpScreen.class, 3000);
        PagedMenu pages = (PagedMenu) GameHost.get(help, "helpText");
        int count = (Integer) GameHost.get(pages, "pageCount");
        assertTrue(count > 1);
        assertEquals("Help 1/" + count, text(GameHost.get(pages, "titleLabel")));
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // A right press turns to page 2. After two left presses the index ends at 0.
        GameHost.until(() -> ("Help 2/" + count).equals(text(GameHost.get(pages, "titleLabel"))), 3000);
        assertEquals("Help 2/" + count, text(GameHost.get(pages, "titleLabel")));
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        GameHost.until(() -> GameHost.get(pages, "pageIndex").equals(0), 3000);
        assertEquals(0, GameHost.get(pages, "pageIndex"));
        host.tapRightKey();
        menu = host.waitFor(MainMenu.class, menu, 3000);
        // Back on a new MainMenu, one step down and centre open About.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        AboutScreen about = host.waitFor(AboutScreen.class, 3000);
        PagedMenu aboutPages = (PagedMenu) GameHost.get(about, "titleBlock");
        assertTrue(text(GameHost.get(aboutPages, "titleLabel")).startsWith("About 1/"));
        host.tapRightKey();
        host.waitFor(MainMenu.class, menu, 3000);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        host = new GameHost(NO_PROGRESS);
        MainMenu menu = host.toMainMenu(false);
        // Row 5 opens the exit question, and the right soft key declines it. On the main menu the
        // right soft key opens the same question again, and the left soft key confirms, so the
        // activity finishes.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 5);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitFor(ShopScreen.class, 3000);
        host.tapRightKey();
        host.waitFor(MainMenu.class, menu, 3000);
        host.tapRightKey();
        host.waitFor(ShopScreen.class, 3000);
        host.tapLeftKey();
        host.waitUntilFinished();
        assertTrue(host.controller.get().isFinishing());
    }

    @Test
    public void pauseAndResumeHoldTheLoopAndTheMusic() throws Exception {
        // Gives every media source a length of 60000 ms, so the fake player has a track to play.
        // toMainMenu(true) answers yes to music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new GameHost(NO_PROGRESS);
        host.toMainMenu(true);
        SoundTrack track = ((SoundTrack[]) GameHost.get(GameView.music, "tracks"))[0];
        assertTrue(track.player.isPlaying());
        // Pausing the activity sets paused and stops the player. Resuming clears paused and
        // restarts it.
        host.controller.pause();
        GameHost.until(() -> !track.player.isPlaying(), 3000);
        assertEquals(true, GameHost.get(host.view, "paused"));
        assertFalse(track.player.isPlaying());
        host.controller.resume();
        GameHost.until(track.player::isPlaying, 3000);
        assertEquals(false, GameHost.get(host.view, "paused"));
        assertTrue(track.player.isPlaying());
    }

    @Test
    public void turningThePhoneLaysTheMenuOutAgain() throws Exception {
        host = new GameHost(NO_PROGRESS);
        MainMenu menu = host.toMainMenu(false);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        // The surface turns to 470×320. The back buffer takes the new width, the header is placed
        // right-aligned at 470 minus its width, and the menu keeps row 2 selected.
        host.view.surfaceChanged(host.view.getHolder(), PixelFormat.RGBA_8888, 470, 320);
        GameHost.until(() -> host.screen().getWidth() == 470, 3000);
        assertEquals(470, host.screen().getWidth());
        Sprite header = (Sprite) GameHost.get(menu, "header");
        assertEquals(470 - header.getWidth(), header.getX());
        assertEquals(2, GameHost.get(menuOf(menu), "selectedIndex"));
    }
}
