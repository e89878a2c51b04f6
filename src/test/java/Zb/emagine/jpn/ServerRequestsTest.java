/*
 * Tests drive ZombieStreet's static entry points the way the native game calls them, then check
 * the URLs the server receives, the web view that opens and the callbacks recorded in
 * ShadowZombieStreet.received. Each test starts a MockWebServer and a fresh Game in setUp. The
 * download helper queues one answer, fires onDownloadHtml with a request type, idles the game and
 * reads the path the server got. Some tests rely on state kept between calls, such as the NPC
 * count from an invite answer or the UNIQ from a gold answer.
 */
package Zb.emagine.jpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nativegame.ShadowZombieStreet;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The native game calls ZombieStreet with the URL of the game's server (here a stand-in on loopback).
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
	/**
	 * One N entry and two G entries; the invite test expects the counts 2 and 1 and an m_npc of
	 * "1" from this body.
	 */
	private static final String INVITE = "{\"ERROR_CODE\":\"0\",\"MSG\":\"ok\",\"AKEY\":\"k\","
			+ "\"DATA\":[{\"N\":\"a\"},{\"G\":\"b\"},{\"G\":\"c\"}]}";
	private final MockWebServer server = new MockWebServer();
	private ZombieStreet game;

	@Before
	public void setUp() throws Exception {
		server.start();
		game = Game.start().get();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/**
	 * Returns the SHA-1 of the message's default-charset bytes as lowercase hex, 40 characters for
	 * 20 bytes; %02x keeps leading zeros, so byte 0x0a becomes "0a".
	 */
	private static String akey(String message) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(message.getBytes())) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Key input is the device id, the fixed "YOUR_SHA_KEY" text, the request name and the extra,
	 * joined with no separators.
	 */
	private static String akey(String name, String extra) throws Exception {
		return akey(Game.DEVICE_ID + "YOUR_SHA_KEY" + name + extra);
	}

	// What the server answers, then the native game's call; gives the path that the server got.
	private String download(String answer, int type) throws Exception {
		server.enqueue(new MockResponse().setBody(answer));
		// The type argument picks the request: 0 and 1 are tested as invite calls, 2 as item
		// confirm, 3 as get gold, 4 as gold confirm.
		ZombieStreet.onDownloadHtml(server.url("/s").toString(), type);
		// Idling lets the answer's callbacks reach received before the test reads it.
		Game.idle();
		// takeRequest with no timeout blocks until a request has arrived.
		return server.takeRequest().getPath();
	}

	private static List<List<Object>> received() {
		return ShadowZombieStreet.received;
	}

	@Test
	public void webPageOpensWithDeviceIdAndKey() throws Exception {
		Game.call("onOpenWebView", "http://game.test/page", 1);
		// The main looper must run before the started activity and strUrl can be checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("http://game.test/page?DID=" + Game.DEVICE_ID + "&AKEY=" + akey("frinfo", ""),
				ZombieStreet.strUrl);
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, ZombieStreet.m_webviewType);
	}

	@Test
	public void inviteFriendsCountsEntries() throws Exception {
		String path = download(INVITE, 0);

		assertEquals("/s?DID=" + Game.DEVICE_ID + "&AKEY=" + akey("chkg", ""), path);
		assertEquals(Arrays.asList("OnInviteFriend", "0", "ok",
				"[{\"N\":\"a\"},{\"G\":\"b\"},{\"G\":\"c\"}]", 2, 1), received().get(0));
		// m_npc keeps the count as text; confirmItemSendsAmountOfLastInvite later sends it as
		// NPC=1.
		assertEquals("1", game.m_npc);

		// A null DATA is passed on as the text "null" with both counts 0.
		download("{\"ERROR_CODE\":\"3\",\"MSG\":\"none\",\"AKEY\":\"k\",\"DATA\":null}", 0);
		assertEquals(Arrays.asList("OnInviteFriend", "3", "none", "null", 0, 0), received().get(1));
	}

	@Test
	public void downloadGoesOutWhileTheUiThreadIsIdle() throws Exception {
		server.enqueue(new MockResponse().setBody(INVITE));
		ZombieStreet.onDownloadHtml(server.url("/s").toString(), 0);

		// The request reaches the server before the main looper is idled, within a 10-second wait.
		assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
		Game.idle();
	}

	@Test
	public void inviteIdIsKeptAndSent() throws Exception {
		String path = download("{\"ERROR_CODE\":\"0\",\"ID\":\"ZX81\"}", 1);

		assertEquals("/s?DID=" + Game.DEVICE_ID + "&AKEY=" + akey("getid", ""), path);
		assertEquals("ZX81", ZombieStreet.m_strID);
		assertEquals(Arrays.asList("OnGetInviteID", "0", "ZX81"), received().get(0));
	}

	@Test
	public void confirmItemSendsAmountOfLastInvite() throws Exception {
		download(INVITE, 0);
		String expected = "/s?DID=" + Game.DEVICE_ID + "&ERROR_CODE=0&GAMT=80000&NPC=1&AKEY=" + akey("endg", "");

		// The second confirm sends the same path, so the values stored from the invite are not
		// used up.
		assertEquals(expected, download("", 2));
		assertEquals(expected, download("", 2));
	}

	@Test
	public void getGoldAddsGoldOnlyOnStatusZero() throws Exception {
		String path = download("{\"STATUS\":\"0\",\"UNIQ\":\"u7\",\"GAMT\":\"500\"}", 3);

		assertEquals("/s?DID=" + Game.DEVICE_ID + "&AKEY=" + akey("gmoney", ""), path);
		assertEquals(Arrays.asList(Arrays.asList("OnAddGold", 500, 1)), received());
		assertEquals("u7", game.m_strUNIQ);

		// STATUS 1 adds no callback, so received still holds one entry.
		download("{\"STATUS\":\"1\",\"UNIQ\":\"u8\",\"GAMT\":\"900\"}", 3);
		assertEquals(1, received().size());
	}

	@Test
	public void confirmGoldSendsUniqOfGetGold() throws Exception {
		download("{\"STATUS\":\"0\",\"UNIQ\":\"u7\",\"GAMT\":\"500\"}", 3);

		// The UNIQ from the gold answer, u7, is both the key's extra and the uniq parameter.
		assertEquals("/s?DID=" + Game.DEVICE_ID + "&AKEY=" + akey("gmoney", "u7") + "&uniq=u7", download("", 4));
	}

	@Test
	public void rankingSendsKillScoreAndKey() throws Exception {
		server.enqueue(new MockResponse());
		ZombieStreet.onOpenRanking(server.url("/r").toString(), 12, 3400);
		Game.idle();

		// Kill and score are joined as text for the key: "12" + "3400" gives "123400".
		assertEquals("/r?lyt=outer&mname=ranking&spage=input&DID=" + Game.DEVICE_ID + "&AKEY="
				+ akey("ranking", "123400") + "&kill=12&score=3400", server.takeRequest().getPath());
	}

	@Test
	public void failedRequestsGiveTheGameNothingAndTheAppGoesOn() throws Exception {
		// HTML bodies give no callback for types 0, 1 and 3.
		download("<html>busy</html>", 0);
		download("<html>busy</html>", 1);
		download("<html>busy</html>", 3);
		assertTrue(received().isEmpty());

		String url = server.url("/gone").toString();
		// With the server shut down, every later request fails to connect.
		server.shutdown();
		for (int type = 0; type <= 4; type++) {
			ZombieStreet.onDownloadHtml(url, type);
		}
		ZombieStreet.onOpenRanking(url, 1, 2);
		Game.idle();
		assertTrue(received().isEmpty());

		// A new server answering normally shows that the earlier failures leave the app able to
		// send requests and deliver callbacks.
		MockWebServer next = new MockWebServer();
		next.enqueue(new MockResponse().setBody(INVITE));
		ZombieStreet.onDownloadHtml(next.url("/s").toString(), 0);
		Game.idle();
		next.shutdown();
		assertEquals("OnInviteFriend", received().get(0).get(0));
	}
}
