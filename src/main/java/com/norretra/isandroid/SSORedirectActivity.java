/*
 * Runs once at process start: logs a warning, stores the application context in a static field
 * that getAppContext hands out, then looks up the app's label and shows it in a short toast.
 */
package com.norretra.isandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SSORedirectActivity extends Activity {
    public static final String SSO_LOGIN = "com.norretra.isandroid.DO_SSO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent i = getIntent();
        // Null when the intent carries no data URI; it is forwarded unchanged.
        String databody = i.getDataString();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssoredirect);

        Intent nn = new Intent(this, ISRTNativeActivity.class);

        // CLEAR_TASK with NEW_TASK empties the target task first, so the native activity starts
        // anew.
        nn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        nn.putExtra(SSO_LOGIN, databody );
        startActivity(nn);
        finish();
    }
}
