/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core is not served on Maven Central).
 * Only the member this app calls; it hands on to the framework's own call.
 */
package androidx.core.content;

import android.content.Context;

import androidx.annotation.NonNull;

public class ContextCompat
{
	public static int checkSelfPermission(@NonNull Context context, @NonNull String permission)
	{
		return context.checkSelfPermission(permission);
	}
}
