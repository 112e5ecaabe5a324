/*
 * Runs logins through the BMC's token service, with "--tokens=on". A correct password with
 * non-ASCII letters yields tokens that the video, HID and floppy ports accept. A wrong password
 * produces one video error, and a made-up CD-ROM token is refused. With a truststore that trusts
 * nothing, the password never reaches the BMC. errors() starts a session that collects
 * videoErrorCallback messages, and session() starts one with 16 bpp video.
 */
package com.fennolio.redirection;

import static com.fennolio.redirection.Polling.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInBmc;

/** Logins through the token service, and the tokens it issues on every port. */
public class TokenLoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void screenKeyboardAndFloppyStartWithTokens() throws Exception {
		// The password contains non-ASCII letters, so the client and the BMC must encode it the
		// same way for the token login to pass.
		StandInBmc bmc = StandInBmc.start("--tokens=on", "--password=P\u00e455w\u00f6rd");
		try {
			RedirSession s = session("P\u00e455w\u00f6rd");
			// This waits up to 300 × 50 ms = 15 s for video to become active.
			for (int i = 0; i < 300 && !s.isRedirActive(); i++)
				Thread.sleep(50);
			assertNotNull(bmc.waitFor("video: token accepted"));
			assertNotNull(bmc.waitFor("video: frame 1"));
			s.startHIDRedir(true);
			assertNotNull(bmc.waitFor("HID token accepted"));
			assertNotNull(bmc.waitFor("HID encryption on"));
			s.hidSession.sendKeyEvent(KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD, true);
			assertNotNull(bmc.waitFor("keys 0x04 A"));
			File floppy = tmp.newFile("floppy.img");
			// The medium is 1474560 zero bytes, which is 2880 sectors of 512.
			Files.write(floppy.toPath(), new byte[1474560]);
			assertTrue(s.startFloppyRedir(floppy.getPath(), false));
			assertNotNull(bmc.waitFor("floppy: token accepted"));
			s.stopFloppyRedir();
			s.stopRedirection();
		} finally {
			bmc.stop();
		}
	}

	@Test
	public void wrongPasswordAndForeignTokenAreRefused() throws Exception {
		StandInBmc bmc = StandInBmc.start("--tokens=on");
		try {
			List<String> errors = errors("wrong");
			// The log line shows that the token service refused the login over a TLSv1.3
			// connection.
			assertNotNull(bmc.waitFor("token service (TLSv1.3): login refused for user 'admin'"));
			// Exactly one error must arrive, carrying this message.
			assertEquals("[Unable to login, check username and password then try again.]", errors.toString());
			try {
				// The 20 zero bytes were never issued by the token service, so the CD-ROM port
				// refuses them. The test then checks the BMC's log inside the catch.
				new CDROMRedir(false).startRedirection("127.0.0.1", tmp.newFile("cd.iso").getPath(), new byte[20]);
				fail();
			} catch (RedirectionException e) {
				assertNotNull(bmc.waitFor("cdrom: token refused"));
			}
		} finally {
			bmc.stop();
		}
	}

	@Test
	public void passwordGoesOnlyToATrustedCertificate() throws Exception {
		StandInBmc bmc = StandInBmc.start("--tokens=on");
		// The current truststore setting is saved here and restored in finally, so later tests see
		// it unchanged.
		String trusted = System.getProperty("javax.net.ssl.trustStore");
		File other = tmp.newFile("other.p12");
		// An empty PKCS12 store is written out as the truststore, so no certificate is trusted and
		// the connection to the token service cannot be set up.
		KeyStore none = KeyStore.getInstance("PKCS12");
		none.load(null, null);
		try (OutputStream out = new FileOutputStream(other)) {
			none.store(out, "standin".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", other.getPath());
		try {
			// One error is reported, and no login line appears in the BMC's log, so the password
			// was never sent.
			assertEquals(1, errors("admin").size());
			assertFalse(bmc.lines().toString().contains("login"));
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trusted);
			bmc.stop();
		}
	}

	/** Starts a session with the given password; the errors its video reports after a while. */
	private List<String> errors(String password) throws InterruptedException {
		List<String> errors = Collections.synchronizedList(new ArrayList<>());
		RedirSession s = new RedirSession("127.0.0.1", "admin", password);
		s.setVideoParams(16, false);
		s.videoSession.addVideoCallbacks((VideoCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { VideoCallbacks.class }, (proxy, m, args) -> {
					if (m.getName().equals("videoErrorCallback"))
						errors.add((String) args[0]);
					return null;
				}));
		s.startRedirection();
		// The result of eventually is ignored, so the list can still be empty after 10 s; callers
		// check its contents.
		eventually(() -> !errors.isEmpty());
		return errors;
	}

	private static RedirSession session(String password) {
		RedirSession s = new RedirSession("127.0.0.1", "admin", password);
		s.setVideoParams(16, false);
		s.startRedirection();
		return s;
	}
}
