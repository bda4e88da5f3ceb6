/*
 * Stand-in for the native-activity loader: a Robolectric shadow of android.app.NativeActivity.
 * Its onCreate runs Activity.onCreate and loads no native code, since the C++ runtime is not in
 * this project and Robolectric cannot load it. The rest of ShadowActivity's behaviour stays.
 */
package com.norretra.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject private NativeActivity realNativeActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState)
	{
		reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
