package pl.minoto.en.playstore.petshop;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Vector;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a phone for the game: builds PetShop, fires the surface callbacks that
 * Robolectric's fake holder does not, and drives keys and touches through GameView.
 */
final class GameHost {
    final ActivityController<PetShop> controller;
    final GameView view;

    GameHost() {
        this(null);
    }

    /** save: the bytes of a save file to start with, or null for a first run. */
    GameHost(int[] save) {
        // A new process: the game's static state starts over.
        GameView.sceneManager = null;
        GameView.language = 0;
        GameView.musicOn = false;
        GameView.bonusLevel = 0;
        GameView.level = 0;
        GameView.lives = 3;
        GameView.score = 0;
        GameView.selectedTile = null;
        GameView.levelComplete = false;
        GameView.fullVersion = GameView.adsRemoved = GameView.hintsEnabled = GameView.bonusUnlocked = false;
        GameView.unlocked = new boolean[4];
        controller = Robolectric.buildActivity(PetShop.class);
        // The save is written before setup, so the activity finds it when it is created.
        if (save != null) {
            try {
                writeSave(org.robolectric.RuntimeEnvironment.getApplication(), save);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        controller.setup();
        // Runs work posted to the main looper during creation before the view is looked up.
        ShadowLooper.idleMainLooper();
        // GameView is expected to be the first child of the activity's content view.
        view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    /** Ends the game loop the way the activity does, and waits for the thread to finish. */
    void stop() throws Exception {
        controller.pause().stop().destroy();
        Thread thread = (Thread) field(GameView.class, "gameThread").get(view);
        // Waits up to 10 s and does not fail if the thread is still running after that.
        thread.join(10000);
    }

    /** A copy of the game's back buffer, since the fake surface keeps no pixels. */
    Bitmap screen() throws Exception {
        // The lock is the static eventQueue object, the same one find holds while it reads the
        // layers.
        synchronized (field(GameView.class, "eventQueue").get(null)) {
            DrawContext buffer = (DrawContext) field(GameView.class, "buffer").get(view);
            return buffer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    void key(int code) {
        // Down and up are sent back to back; press then waits for the game to clear its pressed
        // flags.
        view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Presses a key the given number of times, each once the game has taken the one before. */
    void press(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
            for (String pressed : new String[] {"firePressed", "upPressed", "downPressed", "leftPressed", "rightPressed"}) {
                // Each flag gets its own 3 s wait, so one press can wait up to 15 s before the
                // pause.
                until(() -> !(Boolean) get(view, pressed), 3000);
            }
            Thread.sleep(300);
        }
    }

    void tap(int x, int y) {
        // The arguments are downTime, eventTime, action, x, y and metaState.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    void tapLeftKey() {
        // The left key is tapped 2 pixels in from the bottom-left corner; tapRightKey uses the
        // bottom-right corner.
        tap(2, GameView.screenHeight - 2);
    }

    void tapRightKey() {
        tap(GameView.screenWidth - 2, GameView.screenHeight - 2);
    }

    /** Waits until a layer of the given class is on screen, and returns it. */
    <T> T waitFor(Class<T> type, long millis) throws Exception {
        return waitFor(type, null, millis);
    }

    /** Waits until a layer of the given class other than previous is on screen. */
    <T> T waitFor(Class<T> type, Object previous, long millis) throws Exception {
        Object[] found = {null};
        // The one-element array lets the lambda store the match; a null previous accepts any
        // instance.
        until(() -> (found[0] = find(type)) != null && found[0] != previous, millis);
        Thread.sleep(300);
        return type.cast(found[0]);
    }

    /** Waits until the game has brought the condition about. */
    static void until(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition is checked before the deadline, so it runs at least once even with
            // millis 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there within " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** From the start with a save file: skips the intros, answers the music question, skips the splash. */
    MainMenu toMainMenu(boolean music) throws Exception {
        // There are two intro screens; the second wait needs a different instance than the first.
        IntroScreen intro = waitFor(IntroScreen.class, 5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(IntroScreen.class, intro, 5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(MainScene.class, 5000);
        // On the music question, the left key answers yes and the right key answers no.
        if (music) {
            tapLeftKey();
        } else {
            tapRightKey();
        }
        waitFor(SplashScreen.class, 5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        return waitFor(MainMenu.class, 5000);
    }

    /** Writes the save file the way GameView.saveGame lays it out. */
    static void writeSave(android.content.Context context, int... bytes) throws Exception {
        // Mode 0 is MODE_PRIVATE and replaces any earlier file; write(int) keeps only the low 8
        // bits, so 256 is written as 0.
        java.io.FileOutputStream out = context.openFileOutput("petshop", 0);
        for (int b : bytes) {
            out.write(b);
        }
        out.close();
    }

    static byte[] readSave(android.content.Context context) throws Exception {
        return java.nio.file.Files.readAllBytes(context.getFileStreamPath("petshop").toPath());
    }

    /** A private field of the game's own classes. */
    static Object get(Object owner, String name) throws Exception {
        // Only fields declared on the object's runtime class are found; anything else throws
        // NoSuchFieldException, which MenuTest.menuOf relies on.
        return field(owner.getClass(), name).get(owner);
    }

    void waitUntilFinished() throws Exception {
        ((Thread) field(GameView.class, "gameThread").get(view)).join(5000);
    }

    static <T> T find(Class<T> type) throws Exception {
        // sceneManager is null until the game has built it, so this returns null rather than
        // throwing.
        if (GameView.sceneManager == null) {
            return null;
        }
        synchronized (field(GameView.class, "eventQueue").get(null)) {
            // toArray copies the layers before the loop walks them.
            for (Object layer : layers().toArray()) {
                if (type.isInstance(layer)) {
                    return type.cast(layer);
                }
            }
        }
        return null;
    }

    static Vector layers() throws Exception {
        return (Vector) field(ScreenManager.class, "layers").get(GameView.sceneManager);
    }

    /** Whether the layer is on screen. */
    static boolean shown(Object layer) throws Exception {
        // Unlike find, this reads the layers without taking the eventQueue lock.
        return layers().contains(layer);
    }

    /** The label of row n of a page menu. */
    static Widget rowLabel(PageMenu menu, int n) throws Exception {
        // Each entry of pages is an Object[] whose element 1 is the row's label.
        return (Widget) ((Object[]) ((Vector) get(menu, "pages")).elementAt(n))[1];
    }

    static Field field(Class<?> owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by owner itself, not those of its
        // superclasses.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
