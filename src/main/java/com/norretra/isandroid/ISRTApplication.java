package com.norretra.isandroid;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

public class ISRTApplication extends Application
{
    static Context sm_AppContext;

    @Override
    public void onCreate()
    {
        Log.w("native-activity", "onCreate");



        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        // Stored before the label lookup, so the context is kept even when that lookup fails.
        sm_AppContext = getApplicationContext();
        try
        {
            ai = pm.getApplicationInfo( this.getPackageName(), 0);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            ai = null;
        }
        // A failed lookup falls back to the literal "(unknown)" as the toast text.
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        Toast toast = Toast.makeText(this, applicationName, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns null until onCreate has run.
     */
    static Context getAppContext()
    {
        return sm_AppContext;
    }
}
