/*
 * Runs keyboard and mouse redirection through RedirSession with HID encryption on, and compares
 * the report lines the BMC prints. startHid() starts video before HID, because hidNeedsVideoFirst
 * shows HID fails otherwise. It then collects every keyboard status packet into a queue and
 * returns only after encryption is on. The @After method stops HID, video and the BMC in that
 * order, and skips what was never started.
 */
package com.fennolio.redirection;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.fennolio.redirection.protocol.HIDChallengeData;
import com.fennolio.redirection.protocol.IUSBRelSendMouse;

import standin.StandInBmc;

/** Keyboard and mouse through RedirSession, encrypted, against the stand-in. */
public class KeyboardMouseTest {
	private StandInBmc bmc;
	private RedirSession session;
	/**
	 * Status values come from the library's callback thread, so the test polls this queue with a
	 * timeout.
	 */
	private final LinkedBlockingQueue<Integer> status = new LinkedBlockingQueue<>();

	/** Starts the stand-in, then video and HID as a calling program does. */
	private KeymouseRedir startHid() throws Exception {
		bmc = StandInBmc.start("--hidcrypt=1");
		session = new RedirSession("127.0.0.1", "admin", "admin");
		session.setVideoParams(16, false);
		session.startRedirection();
		// The wait lasts at most 200 × 50 ms = 10 s, and startup continues even if video is still
		// inactive.
		for (int i = 0; i < 200 && !session.isRedirActive(); i++)
			Thread.sleep(50);
		session.startHIDRedir(true);
		session.hidSession.addKeyboardCallbacks(new KeyboardCallbacks() {
			public void gotStatusPacket(int state) {
				status.add(state);
			}

			public void keyboardErrorCallback(String error) {
			}
		});
		// The BMC prints this after answering the encryption challenge, so the key reports that
		// follow are sent encrypted.
		assertNotNull(bmc.waitFor("HID encryption on"));
		return session.hidSession;
	}

	@After
	public void stop() {
		// Both fields can be null, for example in hidNeedsVideoFirst, which never calls startHid.
		if (session != null) {
			session.stopHIDRedir();
			session.stopRedirection();
		}
		if (bmc != null)
			bmc.stop();
	}

	@Test
	public void keysReachTheBmcAndLedStatusComesBack() throws Exception {
		KeymouseRedir hid = startHid();
		// Of these presses, only Shift is ever released. Each report is checked below by its
		// modifier byte and its first key usage, and waitFor need not see the lines adjacently.
		hid.sendKeyEvent(VK_A, KEY_LOCATION_STANDARD, true);
		hid.sendKeyEvent(VK_SHIFT, KEY_LOCATION_LEFT, true);
		hid.sendKeyEvent(VK_B, KEY_LOCATION_STANDARD, true);
		hid.sendKeyEvent(VK_SHIFT, KEY_LOCATION_LEFT, false);
		hid.sendKeyEvent(VK_WINDOWS, KEY_LOCATION_LEFT, true);
		hid.sendKeyEvent(VK_CAPS_LOCK, KEY_LOCATION_STANDARD, true);
		for (String report : new String[] { "none, keys 0x04 A", "0x02 LeftShift, keys 0x05 B",
				"0x08 LeftGUI, keys none", "0x08 LeftGUI, keys 0x39 CapsLock" })
			assertNotNull(report, bmc.waitFor("key: modifiers " + report));
		// Caps Lock is usage 0x39 (57), which the BMC maps to LED bit 2. The LED state goes from 0
		// to 2, and that status packet reaches gotStatusPacket as 2.
		assertEquals(Integer.valueOf(2), status.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void mouseReportsAndModeChangeReachTheBmc() throws Exception {
		KeymouseRedir hid = startHid();
		// The BMC scales the absolute coordinates back by width/32767 and height/32767, so 512,384
		// on a 1024x768 screen prints unchanged.
		hid.sendMouseEvent(512, 384, 1, true);
		assertNotNull(bmc.waitFor("mouse absolute: buttons 1 at 512,384 of 1024x768"));
		hid.setAbsoluteMode(false);
		assertNotNull(bmc.waitFor("mouse mode relative"));
		// The BMC answers the mode change with command 112 and HID status 0, which arrives here as
		// the value 0.
		assertEquals(Integer.valueOf(0), status.poll(10, TimeUnit.SECONDS));
		// 300 pixels make 200 units, more than one relative report holds
		hid.sendMouseEvent(300, -15, 2, true);
		// The 200 units are split into 126 and then 74. The -15 pixels become -10 units and travel
		// entirely in the first report, and both reports carry button mask 2.
		assertNotNull(bmc.waitFor("mouse relative: buttons 2 move 126,-10"));
		assertNotNull(bmc.waitFor("mouse relative: buttons 2 move 74,0"));
		// a click with the pointer still at the base point moves it nowhere
		hid.mouseProcessor.setBasePoint(300, 150);
		IUSBRelSendMouse click = (IUSBRelSendMouse) hid.mouseProcessor.packageMouseData(1, true)[0];
		assertEquals("0,0", click.dx + "," + click.dy);
	}

	@Test
	public void hidChallengeTakesAUserOfMoreBytesThanLetters() throws Exception {
		// 16 letters, 17 bytes: cut to the 16-byte field
		ByteBuffer packet = ByteBuffer.allocate(72);
		new HIDChallengeData("müller-operators", 2, 1).writePacket(packet);
		// Each ü takes two UTF-8 bytes, so the 16-byte field ends before the final 's'. The field
		// starts at packet offset 16, and trim drops any NUL padding.
		assertEquals("müller-operator", new String(packet.array(), 16, 16).trim());
	}

	/**
	 * No BMC is started here. startHIDRedir must throw because video redirection was never
	 * started.
	 */
	@Test(expected = RedirectionException.class)
	public void hidNeedsVideoFirst() throws Exception {
		new RedirSession("127.0.0.1", "admin", "admin").startHIDRedir(true);
	}
}
