import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.nokia.mid.sound.Sound;

public class SoundPlayer {
	FighterCanvas canvas = null;
	Sound firstSound, secondSound, thirdSound, fourthSound;
	Sound music = null;

	public SoundPlayer(FighterCanvas tempCanvas) {
		// If one creation throws, that sound and all later ones stay null.
		try {
			canvas = tempCanvas;
			firstSound = createSound(0, Sound.FORMAT_TONE);
			secondSound = createSound(1, Sound.FORMAT_TONE);
			thirdSound = createSound(2, Sound.FORMAT_TONE);
			fourthSound = createSound(3, Sound.FORMAT_TONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Sound createSound(int index, int type) throws Exception {
		int soundLengths[] = {17, 18, 22, 25};
		String soundResource = "/1"; // 音乐文件名
		int shift = 5;
		int lengthSum = 0;

		// offset of this sound's data is the sum of the lengths before it
		for (int i = 0; i < index; i++) {
			lengthSum += soundLengths[i];
		}

		// Reads soundLengths[index] bytes at the summed offset; index 2 reads 22 bytes from offset 35
		// (17 + 18).
		return new Sound(canvas.readResourceBytes(soundResource, shift, lengthSum, soundLengths[index]), type);
	}


	public void stopAll() {
		firstSound.stop();
		secondSound.stop();
		thirdSound.stop();
		fourthSound.stop();
	}

	public void playFirst() {
		playSound(firstSound);
	}

	public void playSecond() {
		// Only the second and third sounds stop the others first.
		stopAll();
		playSound(secondSound);
	}

	public void playThird() {
		stopAll();
		playSound(thirdSound);
	}

	public void playFourth() {
		playSound(fourthSound);
	}

	// Reads the whole resource "/m" + index as a tone sequence and plays it loop times.
	public void playMusic(int index, int loop) {
		try {
			InputStream stream = getClass().getResourceAsStream("/m" + index);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int value;
			while ((value = stream.read()) != -1) {
				data.write(value);
			}
			stream.close();
			music = new Sound(data.toByteArray(), Sound.FORMAT_TONE);
			music.play(loop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopMusic() {
		if (music != null) {
			music.stop();
		}
	}

	public void playSound(Sound sound) {
		if (sound.getState() != Sound.SOUND_PLAYING) {
			sound.play(1);
		}
	}
}
