/*
 * Exercises the login, access-token, tracker and profile commands through an AirHost that is
 * started and initialised before each test. Tokens go in and out as JSON strings. Results that the
 * SDK delivers later are read as status events such as onLogin or onTokenTracker, awaited by their
 * code.
 */
package com.zalvolio.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.adobe.air.AndroidActivityWrapper.ActivityState;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login, access token, trackers and profile. No Facebook login page or server is here: the host
 * cancels each login, and a refresh gets the SDK's error.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * A token JSON in the shape that the extension reads and returns; its expiration lies ahead,
	 * so it counts as active, and the tests derive other cases by changing only its token text or
	 * its expiration.
	 */
	private static final String TOKEN = "{\"token\":\"EAAB-token\",\"appId\":\"123456789\",\"userId\":\"42\","
			+ "\"grantedPermissions\":[\"email\"],\"deniedPermissions\":[\"user_friends\"],"
			+ "\"expiration\":4102444800000,\"lastRefresh\":1765000000000}";

	private AirHost host;

	@Before
	public void startAndInit() throws Exception {
		host = new AirHost().startAndInit();
	}

	@Test
	public void aCancelledLoginSendsOnLoginAndLogoutClearsTheToken() throws Exception {
		// Arguments are the permission array and whether the publish flow is used; the host then
		// cancels the started activity, and the cancel arrives as onLogin with status -1.
		host.call("LoginManager_login", new org.json.JSONArray("[\"email\"]"), false);
		host.cancelStartedActivity();
		assertEquals("{\"status\":-1,\"msg\":\"onCancel\"}", host.awaitEvent("onLogin"));

		// a publish permission is refused by the read flow only
		try {
			host.call("LoginManager_login", new org.json.JSONArray("[\"publish_actions\"]"), false);
			fail();
		} catch(FacebookException e) {}
		host.call("LoginManager_login", new org.json.JSONArray("[\"publish_actions\"]"), true);
		host.cancelStartedActivity();
		assertEquals("{\"status\":-1,\"msg\":\"onCancel\"}", host.awaitEvent("onLogin"));

		host.call("AccessToken_setCurrentAccessToken", TOKEN);
		host.call("LoginManager_logout");
		// Logout clears the token set just before it, checked directly through the SDK.
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void loginBehaviorAndAudienceIdsMapBothWaysWithFallbacks(){
		LoginBehavior[] behaviors = { LoginBehavior.NATIVE_WITH_FALLBACK, LoginBehavior.NATIVE_ONLY,
				LoginBehavior.KATANA_ONLY, LoginBehavior.WEB_ONLY, LoginBehavior.WEB_VIEW_ONLY, LoginBehavior.DEVICE_AUTH };
		// Each id from 0 to 5 must select the behavior at that index and read back as the same id;
		// 9 is unknown and falls back to NATIVE_WITH_FALLBACK, just as audience 7 below falls back
		// to NONE.
		for(int id = 0; id < behaviors.length; id++){
			host.call("LoginManager_setLoginBehavior", id);
			assertEquals(behaviors[id], LoginManager.getInstance().getLoginBehavior());
			assertEquals(id, host.call("LoginManager_getLoginBehavior").getAsInt());
		}
		host.call("LoginManager_setLoginBehavior", 9);
		assertEquals(LoginBehavior.NATIVE_WITH_FALLBACK, LoginManager.getInstance().getLoginBehavior());

		DefaultAudience[] audiences = { DefaultAudience.NONE, DefaultAudience.ONLY_ME, DefaultAudience.FRIENDS, DefaultAudience.EVERYONE };
		for(int id = 0; id < audiences.length; id++){
			host.call("LoginManager_setDefaultAudience", id);
			assertEquals(audiences[id], LoginManager.getInstance().getDefaultAudience());
			assertEquals(id, host.call("LoginManager_getDefaultAudience").getAsInt());
		}
		host.call("LoginManager_setDefaultAudience", 7);
		assertEquals(DefaultAudience.NONE, LoginManager.getInstance().getDefaultAudience());
	}

	@Test
	public void aTokenJsonRoundTripsAndAMissingOrBadTokenCountsAsExpired() throws Exception {
		host.call("AccessToken_setCurrentAccessToken", TOKEN);
		JSONObject token = new JSONObject(host.call("AccessToken_getCurrentAccessToken").getAsString());
		JSONObject given = new JSONObject(TOKEN);
		// The fields are compared one by one as text, because the returned JSON also carries a
		// source field, which is expected below to be 2.
		for(String key : new String[]{ "token", "appId", "userId", "grantedPermissions", "deniedPermissions", "expiration", "lastRefresh" })
			assertEquals(given.get(key).toString(), token.get(key).toString());
		assertEquals(2, token.getInt("source"));
		assertTrue(host.call("AccessToken_isCurrentAccessTokenActive").getAsBool());
		assertFalse(host.call("AccessToken_isTokenExpired", TOKEN).getAsBool());

		// An expiration of 1000 is long past, and an empty or truncated JSON string cannot be
		// read, so all three count as expired.
		assertTrue(host.call("AccessToken_isTokenExpired", TOKEN.replace("4102444800000", "1000")).getAsBool());
		assertTrue(host.call("AccessToken_isTokenExpired", "").getAsBool());
		assertTrue(host.call("AccessToken_isTokenExpired", "{\"token\":").getAsBool());
	}

	@Test
	public void refreshSendsTheSdkAnswer() throws Exception {
		host.call("AccessToken_setCurrentAccessToken", TOKEN);
		host.call("AccessToken_refreshCurrentAccessTokenAsync");

		// no Facebook server is here
		assertEquals(-1, new JSONObject(host.awaitEvent("onTokenRefresh")).getInt("status"));
	}

	@Test
	public void trackersReportChangesUntilDestroyed() throws Exception {
		// a token that no other test sets, so that setting it is a change
		host.changeState(ActivityState.RESUMED);
		// The token set here is reported through onTokenTracker; setting an empty string clears
		// it, and that is reported as {}.
		host.call("AccessToken_setCurrentAccessToken", TOKEN.replace("EAAB-token", "EAAB-tracked"));
		assertEquals("EAAB-tracked", new JSONObject(host.awaitEvent("onTokenTracker")).getString("token"));
		host.call("AccessToken_setCurrentAccessToken", "");
		assertEquals("{}", host.awaitEvent("onTokenTracker"));
		Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null));
		assertEquals("Ann", new JSONObject(host.awaitEvent("onProfileTracker")).getString("firstName"));

		// After DESTROYED, no event of any kind may come within a second even though the token
		// changes; RESUMED brings the reports back.
		host.changeState(ActivityState.DESTROYED);
		host.call("AccessToken_setCurrentAccessToken", TOKEN);
		assertNull(host.nextEvent(1000));
		host.changeState(ActivityState.RESUMED);
		host.call("AccessToken_setCurrentAccessToken", "");
		assertEquals("{}", host.awaitEvent("onTokenTracker"));
	}

	@Test
	public void getCurrentProfileSendsOnProfile() throws Exception {
		// With no current profile, onProfile carries an empty object.
		Profile.setCurrentProfile(null);
		host.call("Profile_getCurrentProfile");
		assertEquals("{}", host.awaitEvent("onProfile"));

		Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", Uri.parse("https://example.com/ann")));
		host.call("Profile_getCurrentProfile");
		JSONObject profile = new JSONObject(host.awaitEvent("onProfile"));
		assertEquals("Ann Lee", profile.getString("name"));
		assertEquals("https://example.com/ann", profile.getString("link"));
		// A null middle name is left out of the JSON rather than sent as null, and the picture URL
		// is built from the profile id, 42.
		assertFalse(profile.has("middleName"));
		assertTrue(profile.getString("picture").contains("42/picture"));
	}
}
