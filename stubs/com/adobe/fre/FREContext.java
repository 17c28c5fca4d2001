package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the AIR runtime's FREContext, which is on no registry. The host sets the listener
 * that delivers status events to the AIR app.
 */
public abstract class FREContext {

	private BiConsumer<String, String> _statusEventListener;

	public abstract Map<String, FREFunction> getFunctions();

	public Activity getActivity(){
		return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
	}

	/**
	 * May be called from any thread. With no listener set, the event is dropped.
	 */
	public void dispatchStatusEventAsync(String code, String level){
		// Delivers at once; AIR queues the event instead.
		if(_statusEventListener != null)
			_statusEventListener.accept(code, level);
	}

	public void setStatusEventListener(BiConsumer<String, String> listener){
		_statusEventListener = listener;
	}
}
