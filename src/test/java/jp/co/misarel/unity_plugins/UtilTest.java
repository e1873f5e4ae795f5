/*
 * Checks the Util helpers called by name through GameHost and directly: the advertising id
 * message, the 32-bit bit helpers including zero and negative edge cases, and the worker-thread
 * runner.
 */
package jp.co.misarel.unity_plugins;

import static jp.co.misarel.unity_plugins.GameHost.*;
import static org.junit.Assert.*;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void advertisingIdIsEmptyWithoutPlayServicesAndSentOnTheUiThread() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		call(Util.class, "GetGoogleAdvertisingID", "Ads", "OnAdvertisingID");
		// After 300 ms messages() is still empty; message(0) then yields the send, whose empty
		// parentheses are the empty id.
		Thread.sleep(300);
		assertTrue(messages().isEmpty());
		assertEquals("Ads.OnAdvertisingID()", message(0));
	}

	@Test
	public void bitHelpersGiveTheirDocumentedValues() throws Exception {
		assertEquals(2, call(Util.class, "And32Bit", 6, 3));
		assertEquals(7, call(Util.class, "Or32Bit", 6, 3));
		assertEquals(8, Util.bitCount(0xFF));
		assertEquals(8, Util.Count32bit(0xFF));
		assertEquals(3, Util.MSB32bit(8));
		assertEquals(3, Util.LSB32bit(8));
		Thread[] ran = new Thread[1];
		call(Util.class, "RunOnWorkerThread", (Runnable) () -> ran[0] = Thread.currentThread());
		await(() -> ran[0] != null);
		// The runnable must run on a thread other than the test's.
		assertNotSame(Thread.currentThread(), ran[0]);
	}

	@Test
	public void bitHelpersOnZeroAndNegativeNumbers() {
		// No set bit gives a count of 0 and -1 for both ends; -1 has all 32 bits set; -5 has the
		// sign bit, so its MSB is 31; -8 ends in binary 1000, so its LSB is 3.
		assertEquals(0, Util.Count32bit(0));
		assertEquals(32, Util.Count32bit(-1));
		assertEquals(-1, Util.MSB32bit(0));
		assertEquals(-1, Util.LSB32bit(0));
		assertEquals(31, Util.MSB32bit(-5));
		assertEquals(3, Util.LSB32bit(-8));
	}
}
