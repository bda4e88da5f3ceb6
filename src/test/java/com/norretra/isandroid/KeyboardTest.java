/*
 * Checks the on-screen keyboard that the activity shows in a popup window, and the key events it
 * forwards to the ShadowRuntime's keyEvents list. A tap finds a key by its first code and sends a
 * down and an up touch at its centre to the KeyboardView, then idles the main looper. downs()
 * reduces the recorded events to short strings so whole sequences can be compared. The key-event
 * tests call dispatchKeyEvent directly with volume, back, letter and hardware-keyboard events.
 */
package com.norretra.isandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.norretra.stubs.ShadowRuntime;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest
{
	private ISRTNativeActivity activity;
	private ShadowRuntime runtime;

	@Before
	public void launch()
	{
		activity = Launch.fromLauncher().get();
		runtime = Launch.runtime(activity);
	}

	/**
	 * Only valid after the keyboard was shown, since it reads the latest popup window.
	 */
	private KeyboardView keyboardView()
	{
		return (KeyboardView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private void show()
	{
		// Show posts its work, so the looper is idled before the popup is used.
		activity.Show();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String firstLabel()
	{
		// The first key's label tells which layout and shift state is showing.
		return keyboardView().getKeyboard().getKeys().get(0).label.toString();
	}

	private void tap(int code)
	{
		KeyboardView view = keyboardView();
		for (Keyboard.Key key : view.getKeyboard().getKeys())
		{
			if (key.codes[0] == code)
			{
				// Key coordinates are relative to the keyboard's content, so the view's padding is
				// added to reach the key's centre.
				float x = view.getPaddingLeft() + key.x + key.width / 2f;
				float y = view.getPaddingTop() + key.y + key.height / 2f;
				long time = SystemClock.uptimeMillis();
				view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
				view.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y, 0));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no key with code " + code);
	}

	/** The key-down events that reached the runtime, as "code" or "code+shift" or the characters. */
	private List<String> downs()
	{
		List<String> downs = new ArrayList<String>();
		for (KeyEvent event : runtime.keyEvents)
		{
			// Multi-character events carry text instead of a keycode, so they are recorded by
			// their characters.
			if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
				downs.add(event.getCharacters());
			else if (event.getAction() == KeyEvent.ACTION_DOWN)
				downs.add(event.getKeyCode() + (event.isShiftPressed() ? "+shift" : ""));
		}
		return downs;
	}

	@Test
	public void showAndHideTheOnScreenKeyboard() throws Exception
	{
		// The runtime calls these from its own thread.
		assertFalse(Launch.offUiThread(activity::Show));
		// The first Show answers false and a repeat answers true, while Hide answers true and then
		// false once hidden.
		assertTrue(Launch.offUiThread(activity::isKeyboardDisplayed));
		assertTrue(keyboardView().isShown());
		int height = Launch.offUiThread(activity::softKeyboardHeight);
		assertTrue(height > 0);
		assertEquals(keyboardView().getKeyboard().getHeight(), height);
		int[] rect = Launch.offUiThread(activity::GetKbdRect);
		// The rectangle holds two ordered pairs: entry 1 is above entry 0 and entry 3 above entry
		// 2.
		assertTrue(rect[1] > rect[0] && rect[3] > rect[2]);
		assertTrue(Launch.offUiThread(activity::Show));

		assertTrue(Launch.offUiThread(activity::Hide));
		assertFalse(Launch.offUiThread(activity::isKeyboardDisplayed));
		assertEquals(0, (int) Launch.offUiThread(activity::softKeyboardHeight));
		// Once hidden, the rectangle is all zeros.
		assertArrayEquals(new int[4], Launch.offUiThread(activity::GetKbdRect));
		assertFalse(Launch.offUiThread(activity::Hide));
	}

	@Test
	public void showIsSkippedWhileAHardwareKeyboardIsPresent()
	{
		// With a hardware qwerty keyboard exposed, Show declines and no popup window is ever
		// created.
		RuntimeEnvironment.setQualifiers("+keysexposed-qwerty");
		assertFalse(activity.Show());
		assertFalse(activity.isKeyboardDisplayed());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void aTapSendsKeyDownAndUp()
	{
		show();
		tap(KeyEvent.KEYCODE_A);
		// One tap gives exactly one down and one up event.
		assertEquals(2, runtime.keyEvents.size());
		assertEquals(KeyEvent.ACTION_DOWN, runtime.keyEvents.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, runtime.keyEvents.get(1).getAction());
		assertEquals(KeyEvent.KEYCODE_A, runtime.keyEvents.get(1).getKeyCode());

		// A tap on 20000 leaves the keyboard displayed and back on the layout whose first label is
		// "q".
		tap(20000);
		assertTrue(activity.isKeyboardDisplayed());
		assertEquals("q", firstLabel());
	}

	@Test
	public void shiftIsOneShot()
	{
		show();
		// Shift applies to one letter only: Q is sent as 45 with shift, and W after it as plain
		// 51.
		tap(Keyboard.KEYCODE_SHIFT);
		assertEquals("Q", firstLabel());
		tap(KeyEvent.KEYCODE_Q);
		assertEquals("q", firstLabel());
		tap(KeyEvent.KEYCODE_W);
		assertEquals(List.of("45+shift", "51"), downs());
	}

	@Test
	public void symbolKeysSendTheirSecondCode()
	{
		show();
		// 10000 switches to the layout starting with "1" and is itself forwarded. 1008 is
		// forwarded as a shifted keycode and 1010 as the characters "#".
		tap(10000);
		assertEquals("1", firstLabel());
		tap(1008);
		tap(1010);
		tap(10000);
		assertEquals("q", firstLabel());
		assertEquals(List.of("10000", "8+shift", "#", "10000"), downs());
	}

	@Test
	public void dispatchKeyEvent()
	{
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int volume = 5;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume keys step STREAM_MUSIC by one on key down; with 5 set, the up key gives 6 and the
		// down key brings it back to 5.
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// With the keyboard hidden, back is consumed and nothing reaches the runtime.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(runtime.keyEvents.isEmpty());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X)));
		assertEquals(List.of("52"), downs());

		activity.Show();
		// With the keyboard shown, back is forwarded to the runtime as 20000.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(List.of("52", "20000"), downs());

		long time = SystemClock.uptimeMillis();
		// A key event from a hardware keyboard source hides the on-screen keyboard, and B is still
		// forwarded as 30.
		activity.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0,
				KeyEvent.KEYCODE_UNKNOWN, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
		assertFalse(activity.isKeyboardDisplayed());
		assertEquals(List.of("52", "20000", "30"), downs());
	}
}
