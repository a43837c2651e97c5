/*
 * Switches the camera's torch on, off or to its opposite state through Camera.Parameters, and
 * plays short tones on the alarm stream at full volume.
 */
package com.cytetia.android.util;

import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class HWUtils {
	
	/**
	 * useTorch is auto-unboxed, so a null argument throws NullPointerException.
	 */
	public static void setTorchState(Camera camera, Boolean useTorch) {
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(useTorch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
	}
	
	public static void toggleTorchState(Camera camera) {
		Camera.Parameters params = camera.getParameters();		
		// Any mode other than torch, including null when the camera reports none, toggles to
		// torch.
		String mode = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode()) ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
		params.setFlashMode(mode);
		camera.setParameters(params);
	}
	
	public static void beep() {
		beep(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT);
	}
	
	public static void beep(int soundId) {
		// Defaults to a 100 ms tone.
		beep(soundId, 100);
	}
	
	public static void beep(int soundId, int durationMs) {
		// soundId is one of the ToneGenerator tone constants
		final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
		tg.startTone(soundId, durationMs);
		// The tone plays on its own, so its native resources are released once it has ended.
		new Handler(Looper.getMainLooper()).postDelayed(tg::release, durationMs);
	}
}
