// Stand-in for the Nokia UI sound class, which no registry serves: a plain stand-in for the
// phone's speaker. It keeps the state that SoundPlayer reads and makes no sound.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	// 0 playing, 1 stopped
	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	public int getState() {
		return state;
	}

	/**
	 * play ignores loop and only marks the state as playing, which stays until stop. The Nokia
	 * class returns to stopped when a non-looping tone ends.
	 */
	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = 1;
	}
}
