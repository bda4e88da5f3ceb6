/*
 * Hosts a NativeActivity whose native side calls back into it over JNI. Those calls draw an
 * on-screen keyboard, show splash screens, toasts, message and configuration dialogs, use the
 * clipboard, report device and audio capabilities, ask for microphone permission, restart the app
 * and perform HTTP GETs. Methods called from the native thread post work to the UI thread with
 * runOnUiThread. Where they need a result, they block on the fair semaphore keyboardSem, a
 * CountDownLatch or a monitor until the UI runnable signals. Dialog answers are not returned
 * directly: ShowDialogBox and ShowConfigurationBox reset a shared result field that the native
 * side later polls through GetDialogResponseVal or GetConfigDialogData. Hardware keys and popup
 * keyboard keys all pass through dispatchKeyEvent, which handles volume and Back itself and hands
 * every other key to native handleJavaKeyEvent.
 */
package com.norretra.isandroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

/**
 * Implements the permission-result callback so that onRequestPermissionsResult receives the
 * outcome of requests started in getMicrophonePermission.
 */
public class ISRTNativeActivity extends NativeActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	
	/**
	 * Key code carried both by the hide key of the on-screen keyboard and by the synthetic event
	 * dispatchKeyEvent builds for Back; onRelease does nothing with it, leaving it to the event
	 * path.
	 */
	private static final int AKEYCODE_HIDE_KEYBOARD = 20000;
	private PopupWindow mPopup;
	/**
	 * The three layouts are built together in ShowKeyboardUI and all nulled in HideKeyboard;
	 * mActiveKeyboard is the one last handed to mKeyboardView, and softKeyboardHeight and
	 * GetKbdRect treat null as no keyboard shown.
	 */
	private Keyboard mKeyboard, mKeyboardCaps, mKeyboardSymbols, mActiveKeyboard;
	private KeyboardView mKeyboardView;
    /**
     * Static handle on the configuration dialog last created; the OK handler reads its widgets
     * through this field rather than through the inflated layout.
     */
    private static AlertDialog configDlg;
    LinearLayout _isrtSplashLayout;
	PopupWindow _isrtSplashScreen;

	private AudioManager appAudioManager;
	
	/**
	 * Request code that onRequestPermissionsResult compares against to recognise the microphone
	 * request.
	 */
	private final int mPERMISSIONS_REQUEST_MIC = 101;
	private final String mPERMISSIONS_TEXT_MIC = "Microphone permissions are required for Oral Reading Fluency functionality.";
	private final String mPERMISSIONS_CAPTION = "Android Feature Permissions";
	
	/**
	 * Current layout choice; HideKeyboard resets it to kStandard, and ShowKeyboardUI picks
	 * mActiveKeyboard from it when rebuilding.
	 */
	tDisplayedKeyboard mKeyboardTypeDisplayed = tDisplayedKeyboard.kStandard;
	boolean bKeyboardDisplayed = false;
	float keybdsizeinpercent = 0.2F;

	private MusicIntentFilterReceiver musicReceiver;
	WifiManager.WifiLock wiFiLock;
	
	// SSO
	private String ssoMessage = null;
	
	// Splash
	View _isrtSplashView;
	
    enum tDisplayedKeyboard {
    	kStandard (1), kCaps(2), kSymbols(3);
    	
    	private int displayedKeyboard;
    	private tDisplayedKeyboard(int displayedKeyboard) {
    		this.displayedKeyboard = displayedKeyboard;
    	}
    	
    	public int getDisplayedKeyboard() {
    		return displayedKeyboard;
    	}
    }
	
	
    int screenH,screenW,keyboardH;
	/**
	 * Written on the UI thread by the show, hide and displayed runnables and read by the JNI
	 * caller after it acquires keyboardSem, so the semaphore hand-off orders the write before the
	 * read.
	 */
	private boolean keyboardIsDisplayed = false;
	/**
	 * Set when a configuration change reports a visible hard keyboard or when a system keyboard
	 * event arrives while the on-screen keyboard is up; isHardwareKeyboardAvailable relies on it
	 * only when the configuration reports no keys.
	 */
	private boolean hardwareKeyboardTypedOn = false;
	/**
	 * keyboardHeight is the result slot written by SynchronizedKeyboardHeight; initialHeight is
	 * set through setInitialHeight and passed first to onResizeHeight.
	 */
	private int keyboardHeight=0, initialHeight=0;
	
	// Splash status information
	static Toast bread;
	
	
	/**
	 * ShowDialogBox selects a value by ordinal from the int it receives, so this declaration order
	 * is the numbering callers must use: 0 is informational, 1 error, 2 OK/Cancel, 3 Yes/No and 4
	 * Yes/No/Cancel.
	 */
	enum tMessageBoxType
	{
		kMBox_Informational,
		kMBox_Error,
		kMBox_OkCancel,
		kMBox_YesNo,
		kMBox_YesNoCancel
	}
	
	/**
	 * getButtonVal is what GetDialogResponseVal hands back; kNoResponse (-1) means the dialog has
	 * not been answered yet.
	 */
	enum tMessageBoxButton
	{
		kNoResponse (-1),
		kButtonOk (1),
		kButtonCancel (2),
		kButtonAbort (3),
		kButtonRetry (4),
		kButtonIgnore (5),
		kButtonYes (6),
		kButtonNo (7);
		
		private int button;
		private tMessageBoxButton (int button) {
			this.button = button;
		}
		
		public int getButtonVal () {
			return button;
		}
	}
	
	enum tConfigurationBoxType
	{
		kConfigBox_OkCancel,
	}
	
	enum tConfigurationBoxButton
	{
		kNoResponse (-1),
		kButtonOk (1),
		kButtonCancel (2);
		
		private int ConfigButton;
		private tConfigurationBoxButton(int buttonVal)
		{
			this.ConfigButton = buttonVal;
		}
		
		public int getButtonVal () {
			return ConfigButton;
		}
	}
	
	/**
	 * Keys on the popup KeyboardView arrive here. onKey turns each press into a key-down or
	 * character event, and onRelease sends the matching key-up, switches layouts for the shift and
	 * symbols keys, and drops caps after one key. Both feed dispatchKeyEvent, so native code sees
	 * these keys the same way as hardware keys.
	 */
	private KeyboardView.OnKeyboardActionListener mKeyboardListener = new KeyboardView.OnKeyboardActionListener()
	{
		@Override
		public void swipeUp()
		{
		}
		// ********************************************
		@Override
		public void swipeRight()
		{
		}
		// ********************************************
		@Override
		public void swipeLeft()
		{
		}
		// ********************************************
		@Override
		public void swipeDown()
		{
		}
		// ********************************************
		@Override
		public void onText(CharSequence arg0)
		{
		}
		// ********************************************
		@Override
		public void onRelease(int primaryCode)
		{
			// Key 10000 toggles the symbols layout: from standard or caps it goes to symbols, and
			// from symbols it always returns to standard.
			if (primaryCode == 10000)
			{
				if (mKeyboardTypeDisplayed != tDisplayedKeyboard.kSymbols)
				{
					mKeyboardTypeDisplayed = tDisplayedKeyboard.kSymbols;
					mActiveKeyboard = mKeyboardSymbols;
				}
				else if (mKeyboardTypeDisplayed == tDisplayedKeyboard.kSymbols)
				{
					mKeyboardTypeDisplayed = tDisplayedKeyboard.kStandard;
					mActiveKeyboard = mKeyboard;
				}
				mKeyboardView.setKeyboard(mActiveKeyboard);
			}
			else if (primaryCode == AKEYCODE_HIDE_KEYBOARD)
			{
				// The keyboard hide is occurring in dispatchKeyEvent. Nothing to do here.
			}
			else if (primaryCode == Keyboard.KEYCODE_SHIFT)
			{
				// Shift toggles only between standard and caps; on the symbols layout neither
				// branch matches and the symbols layout is simply re-set. Its code is negative, so
				// onKey sent no key-down for it. The popup height follows the newly active layout.
				if (mKeyboardTypeDisplayed == tDisplayedKeyboard.kStandard)
				{
					mKeyboardTypeDisplayed = tDisplayedKeyboard.kCaps;
					mActiveKeyboard = mKeyboardCaps;
				}
				else if (mKeyboardTypeDisplayed == tDisplayedKeyboard.kCaps)
				{
					mKeyboardTypeDisplayed = tDisplayedKeyboard.kStandard;
					mActiveKeyboard = mKeyboard;
				}
				mKeyboardView.setKeyboard(mActiveKeyboard);
				mPopup.setHeight(mActiveKeyboard.getHeight());
			}
			else
			{
				if (primaryCode < 1161) // only key codes below 1161 are forwarded as key events
				{
					// Builds the up half of the pair whose down half onKey sent, with shift meta
					// while caps is shown so native code receives a shifted key.
					long eventTime = SystemClock.uptimeMillis(); 
					int metaState;
					if (mKeyboardTypeDisplayed == tDisplayedKeyboard.kCaps)
						metaState = KeyEvent.META_SHIFT_ON;
					else
						metaState = 0; 

					KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, primaryCode, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
					dispatchKeyEvent(event);
				}
				// Caps is one-shot: releasing any other key returns the view to standard, so shift
				// followed by a letter gives one shifted letter and then lower case again.
				if (mKeyboardTypeDisplayed == tDisplayedKeyboard.kCaps)
				{
					mKeyboardTypeDisplayed = tDisplayedKeyboard.kStandard;
					mActiveKeyboard = mKeyboard;
					mKeyboardView.setKeyboard(mActiveKeyboard);
					mPopup.setHeight(mActiveKeyboard.getHeight());
				}
			}
		}
		// ********************************************
		@Override
		public void onPress(int primaryCode)
		{
			if (primaryCode == 10000) return;

		}
		// ********************************************
		@Override
		public void onKey(int primaryCode, int[] keyCodes)
		{
			// The click sound plays for every key, including shift and the layout keys.
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    audio.playSoundEffect(AudioManager.FX_KEY_CLICK);


			// Codes 1001 to 9999 carry the real key in keyCodes[1], the second entry of the key's
			// codes list. The listed codes send that code as a shifted key-down; any other code in
			// the range sends keyCodes[1] as a character.
			if (primaryCode > 1000 && primaryCode < 10000) // non-keyboard
			{
				switch (primaryCode)
				{
					case 1007:
					case 1008:
					case 1009:
					case 1011:
					case 1012:
					case 1014:
					case 1016:
					case 1068:
					case 1069:
					case 1070:
					case 1074:
					case 1075:
					case 1076:
						long eventTime = SystemClock.uptimeMillis();
						KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCodes[1], 0, KeyEvent.META_SHIFT_ON, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
						dispatchKeyEvent(event);
						break;
					default:
						// This KeyEvent constructor makes an ACTION_MULTIPLE event with an unknown
						// key code and the string as its characters, so the receiver has to read
						// the characters, not the key code.
						long eT = SystemClock.uptimeMillis();
						String s = Character.toString((char) keyCodes[1]);
						KeyEvent KE = new KeyEvent(eT, s, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
						dispatchKeyEvent(KE);
						break;
				}
			}
			else if (primaryCode > 0)
			{
				// Every other positive code, including 10000 and the hide code, is sent as a plain
				// key-down; negative codes such as shift send nothing here.
				long eventTime = SystemClock.uptimeMillis();
				int metaState;
				if (mKeyboardTypeDisplayed == tDisplayedKeyboard.kCaps)
					metaState = KeyEvent.META_SHIFT_ON;
				else
					metaState = 0;

				KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
				dispatchKeyEvent(event);
			}
		}
	};
	
	
	public ISRTNativeActivity(){
	}
	
	
	
	/**
	 * Tracks a hard keyboard being attached or detached. When one is visible, the on-screen view
	 * is disabled and hardwareKeyboardTypedOn is set; when it is hidden, both are reversed; an
	 * undefined value leaves them unchanged. Touch and mouse availability are then refreshed and
	 * pushed to native getAndroidInputInfo before the superclass handles the change.
	 */
	@Override
	public void onConfigurationChanged(Configuration config){
		oldConfig = getResources().getConfiguration();
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){

			if (mKeyboardView != null)
				mKeyboardView.setEnabled(false);
			hardwareKeyboardTypedOn = true;
		}
		else if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
		{
			if (mKeyboardView != null)
				mKeyboardView.setEnabled(true);
			hardwareKeyboardTypedOn = false;
		}

		mDeviceInfo.hasTouch = (config.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH);
		mDeviceInfo.hasMouse = (!getWindow().getDecorView().isInTouchMode());

		// Update the Java fields within the C++ InputModule
		getAndroidInputInfo(mDeviceInfo);

		super.onConfigurationChanged(config);
	}
	
	/**
	 * Later rules override earlier ones. The result starts from whether the configuration lists
	 * keys, or for KEYBOARD_NOKEYS whether one was typed on. A hidden hard keyboard then forces
	 * false, and a device without a touchscreen forces true. For example, a tablet reporting
	 * NOKEYS on which an external keyboard was typed gives true, unless the configuration also
	 * marks the hard keyboard hidden.
	 */
	private boolean isHardwareKeyboardAvailable (){
		int keyboard = getResources().getConfiguration().keyboard;

		Configuration config = getResources().getConfiguration();

		boolean hasHardkeyboard = true;

		if (keyboard == Configuration.KEYBOARD_NOKEYS){
			hasHardkeyboard = hardwareKeyboardTypedOn;
		}
		else{
			hasHardkeyboard = true;
		}
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			hasHardkeyboard =  false;

		if (getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH)
			hasHardkeyboard = true;

		return hasHardkeyboard;

	}
	
	 @Override
     public boolean onTouchEvent(MotionEvent event) {
         return super.onTouchEvent(event);
     }

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
  
		// The SSO_LOGIN extra is taken before super.onCreate and then removed from the intent, so
		// a later read of the same intent finds no login message; FetchSSOString returns the copy
		// kept here.
		Intent appOpenIntent = getIntent();
		ssoMessage = appOpenIntent.getStringExtra(SSORedirectActivity.SSO_LOGIN);
		if (ssoMessage != null)
			appOpenIntent.removeExtra(SSORedirectActivity.SSO_LOGIN);
		
		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// The screen size is sampled only here and is not refreshed on rotation.
		screenH = outMetrics.heightPixels;
		screenW = outMetrics.widthPixels;
		keyboardH = 0;

		musicReceiver = new MusicIntentFilterReceiver();
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	appAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

    	// Watch for window/content view changing size
		getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Only height changes are reported. onResizeHeight receives initialHeight, the old
				// height, and the new width and height, in that order; a layout shrinking from
				// 1200 to 800 pixels sends (initialHeight, 1200, width, 800).
				int oldHeight = oldBottom - oldTop;
				int width = right - left;
				int height = bottom - top;
				if (height != oldHeight)
					onResizeHeight(initialHeight, oldHeight, width, height);
			}
		});
    }

    // This method is called from the .cpp file using JNI
	public String FetchSSOString()
	{
		// Null when the launching intent carried no SSO_LOGIN extra; only onCreate fills it, so an
		// intent delivered later through onNewIntent does not change this value.
		return ssoMessage;
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
		// Keeps getIntent() pointing at the latest intent for code that reads it afterwards.
		setIntent(intent);
	}
    
	public int getDeviceHeight(){
		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics include the areas of the system bars, unlike getOurHeight, which measures
		// only the visible frame left over by system windows.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return metrics.heightPixels;

	}
	public int getDeviceWidth(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return metrics.widthPixels;

	}
	public int getOurHeight(){
		Rect r    = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // Immersive flags can be cleared while the window is unfocused, so they are reapplied each
	    // time focus returns.
	    if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	
	    	setImmersiveSticky();
	    }
	}

    @Override
    protected void onStart () {
    	super.onStart();
    	
    	// A new high-performance lock is created on every start and released in onStop, keeping
    	// Wi-Fi out of power-save while the activity is visible; the two calls must stay paired.
    	wiFiLock = ((WifiManager) ISRTApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF , "LockTag");
    	wiFiLock.acquire();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	wiFiLock.release();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    }

	@Override
    protected void onResume() {
		// Registered here and unregistered in onPause, so the headset receiver is live only while
		// resumed; the calls must stay balanced because unregistering a receiver that is not
		// registered throws.
		IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(musicReceiver, receiverFilter);

        super.onResume();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			setImmersiveSticky();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	void setImmersiveSticky() {

		// Hides the navigation and status bars, and the sticky flag lets a swipe show them briefly
		// without leaving immersive mode; keep-screen-on is added at the same time, so it is
		// reapplied on each resume.
		this.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				        | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	
	//Pausing sound
    @Override
    protected void onPause () {
    	if (musicReceiver != null)
    		unregisterReceiver(musicReceiver);
        super.onPause();
    }

	private class MusicIntentFilterReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
		    // The system reports state 0 for unplug and 1 for plug: native runtime is paused on
		    // unplug and resumed on plug, and any other value is ignored.
		    if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
		        int state = intent.getIntExtra("state", -1);
		        switch (state) {
		        case 0:
		            pauseRuntime();
		            break;
		        case 1:
		            resumeRuntime();
		            break;
		        default:
		            break;
		        }
		    }
		}

	}

	private Configuration oldConfig;
	
	/**
	 * Instrumentation.sendKeyDownUpSync may not run on the main thread, so each key is injected
	 * from a new background thread; any failure is swallowed and nothing is reported back.
	 */
	protected void sendKeyEvent(final int keyCode)
	{
	    new Thread(new Runnable() {

	        @Override
	        public void run() {
	            try {
	                Instrumentation inst = new Instrumentation();
	                inst.sendKeyDownUpSync(keyCode);
	                Thread.sleep(50);
	            } catch (Exception e) {}
	        }
	    }).start();
	}
	

	// *******************************
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();

		switch (keyCode) {
            // Volume keys act on key-down only, but both halves return true, so neither reaches
            // native code.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) 
                	appAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN)
                    appAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_BACK:
            {
            	// Back is always consumed. When the on-screen keyboard is up, a key-down sends a
            	// hide-code event through this same method, where it falls to the default branch
            	// and so reaches handleJavaKeyEvent. Called on the UI thread,
            	// isKeyboardDisplayed's runnable runs at once inside runOnUiThread, so its permit
            	// is released before the acquire.
            	if (action == KeyEvent.ACTION_DOWN && isKeyboardDisplayed())
            	{
            		// Send the hide-keyboard key code while the on-screen keyboard is shown.
            		long eventTime = SystemClock.uptimeMillis();
            		KeyEvent KE = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, ISRTNativeActivity.AKEYCODE_HIDE_KEYBOARD, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
            		dispatchKeyEvent(KE);
            	}
            	break;
            }
            default:
            {
            	// Detects if hardware keyboard has just come into existence. Only detects it through 
            	// a key event. Stops on-screen keyboard from rendering when it is invoked.
            	if (keyboardIsDisplayed && (event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0 && event.getSource() == InputDevice.SOURCE_KEYBOARD)
            	{
	    			Hide(); // on-screen keyboard is displayed, but they've typed on the keyboard.
	    			// By setting this flag to true, it seems as though the keyboard has been attached
	    			hardwareKeyboardTypedOn = true;
            	}
            	// The native handler's result decides whether the event counts as consumed.
            	return handleJavaKeyEvent(event);
            }
        }

		return true;
	}

	// This method is called from the .cpp file using JNI
	public void ShowSplashScreen()
	{
		// Builds a full-screen popup over the decor view on the UI thread; any exception ends the
		// attempt silently, and HideSplashScreen then has something to dismiss only if
		// _isrtSplashScreen had already been assigned.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try{

					/* Get Layout Inflater Instance */
					LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

					/* Inflate the View from xml */
					_isrtSplashView = layoutInflater.inflate(R.layout.isrtsplashscreen, null);

					/* Create a New PopupWindow */

					_isrtSplashScreen = new PopupWindow(_isrtSplashView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					_isrtSplashLayout  = (LinearLayout) _isrtSplashView.findViewById(R.id.isrtSplashScreenLayout);

					_isrtSplashScreen.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					_isrtSplashScreen.update();

				}catch (Exception e) {

					return;
				}
			}
		});

	}


	
	public void HideSplashScreen()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The fields are cleared after dismissing, so a second call finds null and does
				// nothing.
				if (_isrtSplashScreen != null){
					_isrtSplashScreen.dismiss();
					_isrtSplashScreen = null;
					_isrtSplashLayout = null;
				}
			}
		});
	}
	
	
	
	/**
	 * Runs on the UI thread, reached through KeyboardShowSync. The layouts and the view are built
	 * only when mKeyboardView is null, which HideKeyboard arranges between shows.
	 */
	public void ShowKeyboardUI()
	{
		// On-screen, fold-out type keyboard for entering text.
    	//
		LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.keyboard_layout, null);

		if(mKeyboardView == null)
		{
			mKeyboard = new Keyboard(this, R.xml.iskeyboard);
			mKeyboardCaps = new Keyboard(this, R.xml.iskbd_caps);
			mKeyboardSymbols = new Keyboard(this, R.xml.iskbd_special);
			mKeyboardView = (KeyboardView)view.findViewById(R.id.keyboardview);

			// Re-set which keyboard to display when we show the keyboard. Remembers which last one
			// was shown.
			if (mKeyboardTypeDisplayed == tDisplayedKeyboard.kStandard)
				mActiveKeyboard = mKeyboard;
			else if (mKeyboardTypeDisplayed == tDisplayedKeyboard.kCaps)
				mActiveKeyboard = mKeyboardCaps;
			else if (mKeyboardTypeDisplayed == tDisplayedKeyboard.kSymbols)
				mActiveKeyboard = mKeyboardSymbols;
			mKeyboardView.setKeyboard(mActiveKeyboard);

			mKeyboardView.setPreviewEnabled(false);
			mKeyboardView.setOnKeyboardActionListener(mKeyboardListener);
		}
		
		// Keep the system soft keyboard hidden.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The popup takes the active layout's width and the symbols layout's height; the shift
		// path in the listener later resizes the height to the active layout.
		mPopup = new PopupWindow(view, mActiveKeyboard.getMinWidth(), mKeyboardSymbols.getHeight());
		
		// An empty container replaces the activity's content and serves as the anchor the popup is
		// shown against.
		LinearLayout container = new LinearLayout(this);
		container.setFitsSystemWindows(true);
		
		Point realSize = new Point();
		Point appSize = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(realSize);
		getWindowManager().getDefaultDisplay().getSize(appSize);
		int addedHeight = 0;
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			addedHeight = actionBar.getHeight();
		}
		else
		{
			// realSize holds the real full-screen size and appSize the app area. A positive
			// difference in y means the navigation bar is taking space.
			if (realSize.y - appSize.y > 0)
			{
				addedHeight = realSize.y;
				addedHeight = appSize.y;
			}
		}
	
		// Navigation Bar is Hidden, so nav bar has no impact on height.
		if ((realSize.y - appSize.y) == 0 )
		{
			// Zero-size params with no margins, since the container only has to exist as an
			// anchor.
			ViewGroup.MarginLayoutParams lParams = new ViewGroup.MarginLayoutParams(0,0);
			lParams.setMargins(0, 0, 0, 0);
			
			setContentView(container, lParams);
			getWindow().getDecorView().setFitsSystemWindows(true);
			view.setFitsSystemWindows(true);

			mPopup.showAtLocation(container, Gravity.BOTTOM, 0, 0);
		}
		// Navigation Bar is Visible.
		else
		{
			// With the navigation bar visible, the container gets full real-screen system-overlay
			// params that take no focus, pass outside touches through and are laid out over the
			// whole screen.
			WindowManager.LayoutParams lParams = new WindowManager.LayoutParams(realSize.x, realSize.y, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
		 															 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
		 															 | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
		 															 | WindowManager.LayoutParams.FLAG_FULLSCREEN,
		 															 PixelFormat.RGBA_8888);
			
			setContentView(container, lParams);
			
			view.setFitsSystemWindows(true);
			mPopup.showAtLocation(container, Gravity.BOTTOM, 0, 0);
		}
        
	}

	// This method is called from the .cpp file using JNI
	public boolean Show()
	{
		// Returns whether the keyboard was up before this call, not after. With a hard keyboard
		// present, it hides any on-screen keyboard instead of showing one; otherwise the caller
		// blocks until KeyboardShowSync has run on the UI thread and released keyboardSem.
		boolean bKeyboardPreviouslyDisplayed = keyboardIsDisplayed;
		
		// No need to put up an on-screen keyboard if there's nothing using it!
		if (isHardwareKeyboardAvailable())
		{	
			// The keyboard has to think that focus is somewhere or else moves the virtually onscreen
			// keyboard on the screen. Since we don't have a "canvas view" on this app to grab focus on, we'll
			// grab focus on the decorview of this activity
	        getWindow().getDecorView().requestFocus();
	    	Hide(); // actually harmless when this is 'restoring' a keyboard
		}
		else
		{
			runOnUiThread(KeyboardShowSync);
			
	    	try {
				keyboardSem.acquire();
			} catch (InterruptedException e) {} 
	    }
			
		return bKeyboardPreviouslyDisplayed;
	}
	
	/**
	 * Sets keyboardIsDisplayed before releasing the permit, so the waiting caller sees true on its
	 * next check; the system input method is hidden so it cannot cover the custom keyboard.
	 */
	private Runnable KeyboardShowSync = new Runnable() {
		public void run (){
			ShowKeyboardUI();
			mKeyboardView.setVisibility(View.VISIBLE);
			mKeyboardView.setEnabled(true);
            
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            
			keyboardIsDisplayed = true;
	    	keyboardSem.release();
		}
	};
	
	
	
	/**
	 * Drops every keyboard object, not just the popup, so the next ShowKeyboardUI builds fresh
	 * layouts; the choice returns to standard, so caps or symbols do not survive a hide.
	 */
	private void HideKeyboard()
	{
		if (mKeyboardView != null)
		{
			mKeyboardView.setVisibility(View.GONE);
			mKeyboardView.setEnabled(false);
		}

		if (mPopup != null)
			mPopup.dismiss();
		
		mPopup = null;
		mKeyboardView = null;
		mKeyboard = null;
		mKeyboardCaps = null;
		mKeyboardSymbols = null;
		mActiveKeyboard = null;
		mKeyboardTypeDisplayed = tDisplayedKeyboard.kStandard;
		keyboardIsDisplayed = false;
	}
	// This method is called from the .cpp file using JNI
	public boolean Hide()
	{
		// Always blocks until the UI thread has run KeyboardHideSync, even when no keyboard was
		// shown, and returns the state from before the call.
		boolean bKeyboardPreviouslyDisplayed = keyboardIsDisplayed;
		
		runOnUiThread(KeyboardHideSync); 
		
    	try {
			keyboardSem.acquire();
		} catch (InterruptedException e) {} 
    	
    	Log.w("ISRTNativeActivity", "Hide()");
		return bKeyboardPreviouslyDisplayed;

	}
	
		

	private Runnable KeyboardHideSync = new Runnable() {
		public void run (){

			HideKeyboard();	
			keyboardSem.release();
		}
	};

	/**
	 * Recomputes the flag from the view's visibility on the UI thread, where view state is read;
	 * no view means false.
	 */
	private Runnable KeyboardDisplayedSync = new Runnable() {
		public void run (){
			
			keyboardIsDisplayed = false;
			if (mKeyboardView != null)
				keyboardIsDisplayed = (mKeyboardView.getVisibility() == View.VISIBLE ? true : false);
			
			keyboardSem.release();
		}
	};	

	
	// This method is called from the .cpp file using JNI
	public boolean isKeyboardDisplayed()
	{
		runOnUiThread(KeyboardDisplayedSync);
		
    	try {
			keyboardSem.acquire();
		} catch (InterruptedException e) {} 
					
		return keyboardIsDisplayed;
	}


	// This method is called from the .cpp file using JNI
	public int softKeyboardHeight()
	{
		
		// A fresh latch per call makes each request wait only for its own runnable, unlike the
		// shared keyboardSem.
		CountDownLatch latch = new CountDownLatch(1);
		runOnUiThread(new SynchronizedKeyboardHeight(latch));
		
		try {
			latch.await();
		} catch (InterruptedException e) {}
		
		return keyboardHeight;
	}

	
	private class SynchronizedKeyboardHeight implements Runnable
	{
		private CountDownLatch mLatch;

		public SynchronizedKeyboardHeight(CountDownLatch latch)
		{
			this.mLatch = latch; 
		}
		public void run()
		{
			// Reports the active layout's height, or 0 when no keyboard has been built since the
			// last hide.
			if(mActiveKeyboard == null) 
				ISRTNativeActivity.this.keyboardHeight = 0;
			else
				ISRTNativeActivity.this.keyboardHeight = mActiveKeyboard.getHeight();
			
		    mLatch.countDown();
		}
	}
	
	
	/**
	 * Starts with no permits, so each acquire waits for the release at the end of the runnable its
	 * caller just posted; fairness hands permits to waiting threads in arrival order.
	 */
	private final Semaphore keyboardSem = new Semaphore(0, true);
	
	/**
	 * Shared result of GetKbdRect laid out as top, bottom, left, right; every caller gets this
	 * same array, and the next call rewrites it.
	 */
	int kbdArr[] = new int[4];
	private Runnable GetOnscreenKeyboardRectSync = new Runnable()
	{
		public void run()
		{
			// All four sides read 0 when no keyboard is shown.
			kbdArr[3] = kbdArr[2] = kbdArr[1] = kbdArr[0] = 0;

			// Bounds of the onscreen keyboard
			if (mActiveKeyboard != null) {
				Rect rect = new Rect(0, 0, 0, 0);
				mKeyboardView.getLocalVisibleRect(rect);

				int pos[] = new int[2];
				mKeyboardView.getLocationOnScreen(pos);
				// Top and bottom are moved into screen coordinates by the view's on-screen y,
				// while left and right stay local to the view; a view at screen y 1500 with a
				// visible rect 400 tall gives top 1500 and bottom 1900.
				kbdArr[0] = rect.top + pos[1];
				kbdArr[1] = rect.bottom + pos[1];

				kbdArr[2] = rect.left;
				kbdArr[3] = rect.right;
			}

			keyboardSem.release();
		}
	};
	
	// This method is called from the .cpp file using JNI
	public int[] GetKbdRect(){
		
		runOnUiThread(GetOnscreenKeyboardRectSync);

		try {
			keyboardSem.acquire();
		} catch (InterruptedException e) {
		}
		
		return kbdArr;
	}

	
	public void ShowSplashScreenStatus (final String toasty)
	{
		runOnUiThread(new Runnable() {

	        public void run() {
	                                
	        	if (bread != null)
	        		bread.cancel();
	            // The previous toast is cancelled first so status messages replace each other
	            // instead of queueing.
	            bread = Toast.makeText(ISRTNativeActivity.this, toasty, Toast.LENGTH_SHORT);
	            bread.show();
	        }

	    });
	}

	/**
	 * Reads dialogType, dialogText and dialogCaption, which ShowDialogBox sets just before
	 * posting. Cases fall through on purpose: OK/Cancel adds Cancel and then the informational OK
	 * button, and Yes/No/Cancel adds a neutral Cancel and then Yes and No. Each button only
	 * records its value in dialogResponse, and the dialog closes itself.
	 */
	final Runnable ISDialog = new Runnable() {
		public void run (){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ISRTNativeActivity.this);
			switch (dialogType)
			{
				case kMBox_OkCancel:
				{
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                               dialogResponse = tMessageBoxButton.kButtonCancel;
		                    }
		               });
				}
				case kMBox_Informational: case kMBox_Error:
				{
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                              dialogResponse = tMessageBoxButton.kButtonOk;  
		                   }
		              });
				}
				break;
				case kMBox_YesNoCancel:
				{
					builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                   dialogResponse = tMessageBoxButton.kButtonCancel;
                        }
                   });
				}
				case kMBox_YesNo:
				{
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                              dialogResponse = tMessageBoxButton.kButtonYes;  
	                   }
	              });
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                   dialogResponse = tMessageBoxButton.kButtonNo;
                        }
                   });
				}
				break;
				default:
				{
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                              dialogResponse = tMessageBoxButton.kButtonOk;  
	                   }
	              });
				}			
			}

			// Not cancelable, so neither Back nor an outside tap closes it without a button press,
			// which is what lets pollers wait for dialogResponse to change.
			builder.setMessage(dialogText).setTitle(dialogCaption)
		               .setCancelable(false);
			
			
			AlertDialog alert = builder.create();

			alert.show();
		}
	};
	
	
	private String dialogCaption, dialogText;
	private tMessageBoxType dialogType;
	private tMessageBoxButton dialogResponse;


	/**
	 * Returns at once; the answer arrives later in dialogResponse, reset to kNoResponse here so a
	 * poll cannot see the previous dialog's answer. intDialogType is a tMessageBoxType ordinal, so
	 * 2 gives kMBox_OkCancel; a value outside 0 to 4 throws ArrayIndexOutOfBoundsException before
	 * anything is shown.
	 */
	public void ShowDialogBox(final String caption, final String text, final int intDialogType)
	{
		
    	dialogCaption = caption;
    	dialogText = text;
    	dialogType = tMessageBoxType.values()[intDialogType];
    	
    	dialogResponse = tMessageBoxButton.kNoResponse;
    	
    	runOnUiThread(ISDialog);
	}

	
	/**
	 * Gives -1 until a button is pressed, then that button's value, such as 6 for Yes.
	 */
	public int GetDialogResponseVal(){
		return dialogResponse.getButtonVal();
	}
	
	private tConfigurationBoxType configurationType;
	private String configurationCaption;
	private String configurationText;
	private boolean configurationRememberLastUser;
	private String configurationDefaultDomain;
	private String configurationNSHost;
	private String configurationNSPort;
	private String configurationHttpOption; 
	private boolean configurationProxyUseSystemSettings;
	private boolean configurationProxyUseManualSettings;
	private String configurationProxyHostname;
	private String configurationProxyPort;
	private String configurationProxyUsername;
	private String configurationProxyPassword;
	
	/**
	 * Result of the configuration dialog: null while it is open, an empty array after Cancel, and
	 * an 11-slot array after OK, where slots 0 to 8 hold strings and 9 and 10 stay null.
	 */
	private Object configData[] = null;
	private tConfigurationBoxButton configurationResponse;
	
	// This method is called from the .cpp file using JNI
	public void ShowConfigurationBox(final boolean rememberLastUser,
			  final String defaultDomain,
			  final String nsHost,
			  final String nsPort,
			  final String httpOption,
			  final boolean    proxyUseSystemSettings,
			  final boolean    proxyUseManualSettings,
			  final String proxyHostname,
			  final String proxyPort,
			  final String proxyUsername,
			  final String proxyPassword)
	{
		// Caption and message are fixed literals; the caller's values go into the widgets instead.
		configurationCaption = "caption";
		configurationText = "text";
		
		// These values are committed to by the dialog.
		configurationRememberLastUser = rememberLastUser;
		configurationDefaultDomain = defaultDomain;
		configurationNSHost = nsHost;
		configurationNSPort = nsPort;
		configurationHttpOption = httpOption;
		configurationProxyUseSystemSettings = proxyUseSystemSettings;
		configurationProxyUseManualSettings = proxyUseManualSettings;
		configurationProxyHostname = proxyHostname;
		configurationProxyPort = proxyPort;
		configurationProxyUsername = proxyUsername;
		configurationProxyPassword = proxyPassword;
		// Cleared so that GetConfigDialogData returns null until the new dialog is answered.
		configData = null;
		
		configurationResponse = tConfigurationBoxButton.kNoResponse;
		
		configurationType = tConfigurationBoxType.kConfigBox_OkCancel;
	   	
		runOnUiThread(ConfigurationDialog);
		
	}
	
	/**
	 * Builds the dialog from the configuration layout, shows it, and only then copies the stored
	 * values into its widgets, because the dialog installs its content when shown and findViewById
	 * finds nothing before that.
	 */
	final Runnable ConfigurationDialog = new Runnable() {
		public void run (){
			
			
			// shown in a dialog
			Context ctx = getBaseContext();
			LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
			View configLayout =  layoutInflater.inflate(R.layout.configuration, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ISRTNativeActivity.this);
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    	   // No data.
                    	   configData = new Object[0];

                    	   configurationResponse = tConfigurationBoxButton.kButtonCancel;
                    	   
                    }
               });
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                	   configData = null;
                	   
                	   configData = new Object[11];
                	   String chkBoxRememberLastUser;
                	   
                	   // Widgets are read through configDlg when OK is pressed, so the values are
                	   // whatever is on screen at that moment; booleans are stored as the strings
                	   // true and false.
                	   CheckBox remember = (CheckBox)configDlg.findViewById(R.id.chkBoxRememberLastUser);
                	   if (remember.isChecked())
                	      chkBoxRememberLastUser = "true";
                	   else
                	      chkBoxRememberLastUser = "false";
                	   
                	   
                	   configData[0] = chkBoxRememberLastUser;
                	   
                	   EditText ed = (EditText)configDlg.findViewById(R.id.defaultDomain);
                	   configData[1] = ed.getText().toString();
                	   
                	   ed = (EditText)configDlg.findViewById(R.id.nsHost);
                	   configData[2] = ed.getText().toString();
                	   
                	   ed = (EditText)configDlg.findViewById(R.id.nsPort);
                	   configData[3] = ed.getText().toString();
                	   
                	   // Empty when neither radio button is checked; if both report checked,
                	   // always wins because it is tested last.
                	   String httpOption = "";
                	   RadioButton httpOptionVal = (RadioButton)configDlg.findViewById(R.id.radioButtonNever);
                	   if (httpOptionVal.isChecked())
                		   httpOption = "never";
                	   httpOptionVal = (RadioButton)configDlg.findViewById(R.id.radioButtonAlways);
                	   if (httpOptionVal.isChecked())
                		   httpOption = "always";
                	   
                	   configData[4] = httpOption;

                	   // Slot 5 is always false because the dialog offers no control for system
                	   // proxy settings.
                	   String proxyUseSystemSettings = "false";
                	   configData[5] = proxyUseSystemSettings;

                	   String proxyUseManualSettings = "false";
                	   CheckBox chkBoxManualSettings = (CheckBox)configDlg.findViewById(R.id.chkBoxUseManualSettings);
                	   if (chkBoxManualSettings!= null && chkBoxManualSettings.isChecked())
                		   proxyUseManualSettings = "true";
                	   configData[6] = proxyUseManualSettings;
                	   
                	   ed = (EditText)configDlg.findViewById(R.id.proxyHostname);
                	   configData[7] = ed.getText().toString();
                	   
                	   ed = (EditText)configDlg.findViewById(R.id.proxyPort);
                	   configData[8] = ed.getText().toString();                	   
                	   
                               configurationResponse = tConfigurationBoxButton.kButtonOk;  
                               
                   }
              });
			
			builder.setMessage(configurationText).setTitle(configurationCaption)
		               .setCancelable(false);
			
			
			configDlg = builder.create();
			configDlg.setView(configLayout, 15, 15,15, 15);
			configDlg.show();

			// Force the defaults in.
			
			// Remember last user
			CheckBox checkboxRemember = (CheckBox)configDlg.findViewById(R.id.chkBoxRememberLastUser);
		    checkboxRemember.setChecked(configurationRememberLastUser);

		    EditText ed = (EditText)configDlg.findViewById(R.id.defaultDomain);
		    ed.setText(configurationDefaultDomain);
		    
		    ed = (EditText)configDlg.findViewById(R.id.nsHost);
		    ed.setText(configurationNSHost);

		    ed = (EditText)configDlg.findViewById(R.id.nsPort);
		    ed.setText(configurationNSPort);
		    
		    RadioButton setOption = null;
		    // httpOption must be non-null here; a value other than never or always leaves the
		    // radio buttons as the layout defines them.
		    if (configurationHttpOption.equalsIgnoreCase("never"))
		      setOption = (RadioButton)configDlg.findViewById(R.id.radioButtonNever);
		    else if (configurationHttpOption.equalsIgnoreCase("always"))
		      setOption = (RadioButton)configDlg.findViewById(R.id.radioButtonAlways);
		    
		    if (setOption != null)
		    	setOption.setChecked(true);
		    
		    // The manual-proxy box is ticked only when manual settings are requested and system
		    // settings are not; the variable is reused for this second checkbox.
		    if (!configurationProxyUseSystemSettings && configurationProxyUseManualSettings)
		    {
		    	checkboxRemember = (CheckBox)configDlg.findViewById(R.id.chkBoxUseManualSettings);
		    	checkboxRemember.setChecked(true);
		    }
		    
		    ed = (EditText)configDlg.findViewById(R.id.proxyHostname);
		    ed.setText(configurationProxyHostname);

		    ed = (EditText)configDlg.findViewById(R.id.proxyPort);
		    ed.setText(configurationProxyPort);
			
		}
	};
	

	/**
	 * Polled by native code; see configData for what null, empty and full arrays mean.
	 */
	public Object[] GetConfigDialogData(){
		return configData;
	}
	
 
	final Runnable DoAndroidRestart = new Runnable() {
		   public void run (){

		      doRestart(getApplicationContext());

		   }
	}; 
	/**
	 * Schedules the package's launch intent on the alarm service 1.5 seconds ahead, then ends the
	 * process with System.exit so that the alarm starts a fresh one. FLAG_CANCEL_CURRENT on the
	 * fixed request code replaces any restart still pending from an earlier call. A missing
	 * context, package manager or launch intent, or any exception, is only logged, and the process
	 * keeps running.
	 */
	public static void doRestart(Context context){
		try
		{
		   if (context != null)
		   {
			  PackageManager pm = context.getPackageManager();
			  if (pm != null)
			  {
				 Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
				 if (mStartActivity != null)
				 {
					 mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					 int mPendingIntentId = 223344;
					 
					 PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
					 AlarmManager mgr = (AlarmManager)context.getSystemService(ALARM_SERVICE);
					 mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, mPendingIntent);
					 
					 System.exit(0);
				 }
				 else
					 Log.e("ISRTAct::doRestart", "Was not able to restart application, mStartActivity null");
			  }
			  else
				  Log.e("ISRTAct::doRestart", "Was not able to restart application, PM null");
		   }
		   else
			  Log.e("ISRTAct::doRestart", "Was not able to restart application, Context null");
		}
		catch (Exception ex)
		{
		   Log.e("ISRTAct::doRestart", "Was not able to restart application");
		}
	 } 
	
	// This method is called from the .cpp file using JNI
	public int RestartApp(){
		// The restart is posted, so this returns 1 before it happens and even if it later fails.
		runOnUiThread(DoAndroidRestart);
		
		return 1;
	}

	// This method is called from the .cpp file using JNI
	public void OpenURL(String url){
		
		Uri uDoIt = Uri.parse(url);
		Intent openBrowser = new Intent(Intent.ACTION_VIEW, uDoIt);
		// NEW_TASK opens the viewer in its own task; if no activity handles the URI, startActivity
		// throws and this method does not catch it.
		openBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(openBrowser);
	}
	
	// This method is called from the .cpp file using JNI
	public double GetScreenSizeInInches()
	{
		// Uses the real pixel size, which includes system bars, against the DPI of the app-area
		// metrics.
		DisplayMetrics displayMetrics = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);  

		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(screenSize);

		// Integer pixels divided by a float dpi give a float. For example, a real size of
		// 1200x1920 at xdpi and ydpi 320 gives 3.75 and 6.0, so the diagonal is sqrt(14.06 + 36) ≈ 7.08.
		double yinchesReal = screenSize.y / displayMetrics.ydpi;
		double xinchesReal = screenSize.x / displayMetrics.xdpi;
		return Math.sqrt(Math.pow(xinchesReal, 2.0) + Math.pow(yinchesReal, 2.0));
	}
	
	/**
	 * The caller holds the runnable's monitor from before posting until wait() releases it, so the
	 * UI thread's notifyAll cannot run before the caller is waiting. The same monitor makes text
	 * written on the UI thread visible here. Returns null when the clipboard is empty or its first
	 * item is null.
	 */
	public String GetClipboardText() {
		 RunnableGetClipboardText runGetClip = new RunnableGetClipboardText(this);
		 
		 synchronized (runGetClip) {
			  ISRTNativeActivity.this.runOnUiThread(runGetClip);
			  try {
				  runGetClip.wait();
			  } catch (InterruptedException e) {
				  
			  }
	      }
		 
		 return runGetClip.text;
	}
	
	public void SetClipboardText(String clipText){

		class SetClipboardTextRunnable implements Runnable {
		    String text;
		    SetClipboardTextRunnable(String text) {
		        this.text = text;
		    }
		    public void run() {
		    	ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		    	ClipData.Item msgClip = new ClipData.Item(text);
				// Posts a plain-text clip with no label; this method returns before the clipboard
				// is actually set.
				clipboard.setPrimaryClip(new ClipData(null, new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN },
		                   msgClip));
		    }
		}

		runOnUiThread(new SetClipboardTextRunnable(clipText));
		
	}
	private class RunnableGetClipboardText implements Runnable {
	    private String text;
	    private Context context;
	    RunnableGetClipboardText(Context context) {
	        this.context = context;
	    }
	    public void run() {

	    	ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    	ClipData cd = clipboard.getPrimaryClip();
	    	if (cd != null)
	    	{
	    		// Only the first item is read, and coerceToText also turns URI or intent items
	    		// into text.
	    		ClipData.Item item = cd.getItemAt(0);
	   
	    		if (item != null)
	    			text = item.coerceToText(context).toString();
	    	}
	    	synchronized(this){
	    		this.notifyAll();
	    	}
	    }
	}
	
	// This method is called from the .cpp file using JNI
	public void GetDeviceInfo() {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		Point realDisplaySize = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(realDisplaySize);

		// Screen size uses real display pixels including system bars, while the DPI values come
		// from the app-area metrics.
		mDeviceInfo.scrHeight = realDisplaySize.y;
		mDeviceInfo.scrWidth  = realDisplaySize.x;

		mDeviceInfo.hDPI = displayMetrics.xdpi;
		mDeviceInfo.vDPI = displayMetrics.ydpi;
		mDeviceInfo.cDPI = displayMetrics.densityDpi;

		mDeviceInfo.scrSizeInches = GetScreenSizeInInches();

		mDeviceInfo.brand  = Build.BRAND;
		mDeviceInfo.device = Build.DEVICE;
        mDeviceInfo.board = Build.BOARD;
        mDeviceInfo.hardware = Build.HARDWARE;
        mDeviceInfo.manufacturer = Build.MANUFACTURER;
        mDeviceInfo.model = Build.MODEL;
        mDeviceInfo.product = Build.PRODUCT;
        mDeviceInfo.sdkVersion = Build.VERSION.SDK_INT;
        mDeviceInfo.osVersion = Build.VERSION.RELEASE;
        mDeviceInfo.hasTouch = getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
        mDeviceInfo.hasMouse = (!getWindow().getDecorView().isInTouchMode());
        // Detected through a system feature flag; doHttpGet picks its User-Agent string from this
        // value.
        mDeviceInfo.isARC = this.getApplicationContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management");

        // Send the populated POD to the C++
		getAndroidDeviceInfo(mDeviceInfo);

	}
	
	/**
	 * Plain holder filled in GetDeviceInfo and onConfigurationChanged and handed whole to the
	 * native getters; the single instance mDeviceInfo is reused for the life of the activity.
	 */
	public class DeviceInfo{
		int sdkVersion;
		
		
		float hDPI, vDPI;
		int cDPI, scrHeight, scrWidth;
		double scrSizeInches;
				
		public String brand, device, board, hardware, manufacturer, model, osVersion, product;
		boolean hasTouch;
		boolean hasMouse = false;
		boolean isARC;
	}

	/**
	 * Features missing from older releases get fixed values: pro audio is false before M, and
	 * audio output is true before Lollipop. A reported sample rate or buffer size of 0 falls back
	 * to 44100 Hz and 256 frames. appAudioManager is set in onCreate, so this runs only after it.
	 */
	public void ProbeAudioFeatures()
	{
        PackageManager pManager = this.getApplicationContext().getPackageManager();

        mAudioFeatures.hasLowLatency = pManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        mAudioFeatures.hasProAudio = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? pManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO) : false;
        mAudioFeatures.hasAudioOutput = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? pManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT) : true;

        mAudioFeatures.hasMicrophone = false;
        mAudioFeatures.hasMicrophone = pManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

        mAudioFeatures.sampleRate = Integer.parseInt(appAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        if (0 == mAudioFeatures.sampleRate)
            mAudioFeatures.sampleRate = 44100;

        mAudioFeatures.framesPerBuffer = Integer.parseInt(appAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        if (0 == mAudioFeatures.framesPerBuffer)
            mAudioFeatures.framesPerBuffer = 256;

        getAndroidAudioFeatures(mAudioFeatures);
	}

	/**
	 * Returns 2 when permission is already granted, 3 when a system request has started and its
	 * answer will come through onRequestPermissionsResult, and 4 when the explanation dialog is
	 * declined. When a rationale is needed, it shows an OK/Cancel box and polls dialogResponse
	 * every 2 seconds, so it blocks and must run off the UI thread that shows the dialog.
	 */
	public int getMicrophonePermission() {
		int permissionValue = 0;
		boolean permissionRationaleRequired = false;

		boolean needMicrPermissions = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) ? true:false;

		runtimeLog("info", "checkSelfPermission(Manifest.permission.RECORD_AUDIO) returned: " + (needMicrPermissions ? "true":"false"), "ISRTNativeActivity", "getMicrophonePermission", mPERMISSIONS_CAPTION);
		if (needMicrPermissions) {
			permissionRationaleRequired = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.RECORD_AUDIO);
			runtimeLog("info", "shouldShowRequestPermissionRationale() returned: " + (permissionRationaleRequired ? "true":"false"), "ISRTNativeActivity", "getMicrophonePermission", mPERMISSIONS_CAPTION);

			permissionValue = 3;
			if (permissionRationaleRequired) {
				ShowDialogBox(mPERMISSIONS_CAPTION, mPERMISSIONS_TEXT_MIC, tMessageBoxType.kMBox_OkCancel.ordinal());

				// Wait until user has responded to the MessageBox dialog box
				//
				do {
					// Time is in milliseconds
					try {
						Thread.sleep(2000);
					} catch (Exception ignored) {
					}
				} while(dialogResponse == tMessageBoxButton.kNoResponse);

				runtimeLog("info", String.format("Rationale dialog returned response value (%d)", dialogResponse.getButtonVal()), "ISRTNativeActivity", "getMicrophonePermission", mPERMISSIONS_CAPTION);

				// Only OK leads to the system request; any other answer marks the microphone
				// unavailable.
				if (dialogResponse == tMessageBoxButton.kButtonOk) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
											  mPERMISSIONS_REQUEST_MIC);
				}
				else {
					mAudioFeatures.hasMicrophone = false;
					permissionValue = 4;
				}
			}
			else {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, mPERMISSIONS_REQUEST_MIC);
			}
		}
		else {
			mAudioFeatures.hasMicrophone = true;
			permissionValue = 2;
		}

		return permissionValue;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Defaults to denied (4); only a matching request code with a granted first result gives
		// 2. An empty result array, which occurs when the request is interrupted, counts as
		// denied. Native code is told in every case, including other request codes.
		int permissionResponse = 4;

		if (mPERMISSIONS_REQUEST_MIC == requestCode) {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mAudioFeatures.hasMicrophone = true;
					permissionResponse = 2;
				}
			}
		}
		onMicPermissionResponse(permissionResponse);
	}

	// This method is called from the .cpp file using JNI
	public String[] GetDeviceVersion(){
	        // Two entries in fixed order: the incremental build string, then the codename.
	        List<String> list = new ArrayList<String>();

	        list.add(Build.VERSION.INCREMENTAL);
	        list.add(Build.VERSION.CODENAME);
	        
	        return list.toArray(new String[0]);
	}


	/**
	 * Streams the body in 4096-byte chunks to native writeToHttpOutputBuffer, which identifies its
	 * buffer by mOutputBufferId, and returns an empty string on success. A status other than 200,
	 * an exception, a refused write, or a body longer or shorter than a positive Content-Length
	 * each yield a message ending with the URL path.
	 */
	public String doHttpGet(final String sURL,
							final long mOutputBufferId,
							final boolean mUseProxy,
							final String proxyHostname,
							final int proxyPort,
							final String proxyUsername,
							final String proxyPassword,
							final int connectionTimeoutInMilliseconds,
							final int readTimeoutInMilliseconds)
	{
		String errStr = "";
		String logUrlPath = sURL;

		try
		{
			URL url = new URL(sURL);
			// Only the path goes into error messages; if the URL fails to parse, the full string
			// passed in is used instead.
			logUrlPath = url.getPath();

			HttpURLConnection httpCon = null;

			if (!mUseProxy) {
				// no proxy to worry about
				httpCon = (HttpURLConnection) url.openConnection();
			}
			else {
				Proxy mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHostname, proxyPort));
				// Credentials go through Authenticator.setDefault, which is process-wide, so they
				// stay in effect for later connections; both strings must be non-null, and an
				// empty one skips authentication.
				if (!proxyUsername.isEmpty() && !proxyPassword.isEmpty()) {
					// HTTP basic authentication
					// proxy username/password passed via Authenticator
					Authenticator.setDefault(new Authenticator() {
						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
						}
					});
				}
				httpCon = (HttpURLConnection) url.openConnection(mProxy);
			}

			httpCon.setRequestMethod("GET");
			// Identity encoding keeps the body uncompressed, so the byte count read can be
			// compared with Content-Length.
			httpCon.setRequestProperty("Accept-Encoding", "identity");
			httpCon.setRequestProperty("User-Agent", mDeviceInfo.isARC ? "Istation (ARC)":"Istation (Android)");
			httpCon.setAllowUserInteraction(false);
			httpCon.setConnectTimeout(connectionTimeoutInMilliseconds);
			httpCon.setReadTimeout(readTimeoutInMilliseconds);

			httpCon.connect();

			int responseCode = httpCon.getResponseCode();
			String responseMsg = httpCon.getResponseMessage();

			if (responseCode == HttpURLConnection.HTTP_OK) {

				// getContentLengthLong only exists from API 24 on
				long contentLength;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					contentLength = httpCon.getContentLengthLong();
				}
				else {
					contentLength = httpCon.getContentLength();
				}

				// A length of -1 (unknown) or 0 turns off both length checks.
				boolean haveContentLength = contentLength > 0;

				// Read the data from the server as it comes in and hand
				// each chunk to the native method writeToHttpOutputBuffer.
				InputStream istream = httpCon.getInputStream();

				final int dataBufferSize = 0x1000;
				byte dataBuffer[] = new byte[dataBufferSize];

				long totalBytesRead = 0;
				int bytesRead;

				while (true) {
					bytesRead = istream.read(dataBuffer, 0, dataBufferSize);

					if (bytesRead <= 0) {
						/*
						 Stop on EOF (bytesRead == -1) or
						 when nothing was read (bytesRead == 0)
						 */
						break;
					}

					// With Content-Length 10000, reads of 4096, 4096 and 1808 end at exactly
					// 10000; a further 100-byte chunk would make 10100 and stop with an error
					// before it is written.
					if (haveContentLength) {
						// Do we know how much data we're expecting?
						if ((totalBytesRead + bytesRead) > contentLength) {
							/*
							HttpURLConnection's content length was wrong,
							the server sent too much data

							Prevent ourselves from writing too much data into the output buffer
							*/
							errStr = "Read more bytes than content length indicated by HttpURLConnection for " + logUrlPath;
							break;
						}
					}

					// Passes the count already written so native code can place each chunk; a
					// false return stops the download.
					if (!writeToHttpOutputBuffer(mOutputBufferId, dataBuffer, bytesRead,
												 haveContentLength, contentLength,
												 totalBytesRead)) {
						errStr = "Failed to write to output buffer for " +  logUrlPath;
						break;
					}

					// Successful read
					totalBytesRead += bytesRead;
				}

				// The short-body check runs only after a real end of stream, so an error set
				// inside the loop is not overwritten.
				if (haveContentLength) {
					// Do we know how much data we're expecting, and didn't get all of it?
					if (bytesRead == -1) {
						// Reached EOF

						if (totalBytesRead != contentLength) {
							/*
							HttpURLConnection's content length was wrong,
							the server sent too little data
							*/
							errStr = "Wrote unexpected number of bytes for " + logUrlPath;
						}
					}
				}

				istream.close();
				httpCon.disconnect();
				return errStr;
			}
			else {
				errStr = "GET failed ";

				// A 404 with message Not Found gives "GET failed with HTTP status code 404 (Not
				// Found) for /path"; -1 means no valid status line, which leaves just "GET failed
				// for /path".
				if (responseCode != -1) {
					errStr = "GET failed with HTTP status code " + responseCode + " ";

					if (responseMsg != null) {
						errStr += "(" + responseMsg + ") ";
					}
				}

				errStr += "for " +  logUrlPath;

				httpCon.disconnect();
				return errStr;
			}

		}
		catch (Exception e) {
			// Covers malformed URLs, timeouts and I/O errors alike; a null exception message
			// appears as the word null.
			errStr = "Caught Exception: " + e.getMessage() + " for " + logUrlPath;

			return errStr;
		}
	}

	public int getInitialHeight() {
		return initialHeight;
	}

	/**
	 * The value is what the layout listener passes as the first argument to onResizeHeight.
	 */
	public void setInitialHeight(int height) {
		initialHeight = height;
	}

	public String GetConfigDomain()
	{
		String domain = "";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			RestrictionsManager rManager;

			rManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
			// Reads the DefaultDomain key from the managed app restrictions; an absent key, or a
			// release before Lollipop, gives an empty string.
			domain = rManager.getApplicationRestrictions().getString("DefaultDomain");
		}

		return( domain == null? "":domain );
	}

	public boolean inLockTaskMode()
	{
		boolean inLockTaskModeStatus = false;
		ActivityManager activityManager = ((ActivityManager)
				this.getSystemService(Context.ACTIVITY_SERVICE));

		// On M and later only full lock task mode counts, so screen pinning gives false; between
		// Lollipop and M the older boolean call decides, and before Lollipop the result is always
		// false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
				inLockTaskModeStatus = true;
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (activityManager.isInLockTaskMode())
				inLockTaskModeStatus = true;
		}

		return inLockTaskModeStatus;
	}

	public native void getJniString();
	public native void getAndroidDeviceInfo(DeviceInfo deviceInfo);
	public native void getAndroidInputInfo(DeviceInfo deviceInfo);
	public native void getAndroidAudioFeatures(_AudioFeatures audioFeatures);
	public native void pauseRuntime();
	public native void resumeRuntime();
	public native void onMicPermissionResponse(int permission);
	public native void onResizeHeight(int oldHeight, int newHeight, int width, int height);

	// JNI methods implemented in native code
	public native void doSSO(String inUrl);
	public native void sendTab();
	public native void sendShiftTab();
	/**
	 * Its return value becomes dispatchKeyEvent's result for every key not handled in Java.
	 */
	public native boolean handleJavaKeyEvent(KeyEvent event);
	public native void runtimeLog(String type, String message, String javaFileName, String javaMethod, String logSubject);

	public native boolean writeToHttpOutputBuffer(long mOutputBufferId, byte[] data,
												  int dataLength,
												  boolean haveContentLength,
												  long contentLength,
												  long totalBytesRead);
	
	/**
	 * Filled by ProbeAudioFeatures and updated by the microphone permission paths; the single
	 * instance mAudioFeatures is what getAndroidAudioFeatures receives.
	 */
	public class _AudioFeatures {

		public boolean hasMicrophone;
		public boolean hasLowLatency;
		public boolean hasProAudio;
		public boolean hasAudioOutput;
		public int sampleRate;
		public int framesPerBuffer;
	}

	/**
	 * Both holders are created with the activity and reused, so native calls receive the same
	 * objects each time.
	 */
	private DeviceInfo mDeviceInfo = new DeviceInfo();
	private _AudioFeatures mAudioFeatures = new _AudioFeatures();

}
