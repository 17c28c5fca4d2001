/*
 * Checks two commands that work right after the host starts: init, and the test-version check.
 */
package com.zalvolio.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void initSendsOnInit() throws Exception {
		AirHost host = new AirHost().start();
		host.call("FacebookSdk_init", "123456789");

		// onInit comes with an empty level, and the SDK keeps the given app id.
		assertEquals("", host.awaitEvent("onInit"));
		assertEquals("123456789", FacebookSdk.getApplicationId());
	}

	@Test
	public void isTestVersionShowsTheDemoDialogWhileNotRegistered(){
		// Only start runs here, with no init, and the command must still show the demo dialog.
		new AirHost().start().call("isTestVersion");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("DEMO ANE!", shadowOf(dialog).getTitle());
	}
}
