package com.fennolio.redirection;

import java.util.function.BooleanSupplier;

/** Waiting in the tests for what the stand-in and the library do in their own threads. */
final class Polling {
	/** Whether the condition holds within ten seconds. */
	static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		return condition.getAsBoolean();
	}
}
