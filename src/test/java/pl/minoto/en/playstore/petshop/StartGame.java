package pl.minoto.en.playstore.petshop;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the game in its host for -Dseconds (10 by default) and writes the screen to
 * target/screens/screen-N.png once a second. Run with: mvn test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    @Test
    public void run() throws Exception {
        // The length comes from the seconds system property, 10 when unset.
        int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
        File dir = new File("target/screens");
        dir.mkdirs();
        GameHost host = new GameHost();
        for (int i = 1; i <= seconds; i++) {
            // The game loop keeps running during the sleep, so each file shows roughly one more
            // second of play.
            Thread.sleep(1000);
            FileOutputStream out = new FileOutputStream(new File(dir, "screen-" + i + ".png"));
            host.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        // Stopping the host ends its loop so the runner can finish.
        host.stop();
    }
}
