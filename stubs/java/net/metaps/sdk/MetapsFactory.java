/*
 * Stand-in for the offer-wall ad SDK (not in this project). No ad server: offer results wait
 * only when a test's or a run's own call adds them (addCredited, addFailed).
 */
package net.metaps.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class MetapsFactory {
	public static final String ACTION_OFFER_WALL = "net.metaps.sdk.OFFER_WALL";

	private static Receiver receiver;
	private static final List<Runnable> waiting = new ArrayList<Runnable>();

	public static void startReward(Activity activity, Receiver receiver, String endUserId,
			String scenario, boolean flag, int value) {
		MetapsFactory.receiver = receiver;
	}

	/** Hands each waiting offer result to the registered receiver; returns their number. */
	public static int confirmOfferResultAll() {
		int count = waiting.size();
		for (Runnable result : waiting) {
			result.run();
		}
		waiting.clear();
		return count;
	}

	public static Intent getIntent(Context context) {
		return new Intent(ACTION_OFFER_WALL);
	}

	public static void addCredited(final TapHistory history, final int amount) {
		waiting.add(() -> receiver.retrieve(amount, history));
	}

	public static void addFailed(final TapHistory history) {
		waiting.add(() -> receiver.finalizeOnError(history));
	}
}
