package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AIR runtime's activity wrapper, which is on no registry. It holds the AIR app's
 * activity and hands that activity's results and state changes to the listeners. The host creates
 * it and calls onActivityResult and onStateChanged, as the runtime's activity does.
 */
public class AndroidActivityWrapper {

	public enum ActivityState {
		RESUMED,
		PAUSED,
		STOPPED,
		DESTROYED
	}

	private static AndroidActivityWrapper _wrapper;

	private final Activity _activity;
	private final List<ActivityResultCallback> _resultListeners = new ArrayList<>();
	private final List<StateChangeCallback> _stateListeners = new ArrayList<>();

	private AndroidActivityWrapper(Activity activity){
		_activity = activity;
	}

	/**
	 * The host calls this when the app starts, before the extension is loaded.
	 */
	public static void CreateAndroidActivityWrapper(Activity activity){
		_wrapper = new AndroidActivityWrapper(activity);
	}

	public static AndroidActivityWrapper GetAndroidActivityWrapper(){
		return _wrapper;
	}

	public Activity getActivity(){
		return _activity;
	}

	public void addActivityResultListener(ActivityResultCallback listener){
		_resultListeners.add(listener);
	}

	public void addActivityStateChangeListener(StateChangeCallback listener){
		_stateListeners.add(listener);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		for(ActivityResultCallback listener : _resultListeners)
			listener.onActivityResult(requestCode, resultCode, data);
	}

	public void onStateChanged(ActivityState newState){
		for(StateChangeCallback listener : _stateListeners)
			listener.onActivityStateChanged(newState);
	}
}
