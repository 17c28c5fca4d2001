package com.zalvolio.fb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The AIR host example. Under Robolectric, it does what the AIR runtime and the AIR app do: it sets
 * up the app as an AIR app's manifest would, loads MyExtension as the runtime does, and runs the
 * commands of the file that -Dcommands names. Each line is a command and its arguments, each a JSON
 * value. Two lines are the host's own: "@cancel" hands back the result of the activity that a
 * command started, as a user cancelling it would, and "@state" with RESUMED, PAUSED, STOPPED or
 * DESTROYED changes the activity's state. It prints each return value, started activity, shown
 * dialog and status event.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {

	private final LinkedBlockingQueue<String[]> _events = new LinkedBlockingQueue<>();
	private Activity _activity;
	private FREContext _context;
	private FREFunction _function;
	private ShadowActivity.IntentForResult _started;
	private AlertDialog _dialog;

	@Test
	public void runCommands() throws Exception {
		start();
		// Throws NullPointerException when -Dcommands is not set.
		for(String line : Files.readAllLines(Paths.get(System.getProperty("commands")))){
			line = line.trim();
			if(line.isEmpty())
				continue;

			System.out.println("> " + line);
			// Splits at the first run of whitespace, so the command is the first word and the rest
			// is its arguments.
			String[] parts = line.split("\\s+", 2);
			List<Object> args = new ArrayList<>();
			// Arguments are JSON values separated by whitespace. A line that holds only a command
			// gets no arguments.
			JSONTokener tokener = new JSONTokener(parts.length > 1 ? parts[1] : "");
			while(tokener.more())
				args.add(tokener.nextValue());

			if(parts[0].equals("@cancel"))
				cancelStartedActivity();
			else if(parts[0].equals("@state"))
				changeState(AndroidActivityWrapper.ActivityState.valueOf((String) args.get(0)));
			else
				call(parts[0], args.toArray());

			while(nextEvent(500) != null);
		}
	}

	/**
	 * Sets up the app and its activity, then loads the extension and creates its context.
	 */
	public AirHost start(){
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		PackageInfo info = packageManager.getInternalMutablePackageInfo(app.getPackageName());
		// The manifest meta-data starts as an empty Bundle rather than null.
		info.applicationInfo.metaData = new Bundle();
		// an installed APK carries its signing certificate
		info.signatures = new Signature[]{ new Signature("a1b2c3d4e5f60718") };
		// Registers FacebookActivity so that starting it resolves, as the app's manifest entry
		// would allow.
		packageManager.addActivityIfNotPresent(new ComponentName(app, FacebookActivity.class));
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// no advertising id service is here, and the SDK must not wait for one
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");

		// The wrapper must exist before the extension loads, because FREContext.getActivity reads
		// the activity from it.
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidActivityWrapper.CreateAndroidActivityWrapper(_activity);

		FREExtension extension = new MyExtension();
		extension.initialize();
		_context = extension.createContext("");
		// The listener is set before any call; the context drops events that come while no
		// listener is set.
		_context.setStatusEventListener((code, level) -> _events.add(new String[]{ code, level }));
		_function = _context.getFunctions().get("nativeCommand");
		return this;
	}

	/**
	 * Starts, then runs FacebookSdk_init and waits for its "onInit", as the later commands need.
	 */
	public AirHost startAndInit() throws InterruptedException {
		start();
		call("FacebookSdk_init", "123456789");
		awaitEvent("onInit");
		return this;
	}

	/**
	 * Calls the extension's function as the AIR app does. Arguments are Strings, numbers, Booleans
	 * or JSONArrays of Strings.
	 */
	public FREObject call(String command, Object... args){
		// Slot 0 is the command name and the arguments follow it. For example, call("x", 1) sends
		// ["x", 1].
		FREObject[] airArgs = new FREObject[args.length + 1];
		airArgs[0] = FREObject.newObject(command);
		for(int i = 0; i < args.length; i++)
			airArgs[i + 1] = toAir(args[i]);

		FREObject returned = _function.call(_context, airArgs);
		if(returned != null)
			System.out.println("return " + returned);

		// Replaced after every call, and null when the call started nothing, so @cancel only acts
		// on the activity the last call started.
		_started = shadowOf(_activity).getNextStartedActivityForResult();
		if(_started != null)
			System.out.println("activity " + _started.requestCode + " " + _started.intent);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog stays the same across calls, so comparing it with the last one printed
		// prints each dialog once.
		if(dialog != null && dialog != _dialog){
			_dialog = dialog;
			System.out.println("dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}

		return returned;
	}

	/**
	 * Integer is tested before Number, so whole JSON numbers stay ints. Long and Double become
	 * doubles, and JSONArray items, nested ones included, convert one by one.
	 */
	private static FREObject toAir(Object value){
		if(value instanceof JSONArray){
			JSONArray array = (JSONArray) value;
			FREObject[] items = new FREObject[array.length()];
			for(int i = 0; i < items.length; i++)
				items[i] = toAir(array.opt(i));
			return new FREArray(items);
		}
		if(value instanceof String)
			return FREObject.newObject((String) value);
		if(value instanceof Boolean)
			return FREObject.newObject((Boolean) value);
		if(value instanceof Integer)
			return FREObject.newObject((Integer) value);
		// Any other type throws ClassCastException.
		return FREObject.newObject(((Number) value).doubleValue());
	}

	/**
	 * The intent of the activity that the last call started, or null.
	 */
	public Intent startedIntent(){
		return _started == null ? null : _started.intent;
	}

	/**
	 * Hands back the result of the activity that the last call started, as a user cancelling it would:
	 * FacebookActivity answers a cancelled dialog call with the protocol's cancel error, and a cancelled
	 * login with no data.
	 */
	public void cancelStartedActivity(){
		// A call id marks a dialog call, which gets the cancel error intent. Without one, as for a
		// login, the result carries no data. Throws NullPointerException when the last call
		// started no activity.
		Intent data = NativeProtocol.getCallIdFromIntent(_started.intent) == null ? null
				: NativeProtocol.createProtocolResultIntent(_started.intent, null, new FacebookOperationCanceledException());
		AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult(_started.requestCode, Activity.RESULT_CANCELED, data);
	}

	public void changeState(AndroidActivityWrapper.ActivityState state){
		AndroidActivityWrapper.GetAndroidActivityWrapper().onStateChanged(state);
	}

	/**
	 * Runs the main looper until a status event arrives, and prints it. Returns its code and level,
	 * or null when none has come within timeoutMillis.
	 */
	public String[] nextEvent(long timeoutMillis) throws InterruptedException {
		long until = System.currentTimeMillis() + timeoutMillis;
		while(System.currentTimeMillis() < until){
			// Runs the tasks posted to the main looper, where the SDK delivers its callbacks. The
			// 10 ms poll then lets events from other threads arrive.
			shadowOf(Looper.getMainLooper()).idle();
			String[] event = _events.poll(10, TimeUnit.MILLISECONDS);
			if(event != null){
				System.out.println("event " + event[0] + " " + event[1]);
				return event;
			}
		}

		return null;
	}

	/**
	 * Waits up to ten seconds for the event with this code, and returns its level, or null.
	 */
	public String awaitEvent(String code) throws InterruptedException {
		String[] event;
		// Events with other codes are printed and skipped. Each wait starts a new ten seconds, so
		// the total can run longer while other events keep arriving.
		while((event = nextEvent(10000)) != null){
			if(event[0].equals(code))
				return event[1];
		}

		return null;
	}
}
