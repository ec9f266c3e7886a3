package de.talnolor.android;

import android.content.Intent;

/**
 * Receives the results of activities the app started (TalnolorBaseApp.addActivityResultListener).
 */
public interface ActivityResultListener
{
    /**
     * requestCode is the code the activity was started with.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
