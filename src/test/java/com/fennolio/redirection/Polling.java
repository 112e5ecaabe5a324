package com.fennolio.redirection;

import java.util.function.BooleanSupplier;

/** Waiting in the tests for what the stand-in and the library do in their own threads. */
final class Polling {
	/** Whether the condition holds within ten seconds (once is enough: a new frame may follow). */
	static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			if (condition.getAsBoolean())
				return true;
		return false;
	}
}
