/*
 * Sleeps; an interrupt ends the wait early and is flagged on the thread again.
 */
package com.uc.pdasdk.utils;

public class UsefulUtils {

	public static void delay(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
