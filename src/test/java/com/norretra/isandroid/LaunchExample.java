/*
 * Prints, rather than asserts, what a normal start and a redirected sign-in produce, so the flow
 * can be read from a test run's output. The package manager's launch intent starts the main
 * activity. A VIEW intent with the app's custom scheme is resolved from the manifest to its
 * handler, which is built and whose forwarded intent starts a second ISRTNativeActivity.
 */
package com.norretra.isandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, as Android does it: the launcher intent from the manifest brings ISRTNativeActivity
 * up through ISRTApplication, and a browser's VIEW intent goes through SSORedirectActivity.
 * Run it with: mvn -B -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample
{
	@Test
	public void run()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<ISRTNativeActivity> main = Robolectric.buildActivity(ISRTNativeActivity.class, launch).setup();
		System.out.println("application: " + app.getClass().getName());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("launcher activity: " + main.get().getClass().getName()
				+ ", resumed: " + main.get().isResumed());
		// Prints null here, as no redirect has delivered a URI yet.
		System.out.println("FetchSSOString without a redirect: " + main.get().FetchSSOString());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.norretra.runtime://sso?token=example"));
		ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
		// Names the resolved handler explicitly, so the intent built into the activity matches
		// what the manifest routes.
		view.setClassName(app, handler.activityInfo.name);
		SSORedirectActivity redirect = Robolectric.buildActivity(SSORedirectActivity.class, view).setup().get();
		// The intent the redirect activity started is the one a second main activity is built
		// from.
		Intent forwarded = shadowOf(redirect).getNextStartedActivity();
		ISRTNativeActivity signedIn = Robolectric.buildActivity(ISRTNativeActivity.class, forwarded).setup().get();
		System.out.println("VIEW intent handled by: " + handler.activityInfo.name + ", finished: " + redirect.isFinishing());
		System.out.println("FetchSSOString: " + signedIn.FetchSSOString());
	}
}
