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
        GameView.sceneManager = null;
        controller = Robolectric.buildActivity(PetShop.class).setup();
        ShadowLooper.idleMainLooper();
        view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    /** Ends the game loop the way the activity does, and waits for the thread to finish. */
    void stop() throws Exception {
        controller.pause().stop().destroy();
        Thread thread = (Thread) field(GameView.class, "gameThread").get(view);
        thread.join(10000);
    }

    /** A copy of the game's back buffer, since the fake surface keeps no pixels. */
    Bitmap screen() throws Exception {
        synchronized (field(GameView.class, "eventQueue").get(null)) {
            DrawContext buffer = (DrawContext) field(GameView.class, "buffer").get(view);
            return buffer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    void key(int code) {
        view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    void tap(int x, int y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits until a layer of the given class is on screen, and returns it. */
    <T> T waitFor(Class<T> type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            T found = find(type);
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(type.getSimpleName() + " did not show within " + millis + " ms");
    }

    static <T> T find(Class<T> type) throws Exception {
        if (GameView.sceneManager == null) {
            return null;
        }
        Vector layers = (Vector) field(ScreenManager.class, "layers").get(GameView.sceneManager);
        synchronized (field(GameView.class, "eventQueue").get(null)) {
            for (Object layer : layers.toArray()) {
                if (type.isInstance(layer)) {
                    return type.cast(layer);
                }
            }
        }
        return null;
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
