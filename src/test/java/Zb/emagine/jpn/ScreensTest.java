/*
 * Drives the screens the game opens: the web page for type 0 and type 1, the exit dialog and the
 * offer wall. openPage calls onOpenWebView as the native game does and idles the main looper so
 * the start request is made. It then builds WebViewActivity from the recorded intent, because
 * Robolectric does not launch started activities by itself. Robolectric's WebView records URLs
 * instead of loading them, so the tests call the WebViewClient callbacks by hand.
 */
package Zb.emagine.jpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import net.metaps.sdk.MetapsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static final String PAGE = "http://game.test/page";
	private ZombieStreet game;

	@Before
	public void setUp() {
		game = Game.start().get();
	}

	private WebViewActivity openPage(int type) throws Exception {
		Game.call("onOpenWebView", PAGE, type);
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity())
				.setup().get();
	}

	@Test
	public void webPageShowsAndCopiesInviteId() throws Exception {
		// m_strID is static and is read when the page is created, so it must be set before
		// openPage.
		ZombieStreet.m_strID = "ZX81";
		WebViewActivity page = openPage(0);

		assertEquals("ZX81", ((TextView) page.findViewById(R.id.tx2)).getText().toString());
		// The page loads strUrl rather than PAGE, because onOpenWebView appends the device id and
		// key to the address.
		assertEquals(ZombieStreet.strUrl, shadowOf((WebView) page.findViewById(R.id.wv2)).getLastLoadedUrl());
		// btn1 copies the shown invite ID to the clipboard.
		page.findViewById(R.id.btn1).performClick();
		ClipboardManager clipboard = page.getSystemService(ClipboardManager.class);
		assertEquals("ZX81", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void closeButtonAndBackKeyCloseThePage() throws Exception {
		WebViewActivity page = openPage(0);
		// btn2 shows a dialog and finishes the page in the same click.
		page.findViewById(R.id.btn2).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(page.isFinishing());

		WebViewActivity bare = openPage(1);
		// A type 1 page closes with the back key.
		bare.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(bare.isFinishing());
	}

	@Test
	public void barePageLoadsShowingProgressAndClosesOnError() throws Exception {
		WebViewActivity page = openPage(1);
		WebView web = page.findViewById(R.id.wv3);
		assertEquals(ZombieStreet.strUrl, shadowOf(web).getLastLoadedUrl());
		// The client was installed by the page. The test invokes its callbacks to stand for page
		// events.
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Page start shows a progress dialog, and page finish dismisses it.
		client.onPageStarted(web, PAGE, null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		client.onPageFinished(web, PAGE);
		assertFalse(progress.isShowing());

		// Returning true means the page handles the link itself by loading it into the same view,
		// as the last loaded URL shows.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://game.test/next"));
		assertEquals("http://game.test/next", shadowOf(web).getLastLoadedUrl());

		client.onPageStarted(web, PAGE, null);
		// A load error both dismisses the progress dialog and finishes the page.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", PAGE);
		assertFalse(progress.isShowing());
		assertTrue(page.isFinishing());
	}

	@Test
	public void exitDialogOkClosesTheGame() {
		// Dialog id 0 is the exit dialog, with its icon and an OK button.
		game.showDialog(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(R.drawable.alert_dialog_icon, shadowOf(dialog).getIconId());

		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		// After OK, the game finishes and kills its own process. ShadowProcess only records the
		// kill, so the test run keeps going.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void offerWallOpens() throws Exception {
		// onOpenMetaps starts the intent from MetapsFactory.getIntent, identified here by its
		// action.
		Game.call("onOpenMetaps");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(MetapsFactory.ACTION_OFFER_WALL, shadowOf(game).getNextStartedActivity().getAction());
	}
}
