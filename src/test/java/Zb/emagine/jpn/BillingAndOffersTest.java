/*
 * Checks that purchases reach the store only while a BillingService runs and that only paid
 * purchases are confirmed. Also checks that offer-wall results reach the game and that User lists
 * failed offers and spends points. BillingHelper, StoreBilling and MetapsFactory keep static
 * state, so setUp and tearDown reset the parts these tests change. Purchases enter through the
 * game's private static onBuy, called reflectively as the native game would call it.
 */
package Zb.emagine.jpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.feelingk.lguiab.StoreBilling;

import java.util.Arrays;
import java.util.Collections;

import nativegame.ShadowZombieStreet;
import net.metaps.sdk.MetapsFactory;
import net.metaps.sdk.TapHistory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingAndOffersTest {
	private ActivityController<ZombieStreet> controller;
	private ZombieStreet game;

	@Before
	public void setUp() {
		controller = Game.start();
		game = controller.get();
		// The confirmed list is static and would otherwise carry products over from earlier tests.
		StoreBilling.getConfirmed().clear();
	}

	@After
	public void tearDown() {
		StoreBilling.setPaying(false);
		// BillingHelper keeps the service in a static field, so a later test would otherwise still
		// see this test's service.
		BillingHelper.setService(null);
	}

	// Android's part: the service that the game started is created and started.
	private ServiceController<BillingService> runBillingService() {
		// Robolectric only records the intent passed to startService. Building the service from
		// that intent and calling create is what registers it with BillingHelper.
		return Robolectric.buildService(BillingService.class, shadowOf(game).getNextStartedService())
				.create().startCommand(0, 1);
	}

	private void buy(String productId) throws Exception {
		Game.call("onBuy", productId);
		// Runs work posted to the main looper, so the purchase result and its log lines exist
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("ZombieStreet").stream().anyMatch(item -> item.msg.equals(message));
	}

	@Test
	public void buyingConfirmsOnlyAPaidPurchase() throws Exception {
		runBillingService();
		buy("gold_100");
		assertEquals("gold_100", BillingHelper.latestPurchase.productId);
		// The store answers unpaid by default, so the purchase is logged as UNPAID and nothing is
		// confirmed.
		assertTrue(logged("Transaction status: UNPAID"));
		assertTrue(StoreBilling.getConfirmed().isEmpty());

		StoreBilling.setPaying(true);
		buy("gold_500");
		assertTrue(logged("Item purchased is: gold_500"));
		assertEquals(Collections.singletonList("gold_500"), StoreBilling.getConfirmed());
	}

	@Test
	public void noPurchaseWithoutBillingService() throws Exception {
		// Destroying the service sets BillingHelper's service to null, so billing reads as
		// unsupported even though the store would pay.
		runBillingService().destroy();
		StoreBilling.setPaying(true);
		buy("gold_100");

		assertTrue(logged("Can't purchase on this device"));
		assertFalse(logged("Transaction complete"));
		assertTrue(StoreBilling.getConfirmed().isEmpty());
	}

	@Test
	public void creditedOfferReachesGameOnResume() {
		controller.pause();
		MetapsFactory.addCredited(new TapHistory("app9", "Nine", 0, "0"), 300);
		MetapsFactory.addCredited(new TapHistory("app8", "Eight", 0, null), 700);
		controller.resume();

		// Two credits are waiting, but only the 700 from the offer with a null error code reaches
		// the game, as OnAddGold with type 0.
		assertEquals(Collections.singletonList(Arrays.asList("OnAddGold", 700, 0)), ShadowZombieStreet.received);
	}

	@Test
	public void failedOffersAreListedNewestFirst() {
		User user = User.getInstance(game, "Default");
		MetapsFactory.addFailed(new TapHistory("a1", "One", 201, null));
		MetapsFactory.addFailed(new TapHistory("a2", "Two", 202, null));
		MetapsFactory.addFailed(new TapHistory(" a3 ", "Three", 500, "E9"));

		// Status 201 and 202 map to fixed texts, and status 500 gives "error 500" plus the code. "
		// a3 " is trimmed, and the lines come newest first.
		assertEquals(3, user.confirmOfferResultAll());
		assertEquals(Arrays.asList("a3:Three: error 500:E9", "a2:Two: already installed!",
				"a1:One: installed by another media!"), user.getErrorTextLineList());
		assertEquals("a3:Three: error 500:E9\na2:Two: already installed!\na1:One: installed by another media!\n",
				user.getErrorsText());
	}

	@Test
	public void usePointsTakesOffPoints() {
		User user = User.getInstance(game, "Default");
		// With a zero balance, spending 30 leaves -30. The result is not floored at zero.
		assertEquals(-30, user.usePoints(30));
		assertEquals(-30, user.getPoints());
	}
}
