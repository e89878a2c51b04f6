/*
 * Stand-in for the offer-wall ad SDK (not in this project): what receives the offer results.
 */
package net.metaps.sdk;

public interface Receiver {
	boolean retrieve(int amount, TapHistory tapHistory);

	boolean finalizeOnError(TapHistory tapHistory);
}
