/*
 * Starts the game in a GameHost on a first run and checks the intro: its orange first screen at
 * pixel (2, 2), a centre key press, a white second screen, then the main menu.
 */
package pl.minoto.en.playstore.petshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private GameHost host;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void introLogosLeadToLanguageChoiceOnFirstRun() throws Exception {
        host = new GameHost();
        IntroScreen first = host.waitFor(IntroScreen.class, 5000);
        // The pixel colour is polled until it matches or three seconds pass, then asserted, so a
        // timeout shows up as a failed assertion.
        GameHost.until(() -> host.screen().getPixel(2, 2) == 0xFFFE802B, 3000);
        assertEquals(0xFFFE802B, host.screen().getPixel(2, 2));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.waitFor(IntroScreen.class, first, 2000);
        GameHost.until(() -> host.screen().getPixel(2, 2) == 0xFFFFFFFF, 3000);
        assertEquals(0xFFFFFFFF, host.screen().getPixel(2, 2));
        assertNotNull(host.waitFor(MainMenuScene.class, 5000));
    }
}
