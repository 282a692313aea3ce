/*
 * Activity that hosts a full-screen GameView without a title bar, stops that view when destroyed
 * and forwards pause and resume to GameView's static game controls.
 */
package pl.minoto.en.playstore.petshop;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class PetShop extends Activity {

	private static GameView gameView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title feature request above has to come before setContentView; the platform rejects
		// it once content is set.
		gameView = new GameView(this);
		setContentView(gameView);

		// turn off status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (gameView != null) {
			// gameView is static, so it holds the view made by the latest onCreate.
			gameView.stop();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		GameView.pauseGame();
	}

	@Override
	public void onResume() {
		super.onResume();
		GameView.resumeGame();
	}

}
