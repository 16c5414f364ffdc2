/*
 * Passes itself to MopubIntegrationUtils on create, start, resume and pause; stop and destroy are
 * not forwarded and reach only the framework.
 */
package com.norreVel.AntiTerrorAssault3D;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: hands its lifecycle to MopubIntegrationUtils.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MopubIntegrationUtils.onCreate(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        MopubIntegrationUtils.onStart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MopubIntegrationUtils.onResume(this);
    }

    @Override
    protected void onPause()
    {
        // The utility runs before super.onPause, while the activity still counts as resumed; the
        // other callbacks call super first.
        MopubIntegrationUtils.onPause(this);
        super.onPause();
    }
}
