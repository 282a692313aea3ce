/*
 * Holds the raw resource id and volume for one sound together with its Android MediaPlayer, and
 * listens for completion and errors. Completion sets state to 5, and an error releases the player
 * and resets state to 0.
 */
package pl.minoto.en.playstore.petshop;

import android.media.MediaPlayer;

public final class SoundTrack implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // Raw resource id of the sound
    int resId;

    // Internal player object
    MediaPlayer player;

    // Current state of the player object (0 idle, 5 playback finished)
    byte state = 0;

    // Cached volume value
    short volume;

    public SoundTrack(String resourcePath, int volume) {

        // The path must contain a dot: the leading slash and everything from the last dot on are
        // cut off, so "/theme.ogg" looks up "theme" among raw resources. getIdentifier returns 0
        // when no such resource exists.
        if (resourcePath.startsWith("/")) {
            resourcePath = resourcePath.substring(1);
        }

        resourcePath = resourcePath.substring(0, resourcePath.lastIndexOf("."));
        resId = GameView.resources.getIdentifier(resourcePath, "raw", "pl.minoto.en.playstore.petshop");
        this.volume = (short) volume;
    }

    final void release() {
        if (player != null) {
            player.release();
            player = null;
            state = 0;
        }
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        state = 5;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        release();
        return true;
    }
}
