/*
 * Checks the hash key, the Messenger check, link sharing and game requests through an initialised
 * AirHost. Dialog parameters are read from the intent of the started activity. Results such as
 * onSharing or onGameRequestDialog arrive as status events once the host cancels that activity.
 */
package com.zalvolio.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Hash key, Messenger check, link sharing and game requests. The host cancels each started dialog,
 * and no Messenger app is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	/**
	 * Link model JSON in which placeId, pageId and ref are present but empty; dropping one of
	 * these keys stops the share.
	 */
	private static final String LINK = "{\"contentUrl\":\"https://example.com/page\",\"hashtag\":\"#air\","
			+ "\"quote\":\"Have a look\",\"placeId\":\"\",\"pageId\":\"\",\"ref\":\"\"}";

	private AirHost host;

	@Before
	public void startAndInit() throws Exception {
		host = new AirHost().startAndInit();
	}

	/**
	 * The expected value keeps the trailing newline that the returned encoding ends with.
	 */
	@Test
	public void hashKeyIsTheBase64OfTheSigningCertificatesSha1(){
		// the host signs the app with the bytes a1b2c3d4e5f60718
		assertEquals("+q9v4xWXgYwFPpnov7URNMuVJAs=\n", host.call("getHashKey").getAsString());
	}

	@Test
	public void messengerIsInstalledOnlyWhenItsPackageIs(){
		assertFalse(host.call("haveMessengerAppInstalled").getAsBool());

		PackageInfo messenger = new PackageInfo();
		messenger.packageName = "com.facebook.orca";
		// Installing a package under that name is enough for the check to report true.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
		assertTrue(host.call("haveMessengerAppInstalled").getAsBool());
	}

	@Test
	public void aLinkIsSharedByTheDialogOrMessenger() throws Exception {
		// The second argument picks the tool: 0 shares through the dialog, and 1 through
		// Messenger, which fails here because none is installed.
		host.call("shareModel_link", LINK, 0);
		Bundle params = dialogParams();
		assertEquals("https://example.com/page", params.getString("link"));
		assertEquals("#air", params.getString("hashtag"));
		assertEquals("Have a look", params.getString("quote"));
		host.cancelStartedActivity();
		assertEquals("{\"status\":-1,\"msg\":\"onCancel\"}", host.awaitEvent("onSharing"));

		host.call("shareModel_link", LINK, 1);
		assertEquals("{\"status\":-1,\"msg\":\"onError\",\"err\":\"MessageDialog cannot be shown!\"}", host.awaitEvent("onSharing"));
	}

	@Test
	public void aMissingKeyOrAnUnknownToolSharesNothing() throws Exception {
		// With ref replaced by another key the model is incomplete, and with tool 2 nothing is
		// shared: no activity starts and no onSharing event follows.
		host.call("shareModel_link", LINK.replace("\"ref\":\"\"", "\"other\":\"\""), 0);
		assertNull(host.startedIntent());
		host.call("shareModel_link", LINK, 2);
		assertNull(host.startedIntent());
		assertNull(host.nextEvent(1000));
	}

	@Test
	public void aGameRequestSendsOnGameRequestDialog() throws Exception {
		host.call("gameRequest_dialog", gameRequest(0, 0, "", "[\"1001\"]"));
		assertEquals("1001", dialogParams().getString("to"));
		host.cancelStartedActivity();
		assertEquals("{\"status\":-1,\"msg\":\"onCancel\"}", host.awaitEvent("onGameRequestDialog"));
	}

	@Test
	public void actionTypesAndFiltersReachTheDialogAndZeroLeavesThemUnset(){
		String[] actionTypes = { null, "send", "askfor", "turn" };
		String[] filters = { null, "app_users", "app_non_users" };
		// Ids run from 0 to 3 with filters id % 3, so id 3 pairs turn with no filter, and id 0
		// must leave both action_type and filters unset.
		for(int id = 0; id < actionTypes.length; id++){
			// the SDK wants an object id with send and askfor only
			host.call("gameRequest_dialog", gameRequest(id, id % 3, id == 1 || id == 2 ? "obj-1" : "", "[]"));
			assertEquals(actionTypes[id], dialogParams().getString("action_type"));
			assertEquals(filters[id % 3], dialogParams().getString("filters"));
		}
	}

	/**
	 * Builds the game request JSON; actionType and filters are ids, and recipients is a JSON array
	 * written in as given.
	 */
	private static String gameRequest(int actionType, int filters, String objectId, String recipients){
		return "{\"actionType\":" + actionType + ",\"filters\":" + filters + ",\"data\":\"\",\"message\":\"Come and play\","
				+ "\"objectID\":\"" + objectId + "\",\"recipients\":" + recipients + ",\"recipientSuggestions\":[],\"title\":\"\"}";
	}

	/**
	 * Reads the dialog's parameters from the params bundle, which is nested inside the protocol's
	 * method arguments of the last started intent.
	 */
	private Bundle dialogParams(){
		return host.startedIntent().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
	}
}
