/*
 * Checks the validation in init, and that a token the platform refuses is dropped from storage.
 */
package jp.talveren.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import platformserver.PlatformServer;

@RunWith(PlatformTestRunner.class)
public class GreeTest {

	@Test
	public void initRejectsBadAppIdOrFullName() {
		Context aContext = RuntimeEnvironment.getApplication();
		// A letter in the app id, a null id and a blank full name each give -1.
		assertEquals(-1, Gree.getInstance().init("10a01", "Falling Pairs", aContext));
		assertEquals(-1, Gree.getInstance().init(null, "Falling Pairs", aContext));
		assertEquals(-1, Gree.getInstance().init("10001", " ", aContext));
	}

	@Test
	public void tokenRefusedByPlatformIsClearedForNextStart() {
		PlatformServer.start();
		Context aContext = RuntimeEnvironment.getApplication();
		// A saved token pair that the server does not accept.
		aContext.getSharedPreferences("Gree", Context.MODE_PRIVATE).edit().putString("token", "revoked").putString("tokenSecret", "x").commit();
		Gree aGree = Gree.getInstance();
		assertEquals(0, aGree.init("10001", "Falling Pairs", aContext));
		assertTrue(aGree.hasToken());
		// hasToken only reflects the saved pair; the server's refusal shows up here as -1.
		assertEquals(-1, aGree.updateUserInfo(aContext));
		assertFalse(aGree.hasAuthenticated());

		aGree.init("10001", "Falling Pairs", aContext);
		// The refused pair was cleared, so the next init finds none.
		assertFalse(aGree.hasToken());
	}
}
