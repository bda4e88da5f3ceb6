/*
 * Stand-in for androidx.core.app.ActivityCompat (androidx.core is not served on Maven Central).
 * Only the members this app calls; each hands on to the framework's own call.
 */
package androidx.core.app;

import android.app.Activity;

import androidx.annotation.NonNull;

public class ActivityCompat
{
	public interface OnRequestPermissionsResultCallback
	{
		void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
	}

	public static boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNull String permission)
	{
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode)
	{
		activity.requestPermissions(permissions, requestCode);
	}
}
