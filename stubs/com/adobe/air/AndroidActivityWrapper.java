package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AIR runtime's activity wrapper, which is on no registry. It holds the AIR app's
 * activity and hands that activity's results and state changes to the listeners. The host sets
 * the activity and calls onActivityResult and onStateChanged, as the runtime's activity does.
 */
public class AndroidActivityWrapper {

	public enum ActivityState {
		RESUMED,
		PAUSED,
		STOPPED,
		DESTROYED
	}

	private static final AndroidActivityWrapper _wrapper = new AndroidActivityWrapper();

	private Activity _activity;
	private final List<ActivityResultCallback> _resultListeners = new ArrayList<>();
	private final List<StateChangeCallback> _stateListeners = new ArrayList<>();

	public static AndroidActivityWrapper GetAndroidActivityWrapper(){
		return _wrapper;
	}

	public Activity getActivity(){
		return _activity;
	}

	public void setActivity(Activity activity){
		_activity = activity;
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
