/*
 * Stand-in for the store's billing service (not in this project). It supports billing and
 * answers every purchase unpaid, unless a test's own call to setPaying(true) makes it pay;
 * it keeps the products whose purchase was confirmed.
 */
package com.feelingk.lguiab;

import java.util.ArrayList;
import java.util.List;

public class StoreBilling {
	public enum PurchaseState { PURCHASED, UNPAID }

	private static boolean paying;
	private static final List<String> confirmed = new ArrayList<String>();

	public boolean isBillingSupported() {
		return true;
	}

	public PurchaseState purchase(String productId) {
		return paying ? PurchaseState.PURCHASED : PurchaseState.UNPAID;
	}

	public void confirm(String productId) {
		confirmed.add(productId);
	}

	public static void setPaying(boolean paying) {
		StoreBilling.paying = paying;
	}

	public static List<String> getConfirmed() {
		return confirmed;
	}
}
