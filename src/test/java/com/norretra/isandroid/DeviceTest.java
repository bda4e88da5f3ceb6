/*
 * Tests the activity's device-facing calls under Robolectric, each on a fresh activity that
 * launch() starts through the launcher intent. Most checks call the activity and then read back
 * fields of its ShadowRuntime, taken from Shadow.extract, where those results land. Calls the
 * runtime makes from its own thread go through Launch.offUiThread or a FutureTask. Meanwhile the
 * test keeps idling the main looper, so work those calls post to the UI thread can finish and they
 * can return.
 */
package com.norretra.isandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.norretra.stubs.ShadowRuntime;

import java.security.Permission;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	/**
	 * Shared with the activity, so changing its package manager's shadow alters what the activity
	 * sees.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ISRTNativeActivity activity;
	private ShadowRuntime runtime;

	@Before
	public void launch()
	{
		// setup() drives the activity through create, start and resume, so every test begins with
		// a resumed activity.
		activity = Launch.fromLauncher().get();
		runtime = Launch.runtime(activity);
	}

	/** Keeps the test JVM alive through System.exit, and says whether it was called with 0. */
	@DoNotInstrument
	@SuppressWarnings("removal")
	static class ExitRefused extends SecurityManager
	{
		/**
		 * True only when the last exit attempt had status 0; stays false if System.exit was never
		 * reached.
		 */
		boolean exited;

		/**
		 * Empty so every other permission check passes, including the one made when
		 * setSecurityManager(null) removes this manager.
		 */
		@Override
		public void checkPermission(Permission perm) {}

		@Override
		public void checkExit(int status)
		{
			exited = status == 0;
			// Throwing is what stops System.exit from ending the test JVM.
			throw new SecurityException("exit refused");
		}
	}

	/**
	 * Installs ExitRefused around RestartApp, which must return 1, and removes it in finally so
	 * later tests run without it even if the assertion fails. Returns whether exit(0) was
	 * attempted.
	 */
	@SuppressWarnings("removal")
	private boolean restartExits()
	{
		ExitRefused exit = new ExitRefused();
		System.setSecurityManager(exit);
		try
		{
			assertEquals(1, activity.RestartApp());
		}
		finally
		{
			System.setSecurityManager(null);
		}
		return exit.exited;
	}

	@Test
	public void restartSchedulesTheLaunchIntentAndExits()
	{
		// The app's System.currentTimeMillis is Robolectric's clock, which stands still here.
		long now = ShadowSystem.currentTimeMillis();
		assertTrue(restartExits());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm is due 1500 ms after the frozen clock; if now is 1000, triggerAtTime must be
		// 2500.
		assertEquals(now + 1500, alarm.triggerAtTime);
		// The PendingIntent's shadow hands back the intent it wraps, which must name
		// ISRTNativeActivity.
		Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ISRTNativeActivity.class.getName(), scheduled.getComponent().getClassName());
	}

	@Test
	public void restartWithoutALaunchIntentLogsAndStays()
	{
		// With the activity removed from the package manager, the restart has no intent to
		// schedule. No exit is attempted, and the first log line under that tag holds the message.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ISRTNativeActivity.class));
		assertFalse(restartExits());
		assertEquals("Was not able to restart application, mStartActivity null",
				ShadowLog.getLogsForTag("ISRTAct::doRestart").get(0).msg);
	}

	@Test
	public void openUrlStartsAViewInANewTask()
	{
		activity.OpenURL("https://example.org/help");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.org/help", started.getDataString());
		// Masked, because other flags may also be set on the intent.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp-port-xhdpi")
	public void deviceFacts()
	{
		// The qualifiers give a 1200 by 1920 pixel screen at 320 dpi (xhdpi doubles 600dp and
		// 960dp). The diagonal is about 2264 pixels, and 2264 / 320 is about 7.075, inside the
		// 0.01 tolerance of 7.08.
		assertEquals(7.08, activity.GetScreenSizeInInches(), 0.01);
		assertEquals(1920, activity.getDeviceHeight());
		assertEquals(1200, activity.getDeviceWidth());
		// Only bounded, as the app's own height can be less than the full screen height.
		assertTrue(activity.getOurHeight() > 0 && activity.getOurHeight() <= 1920);
		assertArrayEquals(new String[] { Build.VERSION.INCREMENTAL, Build.VERSION.CODENAME }, activity.GetDeviceVersion());

		activity.GetDeviceInfo();
		assertEquals(1920, runtime.deviceInfo.scrHeight);
		// 320 is the xhdpi density from the qualifiers.
		assertEquals(320, runtime.deviceInfo.cDPI);
		assertEquals(Build.MODEL, runtime.deviceInfo.model);
		assertEquals(35, runtime.deviceInfo.sdkVersion);
	}

	@Test
	public void clipboardFromTheRuntimeThread() throws Exception
	{
		// Nothing has been copied yet, so the read gives null.
		assertNull(Launch.offUiThread(activity::GetClipboardText));
		activity.SetClipboardText("copied");
		// Runs what SetClipboardText posted before the next off-thread read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("copied", Launch.offUiThread(activity::GetClipboardText));
	}

	@Test
	public void audioFeatures()
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
		activity.ProbeAudioFeatures();
		assertTrue(runtime.audioFeatures.hasMicrophone);
		assertTrue(runtime.audioFeatures.hasLowLatency);
		// No pro-audio feature was declared, so only the two set features read true.
		assertFalse(runtime.audioFeatures.hasProAudio);
		assertEquals(48000, runtime.audioFeatures.sampleRate);
		assertEquals(256, runtime.audioFeatures.framesPerBuffer);
	}

	@Test
	public void microphonePermission()
	{
		activity.ProbeAudioFeatures();
		// Without the permission, the call answers 3 and sends a RECORD_AUDIO request with request
		// code 101.
		assertEquals(3, activity.getMicrophonePermission());
		assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		activity.onRequestPermissionsResult(101, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(2, runtime.micPermissionResponse);
		activity.onRequestPermissionsResult(101, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(4, runtime.micPermissionResponse);
		// Empty arrays, as for a cancelled request, leave the last answer (4) unchanged.
		activity.onRequestPermissionsResult(101, new String[0], new int[0]);
		assertEquals(4, runtime.micPermissionResponse);

		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Once granted, the call answers 2 straight away and marks the microphone present.
		assertEquals(2, activity.getMicrophonePermission());
		assertTrue(runtime.audioFeatures.hasMicrophone);
	}

	@Test
	public void microphoneRationaleDeclined() throws Exception
	{
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		// Runs off the main thread because the call waits for the rationale dialog's answer, which
		// only the main looper can deliver.
		FutureTask<Integer> permission = new FutureTask<Integer>(activity::getMicrophonePermission);
		new Thread(permission).start();
		// Polls until the dialog has been posted and shown.
		while (ShadowAlertDialog.getLatestAlertDialog() == null)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		while (!permission.isDone())
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Declining the rationale answers 4, and no system permission request is ever made.
		assertEquals(4, (int) permission.get());
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void managedDomain()
	{
		RestrictionsManager restrictionsManager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
		// Android answers an empty Bundle where Robolectric's default is null.
		shadowOf(restrictionsManager).setApplicationRestrictions(new Bundle());
		// An empty restrictions Bundle yields an empty domain, not null.
		assertEquals("", activity.GetConfigDomain());
		Bundle restrictions = new Bundle();
		restrictions.putString("DefaultDomain", "district.example");
		shadowOf(restrictionsManager).setApplicationRestrictions(restrictions);
		assertEquals("district.example", activity.GetConfigDomain());
	}

	@Test
	public void lockTaskOnlyWhenFullyLocked()
	{
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Pinned mode is not enough; only LOCK_TASK_MODE_LOCKED counts as lock-task mode.
		shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
		assertFalse(activity.inLockTaskMode());
		shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
		assertTrue(activity.inLockTaskMode());
	}
}
