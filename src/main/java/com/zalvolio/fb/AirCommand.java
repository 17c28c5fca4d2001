/*
 * Bridges calls from an AIR native extension to the Facebook Android SDK: call() reads a command
 * name from its first argument, matches it to the commands enum and runs the matching SDK
 * operation with the remaining arguments. Direct results go back as FREObjects, while the later
 * outcomes of login, sharing, game requests, token refresh, profile lookup and the two trackers
 * are sent as status events whose level is a JSON string built by the convert helpers.
 * FacebookSdk_init has to run first for any command that uses the event logger, the
 * CallbackManager or the trackers, because it creates all of them. Dialog and login results reach
 * their callbacks only through onActivityResult, which forwards them to that CallbackManager.
 * Integer codes for logging behaviours, audiences, login behaviours and token sources are
 * translated in both directions by matching switch helpers.
 */
package com.zalvolio.fb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.zalvolio.Conversions;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below carry state between separate call() invocations; the instance listens for
 * activity results from construction on, and for activity state changes from the first
 * FacebookSdk_init on.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback{

	/**
	 * Replaced at the start of every call(), so each helper uses the activity passed with the most
	 * recent call.
	 */
	private Activity _activity;
	/**
	 * Last token obtained from a login success, a refresh success or
	 * AccessToken_getCurrentAccessToken; it can be null when no user is logged in.
	 */
	private AccessToken _accessToken;
	/**
	 * Login, share and game request callbacks are registered on it, and onActivityResult feeds it
	 * the results that fire them; it is null until the first FacebookSdk_init.
	 */
	private CallbackManager _callbackManager;
	/**
	 * While tracking, reports each change of the current token as an onTokenTracker event;
	 * onActivityStateChanged starts and stops it.
	 */
	private AccessTokenTracker _tokenTracker;
    /**
     * While tracking, reports each change of the current profile as an onProfileTracker event.
     */
    private ProfileTracker _profileTracker;
	/**
	 * Codes for the tool argument of shareModel_link; any other value shares nothing and sends no
	 * event.
	 */
	private static final int SHARE_DIALOG = 0;
	private static final int SHARE_MESSENGER = 1;


	/**
	 * Result listening starts before any init has run, which is why onActivityResult checks the
	 * CallbackManager for null.
	 */
	public AirCommand(){
		_aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		_aaw.addActivityResultListener(this);
	}
	
	private AndroidActivityWrapper _aaw;
	/**
	 * Tracking continues through pause and stop. RESUMED starts each tracker only when it is not
	 * already tracking, so repeated resumes never start it twice, and DESTROYED stops both.
	 */
	@Override
	public void onActivityStateChanged( AndroidActivityWrapper.ActivityState newState ) {

		switch (newState) {
			case RESUMED:
				if(!_tokenTracker.isTracking())
					_tokenTracker.startTracking();

				if(!_profileTracker.isTracking())
					_profileTracker.startTracking();

				break;
			case PAUSED:
				break;
			case STOPPED:
				break;
			case DESTROYED:
				_tokenTracker.stopTracking();
				_profileTracker.stopTracking();
				break;
		}

	}

	/**
	 * Configuration changes need no handling here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {}

	/**
	 * Set to true once the demo dialog is shown and once its OK button is pressed.
	 */
	private boolean isDialogCalled 	= false;
	private boolean isDialogClicked = false;
	/**
	 * Shows a demo notice unless the dependency extension reports a demo build or reports this
	 * extension's id as registered; in both of those cases it returns at once.
	 */
	private void showTestVersionDialog(){
		if(com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() || com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered("com.zalvolio.air.extensions.facebook")){
			// this library has been registered, no demo message needed
			return;
		}

		// Because of setCancelable(false), back presses and outside taps do not close the dialog,
		// so isDialogClicked is set only through the OK button.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

		// set title
		dialogBuilder.setTitle("DEMO ANE!");
		// set dialog message
		dialogBuilder
				.setMessage("The library 'com.zalvolio.air.extensions.facebook' is not registered!")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						dialog.dismiss();

						isDialogClicked = true;
					}
				});

		AlertDialog myAlert = dialogBuilder.create();
		myAlert.show();

		isDialogCalled = true;
	}

	/**
	 * call() matches each constant by its exact name against args[0], so renaming a constant
	 * changes the command string the ActionScript side must send.
	 */
	private enum commands{
		isTestVersion,
		// FacebookSdk
				getHashKey,
				FacebookSdk_init,
				FacebookSdk_addLoggingBehavior,
				FacebookSdk_getLoggingBehaviors,
				FacebookSdk_removeLoggingBehavior,
				FacebookSdk_clearLoggingBehaviors,
				FacebookSdk_isLoggingBehaviorEnabled,
				FacebookSdk_getLimitEventAndDataUsage,
				FacebookSdk_setLimitEventAndDataUsage,
		// AppEventsLogger
				appEvents_logEvent,
				appEvents_logPurchase,
				appEvents_logPushNotificationOpen,
				appEvents_setPushNotificationsRegistrationId,
				appEvents_setUserId,
				appEvents_getUserId,
				appEvents_clearUserID,
				appEvents_setFlushBehavior,
				appEvents_getFlushBehavior,
				appEvents_flush,
				appEvents_updateUserProperties,
		// LoginManager
				LoginManager_login,
				LoginManager_logout,
				LoginManager_getLoginBehavior,
				LoginManager_setLoginBehavior,
				LoginManager_getDefaultAudience,
				LoginManager_setDefaultAudience,
		// AccessToken
				AccessToken_getCurrentAccessToken,
				AccessToken_refreshCurrentAccessTokenAsync,
				AccessToken_setCurrentAccessToken,
				AccessToken_isTokenExpired,
				AccessToken_isCurrentAccessTokenActive,
		// Profile
				Profile_getCurrentProfile,
		// Sharing
				haveMessengerAppInstalled,
				shareModel_link,
		// GameRequestDialog
				gameRequest_dialog
	}

	/**
	 * Runs one command: args[0] holds the command name and args[1] onward hold its parameters,
	 * read case by case. Enum.valueOf throws IllegalArgumentException for a name that matches no
	 * constant. Commands without a direct result return null, including those whose outcome
	 * arrives later as a status event.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		String nativeCommand 	= Conversions.AirToJava_String(args[0]);
		FREObject returningObject = null;
		
		// Set before the switch so every helper below uses the current activity.
		_activity = context.getActivity();

		switch (commands.valueOf(nativeCommand)){

			/**
			 * show demo-ane message
			 */
			case isTestVersion:{
				showTestVersionDialog();
			}break;

			/**
			 *  get the key hash of the app's signature
			 */
			case getHashKey:{

				returningObject = Conversions.JavaToAir_String(getHashKey());

			}break;

			/**
			 *
			 * FacebookSdk
			 *
			 */
			case FacebookSdk_init:
				// Init also creates a new event logger each time, so the logEvent, logPurchase,
				// logPushNotificationOpen and flush cases need at least one init call first.
				FacebookSdk_init(Conversions.AirToJava_String(args[1]));

				// create the logger
				_manualEventLogger = AppEventsLogger.newLogger(_activity);

				break;
			case FacebookSdk_addLoggingBehavior:
				// The first added behaviour turns debug mode on. The remove, clear and get cases
				// turn it off again once the set is null or empty, so the flag stays in step with
				// the set.
				if (!FacebookSdk.isDebugEnabled())
					FacebookSdk.setIsDebugEnabled(true);

				FacebookSdk.addLoggingBehavior(findLoggingBehaviour(Conversions.AirToJava_Integer(args[1])));

				break;
			case FacebookSdk_getLoggingBehaviors:
				// Returns the string form of a JSON array of integer codes in the set's iteration
				// order, such as [0,4] for REQUESTS and APP_EVENTS.
				returningObject = Conversions.JavaToAir_String(FacebookSdk_getLoggingBehaviors().toString());
				break;
			case FacebookSdk_removeLoggingBehavior:{
				FacebookSdk.removeLoggingBehavior(findLoggingBehaviour(Conversions.AirToJava_Integer(args[1])));

				if (FacebookSdk.isDebugEnabled()){
					Set<LoggingBehavior> behaviors = FacebookSdk.getLoggingBehaviors();
					if(behaviors == null) {
						FacebookSdk.setIsDebugEnabled(false);
					}
					else{
						if(behaviors.size() < 1)
							FacebookSdk.setIsDebugEnabled(false);
					}
				}

			}break;
			case FacebookSdk_clearLoggingBehaviors:
				FacebookSdk.clearLoggingBehaviors();
				if (FacebookSdk.isDebugEnabled())
					FacebookSdk.setIsDebugEnabled(false);
				break;
			case FacebookSdk_isLoggingBehaviorEnabled:
				// findLoggingBehaviour maps ids outside 0 to 7 to REQUESTS, so such an id queries
				// REQUESTS.
				returningObject = Conversions.JavaToAir_Boolean(FacebookSdk.isLoggingBehaviorEnabled(findLoggingBehaviour(Conversions.AirToJava_Integer(args[1]))));
				break;

			case FacebookSdk_getLimitEventAndDataUsage:
				returningObject = Conversions.JavaToAir_Boolean(FacebookSdk.getLimitEventAndDataUsage(_activity));
				break;

			case FacebookSdk_setLimitEventAndDataUsage:
				FacebookSdk.setLimitEventAndDataUsage(_activity, Conversions.AirToJava_Boolean(args[1]));
				break;

			/**
			 *
			 * AppEventsLogger
			 *
			 */
			case appEvents_logEvent:
				// args[2] is the value to sum, where a negative number means no value, and args[3]
				// is a JSON object of string parameters; "{}" or an empty string gives a null
				// Bundle and the overload without parameters.
				appEvents_logEvent(
						Conversions.AirToJava_String(args[1]),
						Conversions.AirToJava_Double(args[2]),
						jsonToBundle(Conversions.AirToJava_String(args[3]))
				);
				break;

			case appEvents_logPurchase:
				// BigDecimal.valueOf goes through Double.toString, so 0.99 becomes exactly 0.99
				// rather than its binary expansion. Currency.getInstance throws
				// IllegalArgumentException for a code that is not an ISO 4217 currency.
				appEvents_logPurchase(
						BigDecimal.valueOf(Conversions.AirToJava_Double(args[1])),
						Currency.getInstance(Conversions.AirToJava_String(args[2])),
						jsonToBundle(Conversions.AirToJava_String(args[3]))
				);
				break;

			case appEvents_logPushNotificationOpen:
				// args[2] is the action; an empty string selects the overload without one.
				appEvents_logPushNotificationOpen(
						jsonToBundle(Conversions.AirToJava_String(args[1])),
						Conversions.AirToJava_String(args[2])
				);
				break;

			case appEvents_setPushNotificationsRegistrationId:
				AppEventsLogger.setPushNotificationsRegistrationId(Conversions.AirToJava_String(args[1]));
				break;
			case appEvents_setUserId:
				AppEventsLogger.setUserID(Conversions.AirToJava_String(args[1]));
				break;
			case appEvents_getUserId:
				returningObject = Conversions.JavaToAir_String(appEvents_getUserId());
				break;
			case appEvents_clearUserID:
				AppEventsLogger.clearUserID();
				break;

			case appEvents_setFlushBehavior:
				appEvents_setFlushBehavior(Conversions.AirToJava_Integer(args[1]));
				break;

			case appEvents_getFlushBehavior:
				// Flush behaviour is sent as 1 for EXPLICIT_ONLY and 0 for anything else.
				returningObject = Conversions.JavaToAir_Integer(appEvents_getFlushBehavior());
				break;

			case appEvents_flush:
				// Sends queued events now; the logger used here exists only after
				// FacebookSdk_init.
				_manualEventLogger.flush();
				break;


			case appEvents_updateUserProperties:{
				appEvents_updateUserProperties(jsonToBundle(Conversions.AirToJava_String(args[1])));
			}break;


			/**
			 *
			 * LoginManager
			 *
			 */
			case LoginManager_login:

				// args[2] chooses publish permissions over read permissions. The outcome arrives
				// as an onLogin event once the login activity returns through onActivityResult.
				login(Conversions.AirToJava_Array_Type_String(args[1]), Conversions.AirToJava_Boolean(args[2]));

				break;
			case LoginManager_logout:
				// Logging out clears the current token, which a running token tracker reports as
				// an onTokenTracker event carrying an empty object.
				LoginManager.getInstance().logOut();
				break;
			case LoginManager_getLoginBehavior:
				returningObject = Conversions.JavaToAir_Integer(LoginManager_getLoginBehavior());
				break;
			case LoginManager_setLoginBehavior:
				LoginManager_setLoginBehavior(Conversions.AirToJava_Integer(args[1]));
				break;
			case LoginManager_getDefaultAudience:
				returningObject = Conversions.JavaToAir_Integer(LoginManager_getDefaultAudience());
				break;
			case LoginManager_setDefaultAudience:
				LoginManager_setDefaultAudience(Conversions.AirToJava_Integer(args[1]));
				break;


			/**
			 *
			 * AccessToken
			 *
			 */
			case AccessToken_getCurrentAccessToken:

				returningObject = Conversions.JavaToAir_String(AccessToken_getCurrentAccessToken());

				break;
			case AccessToken_setCurrentAccessToken:
				// An empty or unparsable string becomes a null token, so in that case this clears
				// the current token.
				AccessToken_setCurrentAccessToken(convertStrToAccessToken(Conversions.AirToJava_String(args[1])));
				break;
			case AccessToken_refreshCurrentAccessTokenAsync:
				AccessToken_refreshCurrentAccessTokenAsync();
				break;
			case AccessToken_isTokenExpired:
				// args[1] is token JSON in the form written by convertAccessTokenToJson; empty or
				// unparsable input counts as expired because the converted token is null.
				returningObject = Conversions.JavaToAir_Boolean(AccessToken_isTokenExpired(convertStrToAccessToken(Conversions.AirToJava_String(args[1]))));
				break;
			case AccessToken_isCurrentAccessTokenActive:
				returningObject = Conversions.JavaToAir_Boolean(AccessToken.isCurrentAccessTokenActive());
				break;


			/**
			 *
			 * Profile
			 *
			 */
			case Profile_getCurrentProfile:
				// Nothing is returned directly; the profile is sent as an onProfile event.
				Profile_getCurrentProfile();
				break;


			/**
			 *
			 * Sharing
			 *
			 */


			case haveMessengerAppInstalled:
				returningObject = Conversions.JavaToAir_Boolean(haveMessengerAppInstalled());
				break;

			case shareModel_link:{
				// args[1] is the link model JSON and args[2] is the tool, SHARE_DIALOG (0) or
				// SHARE_MESSENGER (1).
				shareModel_link(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]));
			}break;

			case gameRequest_dialog:{
				// args[1] is the game request JSON; a parse error still yields content built from
				// the keys read before the error.
				gameRequest_dialog(convertJsonToGameRequestContent(Conversions.AirToJava_String(args[1])));
			}break;


		}
		
			
		return returningObject;
	}

	private String appEvents_getUserId(){
		// A missing user id is returned as "", so the AIR side never receives null.
		// It is read once: the SDK may clear it on its own executor between two reads.
		String userId = AppEventsLogger.getUserID();
		return userId == null ? "" : userId;
	}

	/**
	 * Shows the game request dialog and reports its outcome as an onGameRequestDialog event:
	 * status 0 with an optional result object on success, or status -1 with msg set to onCancel or
	 * onError.
	 */
	private void gameRequest_dialog(GameRequestContent gameRequestContent){

		final GameRequestDialog requestDialog = new GameRequestDialog(_activity);

		requestDialog.registerCallback(_callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				// Each outcome first registers null in place of this callback, detaching it after
				// the single result it is meant for.
				requestDialog.registerCallback(_callbackManager, null);
				try {
					JSONObject obj = new JSONObject();
					obj.put("status", 0);

					if(result != null){
						JSONObject results = new JSONObject();

						results.put("requestId", result.getRequestId());

						// requestRecipients is added only for a non-empty list, while requestId is
						// put as is, and JSONObject.put removes a key whose value is null.
						if(result.getRequestRecipients().size() > 0){
							results.put("requestRecipients", new JSONArray(result.getRequestRecipients()));
						}

						obj.put("result", results);
					}

					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onGameRequestDialog", obj.toString());
				} catch (JSONException e) {
					toTrace("AirCommand", "gameRequest_dialog: " + e.getMessage());
				}
			}

			@Override
			public void onCancel() {
				requestDialog.registerCallback(_callbackManager, null);
				try {
					JSONObject obj = new JSONObject();
					obj.put("status", -1);
					obj.put("msg", "onCancel");

					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onGameRequestDialog", obj.toString());
				} catch (JSONException e) {
					toTrace("AirCommand", "gameRequest_dialog: " + e.getMessage());
				}
			}

			@Override
			public void onError(FacebookException error) {
				requestDialog.registerCallback(_callbackManager, null);
				try {
					JSONObject obj = new JSONObject();
					obj.put("status", -1);
					obj.put("msg", "onError");
					obj.put("err", error.getMessage());

					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onGameRequestDialog", obj.toString());
				} catch (JSONException e) {
					toTrace("AirCommand", "gameRequest_dialog: " + e.getMessage());
				}
			}
		});

		requestDialog.show(gameRequestContent);
	}

	/**
	 * True when a package named com.facebook.orca is installed. Otherwise getApplicationInfo
	 * throws NameNotFoundException, which is traced and turned into false.
	 */
	private Boolean haveMessengerAppInstalled(){
		try{
			_activity.getPackageManager().getApplicationInfo("com.facebook.orca", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			toTrace("AirCommand", e.getMessage());
			return false;
		}
	}

	private void Profile_getCurrentProfile(){

		// With no current profile, convertProfileToJson returns an empty object, so the event
		// carries "{}".
		MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onProfile", convertProfileToJson(Profile.getCurrentProfile()).toString());
	}

	/**
	 * Builds a ShareLinkContent from JSON and shows it with the chosen tool. getString throws for
	 * a missing key, so every key must be present even when empty; a model without "quote", for
	 * example, ends in the outer catch, and nothing is shown or reported.
	 */
	private void shareModel_link(String linkModelJson, int tool){

		try {
			JSONObject linkModel = new JSONObject(linkModelJson);

			ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder();

			// ----- MANDATORY -------
			linkBuilder.setContentUrl(Uri.parse(linkModel.getString("contentUrl")));

			// ----- OPTIONAL -------
			String hashtag = linkModel.getString("hashtag");
			// An empty string leaves the optional field unset; the same rule holds for quote,
			// placeId, pageId and ref below.
			if(hashtag.length() > 0){
				linkBuilder.setShareHashtag(new ShareHashtag.Builder().setHashtag(hashtag).build());
			}

			String quote = linkModel.getString("quote");
			if(quote.length() > 0){
				linkBuilder.setQuote(quote);
			}

			String placeId = linkModel.getString("placeId");
			if(placeId.length() > 0){
				linkBuilder.setPlaceId(placeId);
			}

			String pageId = linkModel.getString("pageId");
			if(pageId.length() > 0){
				linkBuilder.setPageId(pageId);
			}

			String ref = linkModel.getString("ref");
			if(ref.length() > 0){
				linkBuilder.setRef(ref);
			}

			final ShareLinkContent content = linkBuilder.build();

			if(tool == SHARE_DIALOG){
				final ShareDialog shareDialog = new ShareDialog(_activity);

				// Outcomes are reported as onSharing events with status 0 or -1, and each path
				// then registers null, so the callback serves a single share.
				shareDialog.registerCallback(_callbackManager, new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						try {
							if (MyExtension.AS3_CONTEXT != null) {
								JSONObject obj = new JSONObject();
								obj.put("status", 0);

								// The post id is only traced; the success event carries just the
								// status.
								if (result != null)
									toTrace("AirCommand", "result.getPostId() " + result.getPostId());

								MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", obj.toString());
							}
						}
						catch (JSONException e) {
							toTrace("MyShare", "onSuccess: " + e.getMessage());
						}

						shareDialog.registerCallback(_callbackManager, null);
					}

					@Override
					public void onCancel() {
						try {
							if (MyExtension.AS3_CONTEXT != null) {
								JSONObject obj = new JSONObject();
								obj.put("status", -1);
								obj.put("msg", "onCancel");

								MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", obj.toString());
							}
						}
						catch (JSONException e) {
							toTrace("MyShare", "onCancel: " + e.getMessage());
						}

						shareDialog.registerCallback(_callbackManager, null);
					}

					@Override
					public void onError(FacebookException error) {
						try {
							if (MyExtension.AS3_CONTEXT != null) {
								JSONObject obj = new JSONObject();
								obj.put("status", -1);
								obj.put("msg", "onError");
								obj.put("err", error.toString());

								MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", obj.toString());
							}
						} catch (JSONException e) {
							toTrace("MyShare", "onError: " + e.getMessage());
						}

						shareDialog.registerCallback(_callbackManager, null);
					}
				});

				// When the dialog cannot show this content, no callback will fire, so the failure
				// is reported here and the callback is detached by hand.
				if(!shareDialog.canShow(content)) {
					try {
						if (MyExtension.AS3_CONTEXT != null) {
							JSONObject obj = new JSONObject();
							obj.put("status", -1);
							obj.put("msg", "onError");
							obj.put("err", "shareDialog cannot be shown!");

							MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", obj.toString());
						}
					} catch (JSONException e) {
						toTrace("MyShare", "!shareDialog.canShow: " + e.getMessage());
					}

					shareDialog.registerCallback(_callbackManager, null);
				}
				else {
					shareDialog.show(content);
				}
			}

			else if(tool == SHARE_MESSENGER){


				// The messenger path registers no callback, so a message dialog that is shown
				// produces no onSharing event; only the cannot-show case is reported.
				if (MessageDialog.canShow(content.getClass())) {
					MessageDialog.show(_activity, content);
				}
				else{
					try {
						if (MyExtension.AS3_CONTEXT != null) {
							JSONObject obj = new JSONObject();
							obj.put("status", -1);
							obj.put("msg", "onError");
							obj.put("err", "MessageDialog cannot be shown!");

							MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", obj.toString());
						}
					} catch (JSONException e) {
						toTrace("MyShare", "!MessageDialog.canShow: " + e.getMessage());
					}
				}
			}

		}
		catch (JSONException e) {
			// JSON errors, a missing key among them, are only traced, and the AIR side receives no
			// event for them.
			toTrace("AirCommand", e.getMessage());
		}

	}


	/**
	 * Copies only the non-null name, id and link fields, and adds a picture URI whenever a profile
	 * is given; a null profile gives an empty object.
	 */
	private JSONObject convertProfileToJson(Profile profile){
		JSONObject obj = new JSONObject();

		if(profile != null) {
			try {

				if(profile.getFirstName() != null)
					obj.put("firstName", profile.getFirstName());

				if(profile.getId() != null)
					obj.put("id", profile.getId());

				if(profile.getLastName() != null)
					obj.put("lastName", profile.getLastName());

				if(profile.getMiddleName() != null)
					obj.put("middleName", profile.getMiddleName());

				if(profile.getName() != null)
					obj.put("name", profile.getName());

				if(profile.getLinkUri() != null)
					obj.put("link", profile.getLinkUri().toString());

				// we want to retrieve a 300px of width and height of the picture
				obj.put("picture", profile.getProfilePictureUri(300, 300).toString());


			} catch (JSONException e) {
				toTrace("AirCommand", e.getMessage());
			}
		}

		return obj;
	}

	/**
	 * Codes 0 to 3 follow the order NONE, ONLY_ME, FRIENDS, EVERYONE, matching
	 * LoginManager_setDefaultAudience, so a value read here can be written back unchanged.
	 */
	private int LoginManager_getDefaultAudience(){
		int id = 0;
		DefaultAudience audience = LoginManager.getInstance().getDefaultAudience();
		switch (audience){
			case NONE:{
				id = 0;
			}break;
			case ONLY_ME:{
				id = 1;
			}break;
			case FRIENDS:{
				id = 2;
			}break;
			case EVERYONE:{
				id = 3;
			}break;
		}

		return id;
	}

	/**
	 * Codes outside 0 to 3 keep the initial NONE; for example, 7 sets NONE.
	 */
	private void LoginManager_setDefaultAudience(int id){
		DefaultAudience audience = DefaultAudience.NONE;
		switch (id){
			case 0:{
				audience = DefaultAudience.NONE;
			}break;
			case 1:{
				audience = DefaultAudience.ONLY_ME;
			}break;
			case 2:{
				audience = DefaultAudience.FRIENDS;
			}break;
			case 3:{
				audience = DefaultAudience.EVERYONE;
			}break;
		}

		LoginManager.getInstance().setDefaultAudience(audience);
	}

	/**
	 * Codes 0 to 5 map to the behaviours below in the same order in which
	 * LoginManager_getLoginBehavior reports them; any other code keeps NATIVE_WITH_FALLBACK.
	 */
	private void LoginManager_setLoginBehavior(Integer i){
		LoginBehavior behavior = LoginBehavior.NATIVE_WITH_FALLBACK;
		switch (i){
			case 0:{
				behavior = LoginBehavior.NATIVE_WITH_FALLBACK;
			}break;
			case 1:{
				behavior = LoginBehavior.NATIVE_ONLY;
			}break;
			case 2:{
				behavior = LoginBehavior.KATANA_ONLY;
			}break;
			case 3:{
				behavior = LoginBehavior.WEB_ONLY;
			}break;
			case 4:{
				behavior = LoginBehavior.WEB_VIEW_ONLY;
			}break;
			case 5:{
				behavior = LoginBehavior.DEVICE_AUTH;
			}break;
		}
		LoginManager.getInstance().setLoginBehavior(behavior);
	}

	/**
	 * A behaviour not listed below keeps id 0, the same code as NATIVE_WITH_FALLBACK.
	 */
	private int LoginManager_getLoginBehavior(){
		LoginBehavior behavior = LoginManager.getInstance().getLoginBehavior();
		int id = 0;

		switch (behavior){
			case NATIVE_WITH_FALLBACK:{
				id = 0;
			}break;
			case NATIVE_ONLY:{
				id = 1;
			}break;
			case KATANA_ONLY:{
				id = 2;
			}break;
			case WEB_ONLY:{
				id = 3;
			}break;
			case WEB_VIEW_ONLY:{
				id = 4;
			}break;
			case DEVICE_AUTH:{
				id = 5;
			}break;
		}

		return id;
	}

	/**
	 * The result is sent as an onTokenRefresh event: status 0 with the new token JSON, or status
	 * -1 with the exception text in msg.
	 */
	private void AccessToken_refreshCurrentAccessTokenAsync(){
		AccessToken.refreshCurrentAccessTokenAsync( new AccessToken.AccessTokenRefreshCallback() {
			@Override
			public void OnTokenRefreshed(AccessToken accessToken) {
				// The refreshed token also becomes the cached _accessToken.
				_accessToken = accessToken;
				try {

					JSONObject obj = new JSONObject();
					obj.put("status", 0);
					obj.put("accessToken", convertAccessTokenToJson(_accessToken));

					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onTokenRefresh", obj.toString());

				} catch (JSONException e) {
					toTrace("AirCommand", "OnTokenRefreshed: " + e.getMessage());
				}
			}

			@Override
			public void OnTokenRefreshFailed(FacebookException exception) {
				try {

					JSONObject obj = new JSONObject();
					obj.put("status", -1);
					obj.put("msg", exception.toString());

					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onTokenRefresh", obj.toString());

				} catch (JSONException e) {
					toTrace("AirCommand", "OnTokenRefreshFailed: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Caches the current token and returns it as a JSON string; with no current token,
	 * convertAccessTokenToJson gives an empty object, so the result is "{}".
	 */
	private String AccessToken_getCurrentAccessToken(){
		_accessToken = AccessToken.getCurrentAccessToken();
		return convertAccessTokenToJson(_accessToken).toString();
	}

	private void AccessToken_setCurrentAccessToken(AccessToken accessToken){
		AccessToken.setCurrentAccessToken(accessToken);
	}

	/**
	 * A null token, as produced from empty or invalid input, counts as expired.
	 */
	private boolean AccessToken_isTokenExpired(AccessToken accessToken){
		if(accessToken == null)
			return true;

		return accessToken.isExpired();
	}

	/**
	 * Registers a login callback on the shared LoginManager, then starts the login with read or
	 * publish permissions. The callback unregisters itself after any outcome, so each login call
	 * registers its own.
	 */
	private void login(ArrayList<String> permissions, Boolean withPublishPermissions){
		LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The token from the result replaces _accessToken before the onLogin event is
				// built; the event also lists the permissions granted and denied in this login.
				_accessToken = loginResult.getAccessToken();
				try {
					if (MyExtension.AS3_CONTEXT != null) {

						JSONObject obj = new JSONObject();
						obj.put("status", 0);
						obj.put("accessToken", convertAccessTokenToJson(_accessToken));
						obj.put("recentlyDenied", convertPermissionSetToJson(loginResult.getRecentlyDeniedPermissions()));
						obj.put("recentlyGranted", convertPermissionSetToJson(loginResult.getRecentlyGrantedPermissions()));

						MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onLogin", obj.toString());
					}
				}
				catch (JSONException e) {
					toTrace("MyLogin", "onSuccess: " + e.getMessage());
				}

				LoginManager.getInstance().unregisterCallback(_callbackManager);
			}

			@Override
			public void onCancel() {
				try {
					if (MyExtension.AS3_CONTEXT != null) {
						JSONObject obj = new JSONObject();
						obj.put("status", -1);
						obj.put("msg", "onCancel");

						MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onLogin", obj.toString());
					}
				}
				catch (JSONException e) {
					toTrace("MyLogin", "onCancel: " + e.getMessage());
				}

				LoginManager.getInstance().unregisterCallback(_callbackManager);
			}

			@Override
			public void onError(FacebookException error) {
				try {
					if (MyExtension.AS3_CONTEXT != null) {
						JSONObject obj = new JSONObject();
						obj.put("status", -1);
						obj.put("msg", "onError");
						obj.put("err", error.toString());

						MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onLogin", obj.toString());
					}
				}
				catch (JSONException e) {
					toTrace("MyLogin", "onError: " + e.getMessage());
				}

				LoginManager.getInstance().unregisterCallback(_callbackManager);
			}
		});


		if(withPublishPermissions){
			LoginManager.getInstance().logInWithPublishPermissions(_activity, permissions);
		}
		else {
			//login with READ permissions
			LoginManager.getInstance().logInWithReadPermissions(_activity, permissions);
		}


	}

	/**
	 * Sends onUpdateUserProperties when the Graph request completes, with status 0, or -1 and the
	 * error message. The event is sent even if filling the object failed, and in that case it can
	 * carry a partial or empty object.
	 */
	private void appEvents_updateUserProperties(Bundle bundle){
		AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				JSONObject obj = new JSONObject();
				try {
					if (response.getError() != null) {
						obj.put("status", -1);
						obj.put("msg", response.getError().getErrorMessage());
					}
					else {
						obj.put("status", 0);
					}
				} catch (JSONException e) {
					toTrace("AirCommand", "appEvents_updateUserProperties: " + e.getMessage());
				}
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onUpdateUserProperties", obj.toString());
			}
		});
	}

	private void appEvents_logPushNotificationOpen(Bundle payload, String action){
		// action must be non-null because its length is read, while payload can be null when the
		// JSON was empty.
		if(action.length() < 1)
			_manualEventLogger.logPushNotificationOpen(payload);
		else
			_manualEventLogger.logPushNotificationOpen(payload, action);
	}

	private int appEvents_getFlushBehavior(){
		AppEventsLogger.FlushBehavior flushBehavior = AppEventsLogger.getFlushBehavior();
		return flushBehavior == AppEventsLogger.FlushBehavior.EXPLICIT_ONLY ? 1 : 0;
	}

	/**
	 * Only code 1 selects EXPLICIT_ONLY; any other code, such as 0 or 2, selects AUTO, matching
	 * appEvents_getFlushBehavior.
	 */
	private void appEvents_setFlushBehavior(Integer i){
		AppEventsLogger.FlushBehavior f = AppEventsLogger.FlushBehavior.AUTO;
		if(i == 1)
			f = AppEventsLogger.FlushBehavior.EXPLICIT_ONLY;
		AppEventsLogger.setFlushBehavior(f);
	}

	private void appEvents_logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {

		// A null Bundle, from empty JSON, selects the overload without parameters.
		if(parameters == null){
			_manualEventLogger.logPurchase(purchaseAmount, currency);
		}

		else{
			_manualEventLogger.logPurchase(purchaseAmount, currency, parameters);
		}
	}

	/**
	 * Used by the event, purchase, push-open and flush commands; created by FacebookSdk_init and
	 * null before it.
	 */
	private AppEventsLogger _manualEventLogger;
	// a negative valueToSum means the event is logged without a value
	private void appEvents_logEvent(String eventName, double valueToSum, Bundle parameters) {

		// Four overloads cover value or no value, with or without parameters; for example, -1 with
		// null parameters logs only the name, while 0 is a real value and is summed.
		if(valueToSum < 0) {
			if(parameters == null){
				_manualEventLogger.logEvent(eventName);
			}

			else{
				_manualEventLogger.logEvent(eventName, parameters);
			}
		}
		else {
			if(parameters == null){
				_manualEventLogger.logEvent(eventName, valueToSum);
			}

			else{
				_manualEventLogger.logEvent(eventName, valueToSum, parameters);
			}
		}
	}

	/**
	 * Maps the SDK's behaviour set to the 0 to 7 codes used by findLoggingBehaviour and skips
	 * behaviours that have no code. A null or empty set returns an empty array and also turns
	 * debug mode off.
	 */
	private JSONArray FacebookSdk_getLoggingBehaviors(){
		JSONArray arr = new JSONArray();

		Set<LoggingBehavior> behaviors = FacebookSdk.getLoggingBehaviors();
		if(behaviors == null){
			if (FacebookSdk.isDebugEnabled())
				FacebookSdk.setIsDebugEnabled(false);
		}

		else{
			if(behaviors.size() < 1){
				if (FacebookSdk.isDebugEnabled())
					FacebookSdk.setIsDebugEnabled(false);
			}
			else {
				for (LoggingBehavior lb : behaviors) {
					if (lb == LoggingBehavior.REQUESTS) {
						arr.put(0);
					} else if (lb == LoggingBehavior.INCLUDE_ACCESS_TOKENS) {
						arr.put(1);
					} else if (lb == LoggingBehavior.INCLUDE_RAW_RESPONSES) {
						arr.put(2);
					} else if (lb == LoggingBehavior.CACHE) {
						arr.put(3);
					} else if (lb == LoggingBehavior.APP_EVENTS) {
						arr.put(4);
					} else if (lb == LoggingBehavior.DEVELOPER_ERRORS) {
						arr.put(5);
					} else if (lb == LoggingBehavior.GRAPH_API_DEBUG_WARNING) {
						arr.put(6);
					} else if (lb == LoggingBehavior.GRAPH_API_DEBUG_INFO) {
						arr.put(7);
					}
				}
			}
		}

		return arr;
	}

	private void FacebookSdk_init(String appId){
		FacebookSdk.setApplicationId(appId);
		// onInit is sent with an empty level when the SDK's initialize callback fires.
		FacebookSdk.sdkInitialize(_activity, new FacebookSdk.InitializeCallback() {
			@Override
			public void onInitialized() {
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInit", "");
			}
		});

		// The callback manager is created once and reused across repeated init calls, so callbacks
		// that are already registered stay valid. State changes are listened for from the first
		// init on, once the trackers below exist.
		if(_callbackManager == null) {
			_callbackManager = CallbackManager.Factory.create();
			_aaw.addActivityStateChangeListener(this);
		}

		// Each init replaces both trackers, and only the newest ones are started and stopped by
		// onActivityStateChanged, so the ones from an earlier init are stopped here.
		if(_tokenTracker != null) {
			_tokenTracker.stopTracking();
			_profileTracker.stopTracking();
		}
		_tokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

				JSONObject obj = new JSONObject();
				// A null current token is sent as "{}", so on logout the AIR side receives an
				// empty object.
				if(currentAccessToken != null){
					obj = convertAccessTokenToJson(currentAccessToken);
				}

				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onTokenTracker", obj.toString());
			}
		};

		_profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

				JSONObject obj = new JSONObject();
				// A null current profile is likewise sent as "{}".
				if(currentProfile != null){
					obj = convertProfileToJson(currentProfile);
				}

				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onProfileTracker", obj.toString());
			}
		};
	}

	/**
	 * Reverse of the codes written by FacebookSdk_getLoggingBehaviors; an id outside 0 to 7, such
	 * as 9, falls back to REQUESTS.
	 */
	private LoggingBehavior findLoggingBehaviour(Integer id){
		LoggingBehavior lb = LoggingBehavior.REQUESTS;
		switch (id){
			case 0:{
				lb = LoggingBehavior.REQUESTS;
				break;
			}
			case 1:{
				lb = LoggingBehavior.INCLUDE_ACCESS_TOKENS;
				break;
			}
			case 2:{
				lb = LoggingBehavior.INCLUDE_RAW_RESPONSES;
				break;
			}
			case 3:{
				lb = LoggingBehavior.CACHE;
				break;
			}
			case 4:{
				lb = LoggingBehavior.APP_EVENTS;
				break;
			}
			case 5:{
				lb = LoggingBehavior.DEVELOPER_ERRORS;
				break;
			}
			case 6:{
				lb = LoggingBehavior.GRAPH_API_DEBUG_WARNING;
				break;
			}
			case 7:{
				lb = LoggingBehavior.GRAPH_API_DEBUG_INFO;
				break;
			}
		}

		return lb;
	}

	/**
	 * Returns the Base64 form of the SHA-1 digest of the app's signing certificate, and
	 * Base64.DEFAULT ends that text with a newline. With several signatures the loop keeps the
	 * last one's hash, and a lookup failure leaves "".
	 */
	private String getHashKey() {
		toTrace("AirCommand", "getHashKey");
		String hashKey = "";
		try {
			PackageInfo info = _activity.getPackageManager().getPackageInfo(
					_activity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}

		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			toTrace("AirCommand", "getHashKey() " + e.getMessage());
		}

		return hashKey;
	}

	/**
	 * Before the first FacebookSdk_init the CallbackManager is null, so results are only traced.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		toTrace("AirCommand", "onActivityResult, requestCode: " + requestCode + " | resultCode: " + resultCode);
		// Call callbackManager.onActivityResult to pass login results to the LoginManager via callbackManager.
		if(_callbackManager != null)
			_callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads keys in a fixed order: actionType, filters, data, message, objectID, recipients,
	 * recipientSuggestions, title. A missing key stops parsing there, and the content is built
	 * from the fields set so far; JSON without objectID, for example, keeps action, filters, data
	 * and message but gets no recipients or title.
	 */
	private GameRequestContent convertJsonToGameRequestContent(String gameRequestJson){
		toTrace("AirCommand", "convertJsonToGameRequestContent");
		toTrace("AirCommand", gameRequestJson);

		GameRequestContent.Builder builder = new GameRequestContent.Builder();

		try {
			JSONObject obj = new JSONObject(gameRequestJson);
			
			// MANDATORY
			int actionType = obj.getInt("actionType");
			// 0 leaves the action type unset, and so does any code above 3.
			if(actionType > 0){
				switch (actionType){
					case 1:{
						//within ANE, GameRequestContent.ActionType.SEND == 1
						//within ANE, GameRequestContent.ActionType.ASKFOR == 2
						//within ANE, GameRequestContent.ActionType.TURN == 3
						builder.setActionType(GameRequestContent.ActionType.SEND);
						break;
					}
					case 2:{
						builder.setActionType(GameRequestContent.ActionType.ASKFOR);
						break;
					}
					case 3:{
						builder.setActionType(GameRequestContent.ActionType.TURN);
						break;
					}
				}
			}
			
			// OPTIONAL
			int filters = obj.getInt("filters");
			// 0 or any code above 2 leaves the filters unset.
			if(filters > 0){
				switch (filters){
					case 1:{
						//within ANE, GameRequestContent.Filters.APP_USERS == 1
						//within ANE, GameRequestContent.Filters.APP_NON_USERS == 2
						builder.setFilters(GameRequestContent.Filters.APP_USERS);
						break;
					}
					case 2:{
						builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
						break;
					}
				}
			}

			// OPTIONAL
			String gameData = obj.getString("data");
			if(gameData.length() > 0) {
				builder.setData(gameData);
			}

			// MANDATORY
			builder.setMessage(obj.getString("message"));

			// OPTIONAL
			String objectID = obj.getString("objectID");
			if(objectID.length() > 0) {
				builder.setObjectId(objectID);
			}

			// Empty arrays leave recipients and suggestions unset.
			JSONArray recipients = obj.getJSONArray("recipients");
			if(recipients.length() > 0){
				List<String> _recipients = new ArrayList<>();
				for (int i = 0; i < recipients.length(); i++) {
					_recipients.add(recipients.getString(i));
				}

				builder.setRecipients(_recipients);
			}

			JSONArray recipientSuggestions = obj.getJSONArray("recipientSuggestions");
			if(recipientSuggestions.length() > 0){
				List<String> _recipientSuggestions = new ArrayList<>();
				for (int i = 0; i < recipientSuggestions.length(); i++) {
					_recipientSuggestions.add(recipientSuggestions.getString(i));
				}

				builder.setSuggestions(_recipientSuggestions);
			}

			// OPTIONAL
			String title = obj.getString("title");
			if(title.length() > 0) {
				builder.setTitle(title);
			}
		}
		catch (JSONException e) {
			toTrace("AirCommand", "JSONException: " + e.getMessage());
		}

		return builder.build();
	}

	/**
	 * Turns a flat JSON object into a Bundle of strings. null, "" and "{}" give null so callers
	 * pick the overloads without parameters, while "{ }" with a space is parsed and gives an empty
	 * Bundle. On a JSON error the Bundle keeps the keys added before it.
	 */
	private Bundle jsonToBundle(String payload){

		Bundle parameters = null;

		if (payload != null && !payload.equals("{}") && !payload.equals("")) {
			parameters = new Bundle();
			try {
				JSONObject obj = new JSONObject(payload);
				Iterator<String> iter = obj.keys();
				while(iter.hasNext()){
					String key = iter.next();
					// Each value is cast to String, so the payload must hold string values only,
					// such as {"level":"3"} rather than {"level":3}.
					parameters.putString(key, (String) obj.get(key));
				}

			} catch (JSONException e) {
				toTrace("AirCommand", "jsonToBundle, JSONException:  " + e.getMessage());
			}

		}

		return parameters;
	}

	/**
	 * Inverse of convertAccessTokenToJson. An empty string gives null. Permission lists and dates
	 * are optional and stay null when absent, while a missing token, appId or userId makes the
	 * method trace and return null. The source key is not read; every token is built with
	 * FACEBOOK_APPLICATION_NATIVE.
	 */
	private AccessToken convertStrToAccessToken(String value){
		AccessToken token = null;

		if(value.length() < 1)
			return token;

		try {
			JSONObject obj = new JSONObject(value);

			Collection<String> permissions = null;
			if(obj.has("grantedPermissions")) {
				permissions = new ArrayList<>();
				JSONArray arr  = obj.getJSONArray("grantedPermissions");
				for(int i = 0; i < arr.length(); i++){
					permissions.add(arr.getString(i));
				}
			}

			Collection<String> declinedPermissions = null;
			if(obj.has("deniedPermissions")) {
				declinedPermissions = new ArrayList<>();
				JSONArray arr  = obj.getJSONArray("deniedPermissions");
				for(int i = 0; i < arr.length(); i++){
					declinedPermissions.add(arr.getString(i));
				}
			}

			Date expiration = null;
			// Times are milliseconds since the epoch, the form convertAccessTokenToJson writes
			// with getTime().
			if(obj.has("expiration"))
				expiration = new Date(obj.getLong("expiration"));

			Date lastRefresh = null;
			if(obj.has("lastRefresh"))
				lastRefresh = new Date(obj.getLong("lastRefresh"));

			token = new AccessToken(
					obj.getString("token"),
					obj.getString("appId"),
					obj.getString("userId"),
					permissions,
					declinedPermissions,
					AccessTokenSource.FACEBOOK_APPLICATION_NATIVE,
					expiration,
					lastRefresh);
		}

		catch (JSONException e) {
			toTrace("AirCommand", e.getMessage());
		}

		return token;
	}

	/**
	 * Serialises a token for the AIR side, with both dates as epoch milliseconds and the source as
	 * a findTokenSource code; a null token gives an empty object. Its keys match those read by
	 * convertStrToAccessToken.
	 */
	public static JSONObject convertAccessTokenToJson(AccessToken accessToken){
		JSONObject obj = new JSONObject();

		if(accessToken != null) {
			try {
				obj.put("deniedPermissions", convertPermissionSetToJson(accessToken.getDeclinedPermissions()));
				obj.put("grantedPermissions", convertPermissionSetToJson(accessToken.getPermissions()));
				obj.put("expiration", accessToken.getExpires().getTime());
				obj.put("lastRefresh", accessToken.getLastRefresh().getTime());
				obj.put("token", accessToken.getToken());
				obj.put("userId", accessToken.getUserId());
				obj.put("appId", accessToken.getApplicationId());
				obj.put("source", findTokenSource(accessToken.getSource()));
			} catch (JSONException e) {
				toTrace("AirCommand", e.getMessage());
			}
		}

		return obj;
	}


	/**
	 * NONE and any source without a case both give 0.
	 */
	private static int findTokenSource(AccessTokenSource accessTokenSource) {
		switch (accessTokenSource) {
			case NONE:{
				return 0;
			}
			case FACEBOOK_APPLICATION_WEB:{
				return 1;
			}
			case FACEBOOK_APPLICATION_NATIVE:{
				return 2;
			}
			case FACEBOOK_APPLICATION_SERVICE:{
				return 3;
			}
			case WEB_VIEW:{
				return 4;
			}
			case CHROME_CUSTOM_TAB:{
				return 5;
			}
			case TEST_USER:{
				return 6;
			}
			case CLIENT_TOKEN:{
				return 7;
			}
			case DEVICE_AUTH:{
				return 8;
			}
			default:
				return 0;
		}
	}

	/**
	 * Copies permission names into a JSON array in the set's iteration order.
	 */
	public static JSONArray convertPermissionSetToJson(Set<String> permissions){
		JSONArray arr = new JSONArray();
		for(String permission: permissions ) {
			arr.put(permission);
		}

		return arr;
	}

	/**
	 * Sends log output through the dependency extension under this extension's id, with the given
	 * tag.
	 */
	public static void toTrace(String tag, String value){
		com.zalvolio.dependency.overrideAir.MyExtension.toTrace("com.zalvolio.air.extensions.facebook", tag, value);
	}
}
