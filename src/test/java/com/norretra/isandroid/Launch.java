package com.norretra.isandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norretra.stubs.ShadowRuntime;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** What the tests share: Android's start of the app, and the runtime's side of a call. */
final class Launch
{
	static ActivityController<ISRTNativeActivity> fromLauncher()
	{
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(ISRTNativeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	static ShadowRuntime runtime(ISRTNativeActivity activity)
	{
		return Shadow.extract(activity);
	}

	/** Calls from the runtime's own thread, while the UI thread runs what they post. */
	static <T> T offUiThread(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		while (!task.isDone())
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return task.get();
	}
}
