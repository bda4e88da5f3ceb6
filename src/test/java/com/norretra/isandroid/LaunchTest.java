/*
 * Checks the activity from launcher start to stop, the sign-in redirect hand-off, and reactions to
 * headset broadcasts, configuration changes and window resizes. Each test builds its own activity
 * through Launch.fromLauncher or Robolectric.buildActivity. It then drives the controller or the
 * application, and reads state back from the activity or its ShadowRuntime.
 */
package com.norretra.isandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.norretra.stubs.ShadowRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Used both to ask whether a receiver is registered and as the template for broadcasts with a
	 * "state" extra.
	 */
	private final Intent headsetPlug = new Intent(Intent.ACTION_HEADSET_PLUG);

	@Test
	public void launcherIntentBringsUpTheActivity()
	{
		ActivityController<ISRTNativeActivity> controller = Launch.fromLauncher();
		ISRTNativeActivity activity = controller.get();

		// Startup shows this toast.
		assertEquals("ISRT Runtime", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isResumed());
		assertEquals(app.getResources().getDisplayMetrics().heightPixels, activity.screenH);
		WifiManager.WifiLock lock = activity.wiFiLock;
		// The Wi-Fi lock is held while running and released by stop(), checked below.
		assertTrue(lock.isHeld());
		assertTrue(shadowOf(app).hasReceiverForIntent(headsetPlug));
		int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Masked, because the decor view may carry other visibility bits too.
		assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertNull(activity.FetchSSOString());

		controller.pause();
		// The headset receiver is registered while resumed and removed at pause.
		assertFalse(shadowOf(app).hasReceiverForIntent(headsetPlug));
		controller.stop();
		assertFalse(lock.isHeld());
	}

	@Test
	public void ssoRedirectForwardsTheUri()
	{
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.norretra.runtime://sso?token=abc"));
		// The handler is looked up from the manifest, so the test doesn't depend on its class
		// name.
		view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		SSORedirectActivity redirect = Robolectric.buildActivity(SSORedirectActivity.class, view).setup().get();
		assertTrue(redirect.isFinishing());

		Intent forwarded = shadowOf(redirect).getNextStartedActivity();
		int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// The forwarded intent must carry both NEW_TASK and CLEAR_TASK; other flags are masked
		// off.
		assertEquals(clearTask, forwarded.getFlags() & clearTask);
		ISRTNativeActivity activity = Robolectric.buildActivity(ISRTNativeActivity.class, forwarded).setup().get();
		assertEquals("com.norretra.runtime://sso?token=abc", activity.FetchSSOString());
	}

	@Test
	public void headsetPlugResumesAndUnplugPauses()
	{
		ShadowRuntime runtime = Launch.runtime(Launch.fromLauncher().get());
		// Only state 1 resumes the runtime; 0 pauses it and 2 leaves it paused.
		app.sendBroadcast(new Intent(headsetPlug).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(runtime.paused);
		app.sendBroadcast(new Intent(headsetPlug).putExtra("state", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(runtime.paused);
		app.sendBroadcast(new Intent(headsetPlug).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(runtime.paused);
	}

	@Test
	public void hardwareKeyboardDisablesTheOnScreenOne()
	{
		ActivityController<ISRTNativeActivity> controller = Launch.fromLauncher();
		ISRTNativeActivity activity = controller.get();
		activity.Show();
		shadowOf(Looper.getMainLooper()).idle();
		View keyboardView = shadowOf(app).getLatestPopupWindow().getContentView();

		// Copied so the activity's current configuration object is not changed in place.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		config.touchscreen = Configuration.TOUCHSCREEN_FINGER;
		// An exposed hardware keyboard disables the on-screen keyboard's view, and a finger
		// touchscreen sets hasTouch.
		controller.configurationChange(config);
		assertFalse(keyboardView.isEnabled());
		assertTrue(Launch.runtime(activity).inputInfo.hasTouch);

		config = new Configuration(config);
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		config.touchscreen = Configuration.TOUCHSCREEN_NOTOUCH;
		controller.configurationChange(config);
		assertTrue(keyboardView.isEnabled());
		assertFalse(Launch.runtime(activity).inputInfo.hasTouch);
	}

	@Test
	public void windowHeightChangeReachesTheRuntime()
	{
		ISRTNativeActivity activity = Launch.fromLauncher().get();
		activity.setInitialHeight(700);
		assertEquals(700, activity.getInitialHeight());
		View decor = activity.getWindow().getDecorView();
		int width = decor.getWidth(), height = decor.getHeight();

		// Shrinking the decor view by 300 px sends {initial height, old height, width, new
		// height}; for a 1080 by 1920 decor that is {700, 1920, 1080, 1620}.
		decor.layout(0, 0, width, height - 300);
		assertArrayEquals(new int[] { 700, height, width, height - 300 }, Launch.runtime(activity).resizeHeight);
	}
}
