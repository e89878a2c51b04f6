/*
 * Starts ZombieStreet through Robolectric's full activity lifecycle, with the device id that
 * Game.start puts in TelephonyManager. It then checks what setup leaves behind: the GL view is
 * tied to the text field and running, a BillingService start was requested, and the device id,
 * AppID and save path are set. It also checks that the offer-wall receiver was registered. Pausing
 * the controller must reach the GL view.
 */
package Zb.emagine.jpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.metaps.sdk.MetapsFactory;
import net.metaps.sdk.TapHistory;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsAsAndroidDoes() throws Exception {
		ActivityController<ZombieStreet> controller = Game.start();
		ZombieStreet game = controller.get();

		Cocos2dxGLSurfaceView glView = game.findViewById(R.id.game_gl_surfaceview);
		Cocos2dxEditText textField = game.findViewById(R.id.textField);
		assertNotNull(textField);
		// ReflectionHelpers reads the GL view's private fields, because the view exposes no
		// getters.
		assertEquals(textField, ReflectionHelpers.getField(glView, "mTextField"));
		assertFalse(ReflectionHelpers.<Boolean>getField(glView, "mPaused"));
		Intent service = shadowOf(game).getNextStartedService();
		assertEquals(BillingService.class.getName(), service.getComponent().getClassName());
		assertEquals(Game.DEVICE_ID, game.strIMEI);
		assertEquals("LGSTORE_PURCHASE_APP_ID", game.AppID);
		// getSavePath is a private static method that only the native game calls. Game.call
		// reaches it by reflection.
		assertEquals(game.getFilesDir().getAbsolutePath(), Game.call("getSavePath"));

		// the offer wall's reward goes to User "Default"
		MetapsFactory.addFailed(new TapHistory("app1", "Some App", 202, null));
		// A count of 1 shows that startReward registered a receiver. Status 202 becomes the
		// "already installed!" line in User "Default".
		assertEquals(1, MetapsFactory.confirmOfferResultAll());
		assertEquals("app1:Some App: already installed!",
				User.getInstance(game, "Default").getErrorTextLineList().get(0));

		controller.pause();
		assertTrue(ReflectionHelpers.<Boolean>getField(glView, "mPaused"));
		// Printed so that a plain run shows that the game started and which device id it read.
		System.out.println("Started " + game.getClass().getSimpleName() + ", device id " + game.strIMEI);
	}
}
