/*
 * Holds three SoundTrack slots and drives each one's MediaPlayer through the state codes in the
 * class comment. loadTrack only records the resource and volume. play creates the player on first
 * use, loops it when the volume is negative, and registers the track as its completion and error
 * listener. suspendAll marks playing tracks 7 so resumeAll restarts them, while pauseAll moves
 * them to 5, which only play restarts, from the beginning. The muted flag blocks play, suspendAll
 * and resumeAll, but not pauseAll or releaseAll.
 */
package pl.minoto.en.playstore.petshop;

import android.media.MediaPlayer;

/**
 * Sound player.
 * Track states: 2 ready, 3 playing, 5 paused, 7 suspended while playing.
 */
public final class SoundPlayer {
	boolean muted;

	/**
	 * Track indexes must be 0 to 2; any other index throws ArrayIndexOutOfBoundsException in every
	 * method.
	 */
	private SoundTrack tracks[] = new SoundTrack[3];

    public SoundPlayer(int volume) { }

	final void pauseAll() {
		for (int i = 0; i < tracks.length; i++) {
			SoundTrack track = tracks[i];
			// Suspended tracks are paused too, and moving them to 5 keeps resumeAll from
			// restarting them.
			if (track != null && (track.state == 3 || track.state == 7)) {
				track.state = 5;
				track.player.pause();
			}
		}
	}

	final void loadTrack(int index, String res, int vol) {
		tracks[index] = new SoundTrack(res, vol);
	}

	/**
	 * rewind is not used; a paused or suspended track always restarts from the beginning.
	 */
	final void play(int index, boolean rewind) {
		if (!muted) {
			SoundTrack track = tracks[index];
			if (track != null) {
				// A track already in state 3 is left alone, so calling play again does not restart
				// it.
				if (!isPlaying(index)) {
					if (track.player == null) {
						// MediaPlayer.create returns null on failure; the track then keeps no
						// player and play does nothing until it is called again.
						track.player = MediaPlayer.create(GameView.activity, track.resId);
						if (track.player != null) {
							if (track.volume < 0)
								track.player.setLooping(true);
							track.state = 2;
							track.player.setOnCompletionListener(track);
                            track.player.setOnErrorListener(track);
						}
					}
					if (track.player != null) {
						// An exception from start or seekTo is swallowed and leaves the state
						// unchanged.
						try {
							if (track.state == 2) {
								track.player.start();
								track.state = 3;
							} else if (track.state == 5 || track.state == 7) {
                                track.player.seekTo(0);
                                track.player.start();
                                track.state = 3;
							}
						} catch (Exception e) {}
					}
				}
			}
		}
	}

	final boolean isPlaying(int index) {
		SoundTrack track = tracks[index];
		if (track != null) {
			return track.state == 3;
		}
		return false;
	}

	final void suspendAll() {
		if (!muted) {
			for (int i = 0; i < tracks.length; i++) {
				SoundTrack track = tracks[i];
				if (track != null && track.player != null) {
					// Only playing tracks are suspended, so resumeAll cannot start a track that
					// was stopped or paused before.
					if (track.state == 3) {
						track.state = 7;
						track.player.pause();
					}
				}
			}
		}
	}

	final void resumeAll() {
		if(!muted) {
			for (int i = 0; i < tracks.length; i++) {
				SoundTrack track = tracks[i];
				if (track != null && track.player != null) {
					try {
						if (track.state == 7) {
							track.player.start();
							track.state = 3;
						}
					} catch (Exception e) {}
				}
			}
		}
	}
	
	final void releaseAll() {
		for (int i = 0; i < tracks.length; i++) {
			SoundTrack track = tracks[i];
			if (track != null) {
				track.release();
			}
		}
	}
}
