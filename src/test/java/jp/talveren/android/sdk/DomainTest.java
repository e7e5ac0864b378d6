/*
 * Checks the platform's fixed URLs and which hosts the main browser keeps.
 */
package jp.talveren.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PlatformTestRunner.class)
public class DomainTest {

	@Test
	public void urlHelpersBuildPlatformUrlsAndTellMainBrowserHosts() {
		// These values hold while isProduction is true, as checked below.
		assertEquals("http://t.talveren.jp/", Domain.getSnsUrl());
		assertEquals("https://t.talveren.jp/", Domain.getSnsSecureEndpoint());
		assertEquals("http://tgames.talveren.jp/#tab=portal_top&from=appmenu", Domain.getPortalAppPageUrl());
		assertEquals("http://tgames.talveren.jp/?mode=component&act=mood_write", Domain.getMoodWriteDialogContentUrl());
		assertEquals("http://tgames.talveren.jp/?mode=component&act=mood_write&next=ranking", Domain.getMoodRankingPostContentPreviousUrl());
		assertEquals("https://open.talveren.jp/oauth/request_token", Domain.getOauthRequestTokenEndpoint());
		assertEquals("https://open.talveren.jp/oauth/authorize", Domain.getOauthAuthorizeEndpoint());
		assertEquals("https://open.talveren.jp/oauth/access_token", Domain.getOauthAccessTokenEndpoint());
		assertEquals("https://os.talveren.jp/api/rest", Domain.getSecureApiEndpoint());
		assertTrue(Domain.isProduction());

		assertTrue(Domain.isMainBrowserUrl("http://t.talveren.jp/?action=home"));
		// Host matching ignores case and the path.
		assertTrue(Domain.isMainBrowserUrl("https://TGAMES.talveren.jp/"));
		assertTrue(Domain.isMainBrowserUrl("http://tavatar.talveren.jp/img/1.png"));
		// This is a platform host, but not one of the main browser's hosts.
		assertFalse(Domain.isMainBrowserUrl("http://open.talveren.jp/oauth/authorize"));
		assertFalse(Domain.isMainBrowserUrl("http://example.com/"));
		// A string with no host, and null, give false rather than an exception.
		assertFalse(Domain.isMainBrowserUrl("no host"));
		assertFalse(Domain.isMainBrowserUrl(null));
	}
}
