/*
 * Runs the serial console with serial encryption on. The BMC streams a large text file as console
 * output, the session started at bpp 0 decodes it through a DecodeSerial, and getConsoleOutput is
 * polled until the whole banner has arrived. The test then starts HID, waits for the write-status
 * callback, and types "root\n" as press and release pairs. It expects the echo at the end of the
 * console text and an encrypted key in the BMC's log.
 */
package com.fennolio.redirection;

import static com.fennolio.redirection.Polling.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.StandInBmc;

/** The serial console (bpp 0, port 7579) and typing through it, encrypted. */
public class SerialConsoleTest {

	@Test
	public void consoleTextArrivesAndTypedKeysEcho() throws Exception {
		File text = File.createTempFile("console", ".txt");
		String banner = "Host console \u00e9\r\n".repeat(20000) + "login: "; // read while it arrives
		// Each repeat is 16 characters, so the banner holds 320007 in all. In ISO-8859-1 é is a
		// single byte, so the file is one byte per character, and the comparison needs it decoded
		// back to é.
		Files.write(text.toPath(), banner.getBytes(StandardCharsets.ISO_8859_1));
		StandInBmc bmc = StandInBmc.start("--serialcrypt=1", "--console=" + text);
		try {
			List<String> calls = Collections.synchronizedList(new ArrayList<>());
			RedirSession s = new RedirSession("127.0.0.1", "admin", "admin");
			s.setVideoParams(0, false);
			// The proxy records each callback as its name plus argument list, which gives strings
			// such as "serialdWriteStatusCallback[1, admin]" to match.
			s.videoSession.addVideoCallbacks((VideoCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { VideoCallbacks.class }, (proxy, m, args) -> {
						calls.add(m.getName() + (args == null ? "" : Arrays.asList(args)));
						return null;
					}));
			s.startRedirection();
			assertTrue(eventually(s::isRedirActive));
			// At bpp 0 the screen decoder is expected to be a DecodeSerial; with any other decoder
			// this cast throws.
			DecodeSerial console = (DecodeSerial) s.videoSession.screenDecoder;
			StringBuilder shown = new StringBuilder();
			// Output is appended on every poll for up to 10 s, stopping as soon as the collected
			// length reaches the banner's.
			for (long end = System.currentTimeMillis() + 10000; shown.length() < banner.length() && System.currentTimeMillis() < end;)
				shown.append(console.getConsoleOutput());
			assertEquals(banner, shown.toString());
			s.startHIDRedir(true);
			// Typing begins only once the write-status callback has reported 1 for user admin.
			assertTrue(eventually(() -> calls.contains("serialdWriteStatusCallback[1, admin]")));
			for (char c : "root\n".toCharArray()) {
				s.hidSession.sendKeyEvent(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.KEY_LOCATION_STANDARD, true, c);
				s.hidSession.sendKeyEvent(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.KEY_LOCATION_STANDARD, false, c);
			}
			// Output keeps being appended on each poll until the echoed "root" and its CR LF
			// follow "login: ".
			assertTrue(eventually(() -> shown.append(console.getConsoleOutput()).toString().endsWith("login: root\r\n")));
			assertNotNull(bmc.waitFor("serial: key 'r' (encrypted)"));
			s.stopHIDRedir();
			// Stopping HID makes the BMC release the console's write lock before video is stopped.
			assertNotNull(bmc.waitFor("write lock released"));
			s.stopRedirection();
		} finally {
			bmc.stop();
			// The file comes from createTempFile rather than a rule, so it is removed here.
			text.delete();
		}
	}
}
