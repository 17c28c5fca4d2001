package com.adobe.air;

import android.content.res.Configuration;

/**
 * Stand-in for the AIR runtime's StateChangeCallback, which is on no registry.
 */
public interface StateChangeCallback {
	void onActivityStateChanged(AndroidActivityWrapper.ActivityState newState);
	void onConfigurationChanged(Configuration newConfig);
}
