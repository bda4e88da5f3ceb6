/*
 * Drives the activity's splash screen, status toasts, message boxes and configuration box, and
 * checks what the runtime reads back after a button press. The activity shows these by posting to
 * the main looper, so each call is followed by idling it before the window is inspected. A result
 * read before any press holds -1 for message boxes or null for the configuration box.
 */
package com.norretra.isandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogTest
{
	private ISRTNativeActivity activity;

	@Before
	public void launch()
	{
		activity = Launch.fromLauncher().get();
	}

	/**
	 * Idles first so the posted dialog exists, clicks the button, then idles again so work posted
	 * by the click runs before the result is read. Returns the dialog for title checks.
	 */
	private AlertDialog press(int button)
	{
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void splashScreenAndStatus()
	{
		activity.ShowSplashScreen();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow splash = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(splash.isShowing());
		// The content view's id tells the splash layout apart from other popups.
		assertEquals(R.id.isrtSplashScreenLayout, splash.getContentView().getId());
		activity.HideSplashScreen();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(splash.isShowing());

		activity.ShowSplashScreenStatus("Loading");
		shadowOf(Looper.getMainLooper()).idle();
		Toast loading = ShadowToast.getLatestToast();
		activity.ShowSplashScreenStatus("Ready");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ready", ShadowToast.getTextOfLatestToast());
		// A new status replaces the old one: the earlier toast is cancelled, not left queued.
		assertTrue(shadowOf(loading).isCancelled());
	}

	@Test
	public void messageBoxGivesThePressedButton()
	{
		// tMessageBoxType's ordinal, the button pressed, and the value the runtime then reads.
		int[][] cases = {
			{ 0, DialogInterface.BUTTON_POSITIVE, 1 },
			{ 1, DialogInterface.BUTTON_POSITIVE, 1 },
			{ 2, DialogInterface.BUTTON_NEGATIVE, 2 },
			{ 3, DialogInterface.BUTTON_POSITIVE, 6 },
			{ 4, DialogInterface.BUTTON_NEUTRAL, 2 },
			{ 4, DialogInterface.BUTTON_NEGATIVE, 7 },
		};
		// For each case the result is -1 until a button is pressed, and then the given value. For
		// example, type 4 answers 2 for the neutral button and 7 for the negative one.
		for (int[] c : cases)
		{
			activity.ShowDialogBox("Title " + c[0], "Text", c[0]);
			assertEquals(-1, activity.GetDialogResponseVal());
			AlertDialog dialog = press(c[1]);
			assertEquals("Title " + c[0], shadowOf(dialog).getTitle());
			assertEquals(c[2], activity.GetDialogResponseVal());
		}
	}

	@Test
	public void configurationBoxReturnsTheFields()
	{
		activity.ShowDialogBox("Message box", "Message", 0);
		// A message box is answered first, so the configuration box's null state is checked after
		// other dialog use.
		press(DialogInterface.BUTTON_POSITIVE);

		activity.ShowConfigurationBox(true, "district", "ns.example", "8080", "always", false, true,
				"proxy.example", "3128", "user", "secret");
		assertNull(activity.GetConfigDialogData());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The box shows a fixed caption and text, whatever arguments are passed.
		assertEquals("caption", shadowOf(dialog).getTitle());
		assertEquals("text", shadowOf(dialog).getMessage());
		((EditText) dialog.findViewById(R.id.defaultDomain)).setText("edited");
		press(DialogInterface.BUTTON_POSITIVE);
		// Fields come back as strings in argument order, with flags as "true" or "false". An
		// edited field returns its new text, and the last two entries come back null here.
		assertArrayEquals(new Object[] { "true", "edited", "ns.example", "8080", "always", "false", "true",
				"proxy.example", "3128", null, null }, activity.GetConfigDialogData());

		activity.ShowConfigurationBox(false, "", "", "", "never", true, true, "", "", "", "");
		press(DialogInterface.BUTTON_POSITIVE);
		Object[] data = activity.GetConfigDialogData();
		assertEquals("false", data[0]);
		assertEquals("never", data[4]);
		// With these arguments the seventh field reads "false" even though true was passed.
		assertEquals("false", data[6]);

		activity.ShowConfigurationBox(false, "", "", "", "", false, false, "", "", "", "");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", activity.GetConfigDialogData()[4]);

		activity.ShowConfigurationBox(false, "", "", "", "", false, false, "", "", "", "");
		press(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling gives an empty array, which differs from the null seen while the box is
		// unanswered.
		assertArrayEquals(new Object[0], activity.GetConfigDialogData());
	}
}
