/*
 * Lets the game check billing, buy a product and confirm it through whichever BillingService
 * instance is currently registered. BillingService sets itself with setService when created and
 * clears it when destroyed. isBillingSupported reads a null service as unsupported.
 * requestPurchase needs both a registered service and a handler from setCompletedHandler. It
 * stores the store's answer in latestPurchase and then sends the handler an empty message.
 * PurchaseComplete confirms the product held in latestPurchase.
 */
package Zb.emagine.jpn;

import android.content.Context;
import android.os.Handler;

import com.feelingk.lguiab.StoreBilling;

// What the game asks of the store, through the running BillingService.
public class BillingHelper {
	private static BillingService mService;
	private static Handler mCompletedHandler;
	/**
	 * Overwritten by each requestPurchase call. The handler's message carries no data, so this
	 * field is where the answer is read.
	 */
	public static Purchase latestPurchase;

	public static class Purchase {
		public final String productId;
		public final StoreBilling.PurchaseState purchaseState;

		Purchase(String productId, StoreBilling.PurchaseState purchaseState) {
			this.productId = productId;
			this.purchaseState = purchaseState;
		}

		public boolean isPurchased() {
			return purchaseState == StoreBilling.PurchaseState.PURCHASED;
		}
	}

	static void setService(BillingService service) {
		mService = service;
	}

	public static void setCompletedHandler(Handler handler) {
		mCompletedHandler = handler;
	}

	public static boolean isBillingSupported() {
		return mService != null && mService.mStore.isBillingSupported();
	}

	public static void requestPurchase(Context activityContext, String productId) {
		latestPurchase = new Purchase(productId, mService.mStore.purchase(productId));
		// Message what 0 with no payload only signals that latestPurchase is ready.
		mCompletedHandler.sendEmptyMessage(0);
	}

	public static void PurchaseComplete() {
		mService.mStore.confirm(latestPurchase.productId);
	}
}
