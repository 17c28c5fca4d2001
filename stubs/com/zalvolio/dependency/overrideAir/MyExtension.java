package com.zalvolio.dependency.overrideAir;

import android.util.Log;

/**
 * Stand-in for the maker's registration and trace dependency, which is on no registry. It refuses
 * every registration and knows no demo extension, so the demo dialog always shows. Traces go to
 * Android's log, tagged with the extension's id.
 */
public class MyExtension {

	public static boolean isAneRegistered(String aneId){
		return false;
	}

	public static boolean hasAnyDemoAne(){
		return false;
	}

	public static void toTrace(String aneId, String tag, String value){
		Log.d(aneId, tag + ": " + value);
	}
}
