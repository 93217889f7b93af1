package com.miroro;

import android.app.Activity;
import android.content.Intent;

/**
 * Activity lifecycle callbacks that the host (the Cordova plug-in) forwards to a scanner.
 */
public interface ActivityEventSubscriber
{
    /**
     * Called from the host activity's resume.
     */
    public void onActivityResume(Activity activity);

    public void onActivityPause(Activity activity);

    public void onActivityDestroy(Activity activity);

    /**
     * Passed on unchanged from the host activity's own onActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
