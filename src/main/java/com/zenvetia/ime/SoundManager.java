/*
 * Holds one shared instance that plays the standard keypress sound effect through the system
 * AudioManager.
 */
package com.zenvetia.ime;

import android.content.Context;
import android.media.AudioManager;

/**
 * Plays the key click of the keyboards and the candidate bar through AudioManager.
 */
public class SoundManager {

	private static SoundManager mInstance = null;
	private AudioManager mAudioManager;

	private SoundManager() {
	}

	public static SoundManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SoundManager();
		}
		// The AudioManager is fetched again on every call, from the latest context passed in.
		mInstance.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return mInstance;
	}

	public void playKeyDown() {
		mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
	}
}
