/*
 * Drives the extension's settings and app-event commands through an AirHost, and checks the
 * results three ways: in the SDK's own state, in the values the calls return, and in the app
 * events the SDK logs. Each test gets a fresh host that is initialised and has its logging
 * behaviors cleared. Logged events are read back through lastAppEvent, which parses the newest
 * "Created app event" line. The flush log and the user id are polled instead, because some of the
 * SDK's work runs on its own threads.
 */
package com.zalvolio.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * SDK settings and app events. With logging behavior 4, APP_EVENTS, on, the SDK writes each app
 * event that it creates to the Android log, where these tests read it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

	/**
	 * A push payload whose fb_push_payload value is itself a JSON string; the open event is
	 * expected to carry its campaign, 1234, as fb_push_campaign.
	 */
	private static final String PUSH_PAYLOAD = "{\"fb_push_payload\":\"{\\\"campaign\\\":\\\"1234\\\"}\"}";

	private AirHost host;

	@Before
	public void startAndInit() throws Exception {
		host = new AirHost().startAndInit();
		// Clearing here gives each test an empty behavior set, which the first assertFalse in
		// debugFollowsWhetherAnyLoggingBehaviorIsSet depends on.
		host.call("FacebookSdk_clearLoggingBehaviors");
	}

	@Test
	public void loggingBehaviorsAreAddedListedAndRemoved(){
		host.call("FacebookSdk_addLoggingBehavior", 4);
		host.call("FacebookSdk_addLoggingBehavior", 0);
		assertEquals(EnumSet.of(LoggingBehavior.APP_EVENTS, LoggingBehavior.REQUESTS), FacebookSdk.getLoggingBehaviors());
		assertTrue(host.call("FacebookSdk_isLoggingBehaviorEnabled", 4).getAsBool());

		host.call("FacebookSdk_removeLoggingBehavior", 4);
		assertEquals("[0]", host.call("FacebookSdk_getLoggingBehaviors").getAsString());
		assertFalse(host.call("FacebookSdk_isLoggingBehaviorEnabled", 4).getAsBool());
	}

	@Test
	public void loggingBehaviorIdsMapBothWaysAndAnUnknownIdIsRequests(){
		// The index in this array is the id that the extension takes, so id 4 must turn on
		// APP_EVENTS; 9 lies past the end and is expected to fall back to REQUESTS.
		LoggingBehavior[] behaviors = { LoggingBehavior.REQUESTS, LoggingBehavior.INCLUDE_ACCESS_TOKENS,
				LoggingBehavior.INCLUDE_RAW_RESPONSES, LoggingBehavior.CACHE, LoggingBehavior.APP_EVENTS,
				LoggingBehavior.DEVELOPER_ERRORS, LoggingBehavior.GRAPH_API_DEBUG_WARNING, LoggingBehavior.GRAPH_API_DEBUG_INFO };
		for(int id = 0; id < behaviors.length; id++){
			host.call("FacebookSdk_clearLoggingBehaviors");
			host.call("FacebookSdk_addLoggingBehavior", id);
			// the SDK adds GRAPH_API_DEBUG_WARNING along with GRAPH_API_DEBUG_INFO
			assertTrue(FacebookSdk.getLoggingBehaviors().contains(behaviors[id]));
			// A substring check rather than equality, since the returned list may hold more ids
			// than the one added.
			assertTrue(host.call("FacebookSdk_getLoggingBehaviors").getAsString().contains("" + id));
		}

		host.call("FacebookSdk_clearLoggingBehaviors");
		host.call("FacebookSdk_addLoggingBehavior", 9);
		assertEquals(EnumSet.of(LoggingBehavior.REQUESTS), FacebookSdk.getLoggingBehaviors());
	}

	@Test
	public void debugFollowsWhetherAnyLoggingBehaviorIsSet(){
		assertFalse(FacebookSdk.isDebugEnabled());
		host.call("FacebookSdk_addLoggingBehavior", 3);
		assertTrue(FacebookSdk.isDebugEnabled());
		host.call("FacebookSdk_removeLoggingBehavior", 3);
		assertFalse(FacebookSdk.isDebugEnabled());

		host.call("FacebookSdk_addLoggingBehavior", 3);
		host.call("FacebookSdk_clearLoggingBehaviors");
		assertFalse(FacebookSdk.isDebugEnabled());
	}

	@Test
	public void limitEventAndDataUsageIsSetAndRead(){
		host.call("FacebookSdk_setLimitEventAndDataUsage", true);
		assertTrue(host.call("FacebookSdk_getLimitEventAndDataUsage").getAsBool());
		host.call("FacebookSdk_setLimitEventAndDataUsage", false);
		assertFalse(host.call("FacebookSdk_getLimitEventAndDataUsage").getAsBool());
	}

	@Test
	public void eventsPurchasesAndPushOpensAreLogged() throws Exception {
		host.call("FacebookSdk_addLoggingBehavior", 4);

		// Arguments are the event name, the value to sum and a JSON string of parameters; the
		// parameter level comes back as a field of the logged event.
		host.call("appEvents_logEvent", "level_up", 3, "{\"level\":\"7\"}");
		JSONObject event = lastAppEvent();
		assertEquals("level_up", event.getString("_eventName"));
		assertEquals(3, event.getInt("_valueToSum"));
		assertEquals("7", event.getString("level"));

		host.call("appEvents_logPurchase", 4.99, "USD", "{\"item\":\"sword\"}");
		event = lastAppEvent();
		assertEquals("fb_mobile_purchase", event.getString("_eventName"));
		assertEquals(4.99, event.getDouble("_valueToSum"), 0);
		assertEquals("USD", event.getString("fb_currency"));
		assertEquals("sword", event.getString("item"));

		host.call("appEvents_logPushNotificationOpen", PUSH_PAYLOAD, "open");
		event = lastAppEvent();
		assertEquals("1234", event.getString("fb_push_campaign"));
		assertEquals("open", event.getString("fb_push_action"));
	}

	@Test
	public void aNegativeValueEmptyParametersAndAnEmptyActionAreLeftOut() throws Exception {
		host.call("FacebookSdk_addLoggingBehavior", 4);

		// A value of -1 leaves _valueToSum out while 0 keeps it, and an empty parameter string is
		// accepted as no parameters.
		host.call("appEvents_logEvent", "level_up", -1, "");
		assertFalse(lastAppEvent().has("_valueToSum"));
		host.call("appEvents_logEvent", "level_up", 0, "{}");
		assertEquals(0, lastAppEvent().getInt("_valueToSum"));
		host.call("appEvents_logPurchase", 1, "EUR", "");
		assertEquals("EUR", lastAppEvent().getString("fb_currency"));

		host.call("appEvents_logPushNotificationOpen", PUSH_PAYLOAD, "");
		assertFalse(lastAppEvent().has("fb_push_action"));
	}

	@Test
	public void userIdIsSetReadAndClearedAndAPushTokenIsLogged() throws Exception {
		host.call("FacebookSdk_addLoggingBehavior", 4);
		host.call("appEvents_setPushNotificationsRegistrationId", "push-token-1");
		assertEquals("fb_mobile_obtain_push_token", lastAppEvent().getString("_eventName"));

		// the SDK sets the user id on its own executor
		host.call("appEvents_setUserId", "user-42");
		assertEquals("user-42", awaitUserId("user-42"));
		host.call("appEvents_clearUserID");
		assertEquals("", awaitUserId(""));
	}

	@Test
	public void flushBehaviorOneIsExplicitOnlyAndFlushSendsTheEvents() throws Exception {
		// 7 is not a known id, so the behavior stays AUTO, which the getter reports as 0; id 1
		// selects EXPLICIT_ONLY.
		host.call("appEvents_setFlushBehavior", 7);
		assertEquals(AppEventsLogger.FlushBehavior.AUTO, AppEventsLogger.getFlushBehavior());
		assertEquals(0, host.call("appEvents_getFlushBehavior").getAsInt());

		host.call("appEvents_setFlushBehavior", 1);
		assertEquals(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY, AppEventsLogger.getFlushBehavior());
		assertEquals(1, host.call("appEvents_getFlushBehavior").getAsInt());

		host.call("FacebookSdk_addLoggingBehavior", 4);
		host.call("appEvents_logEvent", "level_up", -1, "");
		host.call("appEvents_flush");
		// The SDK's queue logs the flush, possibly after this call returns, so awaitFlushLog polls
		// for the line that ends with the explicit reason.
		assertTrue(awaitFlushLog("due to EXPLICIT."));
	}

	@Test
	public void updateUserPropertiesSendsTheSdkAnswer() throws Exception {
		host.call("appEvents_setUserId", "user-42");
		host.call("appEvents_updateUserProperties", "{\"city\":\"Lisbon\"}");

		// no Facebook server is here
		JSONObject answer = new JSONObject(host.awaitEvent("onUpdateUserProperties"));
		// The SDK's request fails, and the extension still sends onUpdateUserProperties with
		// status -1.
		assertEquals(-1, answer.getInt("status"));
	}

	/**
	 * Scans the AppEvents log from newest to oldest. For a line such as Created app event '{...}',
	 * the substring drops the 19-character prefix and the closing quote, leaving the JSON object.
	 * With no such line it returns null.
	 */
	private static JSONObject lastAppEvent() throws Exception {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FacebookSDK.AppEvents");
		for(int i = logs.size() - 1; i >= 0; i--){
			String msg = logs.get(i).msg;
			if(msg.startsWith("Created app event '"))
				return new JSONObject(msg.substring(19, msg.length() - 1));
		}

		return null;
	}

	/**
	 * Polls the AppEventQueue log up to 100 times, 50 ms apart (about five seconds), and reports
	 * whether any line ends with the given text.
	 */
	private static boolean awaitFlushLog(String end) throws InterruptedException {
		for(int i = 0; i < 100; i++){
			for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.com.facebook.appevents.AppEventQueue")){
				if(item.msg.endsWith(end))
					return true;
			}
			Thread.sleep(50);
		}

		return false;
	}

	/**
	 * Asks the extension for the user id, then retries every 50 ms up to 100 more times until it
	 * matches; it returns the last value seen, so a mismatch shows up in the caller's
	 * assertEquals.
	 */
	private String awaitUserId(String expected) throws InterruptedException {
		String userId = host.call("appEvents_getUserId").getAsString();
		for(int i = 0; i < 100 && !userId.equals(expected); i++){
			Thread.sleep(50);
			userId = host.call("appEvents_getUserId").getAsString();
		}

		return userId;
	}
}
