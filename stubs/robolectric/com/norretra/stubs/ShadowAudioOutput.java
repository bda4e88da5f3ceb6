/*
 * Stand-in for the audio output device: a Robolectric shadow of android.media.AudioSystem whose
 * primary output reports a plain device (48000 Hz, 256 frames a buffer), where Robolectric's own
 * answers 0 and AudioManager.getProperty gives null.
 */
package com.norretra.stubs;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioOutput extends ShadowAudioSystem
{
	@Implementation
	protected static int getPrimaryOutputSamplingRate()
	{
		return 48000;
	}

	@Implementation
	protected static int getPrimaryOutputFrameCount()
	{
		return 256;
	}
}
