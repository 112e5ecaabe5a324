package com.fennolio.redirection;

import static com.fennolio.redirection.Polling.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInBmc;

/** CD-ROM redirection of an ISO image through the native javacdromwrapper library. */
public class CDROMRedirTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 20-sector ISO-9660 image with a non-ASCII name, labelled TESTDISC in sector 16 (its primary volume descriptor). */
	private String iso() throws Exception {
		byte[] image = new byte[20 * 2048];
		// Bytes 0-6 are the descriptor type 1, CD001 and version 1; the 33 blanks fill one byte
		// and the 32-byte system identifier, so the label lands at offset 40 of sector 16.
		byte[] pvd = String.format("\1CD001\1%33s%-32s", "", "TESTDISC").getBytes("US-ASCII");
		System.arraycopy(pvd, 0, image, 16 * 2048, pvd.length);
		// The non-ASCII name makes the path reach the native library with characters outside
		// ASCII.
		File f = tmp.newFile("d\u00efsc \u00fc.iso");
		Files.write(f.toPath(), image);
		return f.getPath();
	}

	@Test
	public void hostReadsTheImageThroughTheLibraryAndASecondSessionIsRefused() throws Exception {
		// after its reads the host sends a READ(10) past the end and an unknown opcode
		StandInBmc bmc = StandInBmc.start("--scsi=28000000001400000100,ff");
		try {
			RedirSession s = new RedirSession("127.0.0.1", "admin", "admin");
			assertEquals("1.0", s.getLIBCDROMVersion());
			String iso = iso();
			assertTrue(s.startCDROMRedir(iso, false));
			assertEquals("1.0", s.getLIBCDROMVersion()); // leaves the running session's medium open
			assertNotNull(bmc.waitFor("cdrom: capacity 20 sectors of 2048 bytes"));
			assertNotNull(bmc.waitFor("cdrom: volume label 'TESTDISC'"));
			assertNotNull(bmc.waitFor("28000000001400000100 failed: status 2 sense 05/21/00"));
			assertNotNull(bmc.waitFor("ff failed: status 2 sense 05/20/00"));
			try {
				// A second session on the same image must be refused while the first still holds
				// the CD-ROM redirection.
				new RedirSession("127.0.0.1", "admin", "admin").startCDROMRedir(iso, false);
				fail();
			} catch (RedirectionException e) {
				assertEquals("CD-ROM redirection has been established by another running session.", e.getMessage());
			}
			s.stopCDROMRedir();
			assertNotNull(bmc.waitFor("cdrom: client stopped"));
		} finally {
			bmc.stop();
		}
	}

	@Test
	public void nfsModeHandsTheImagePathToTheHost() throws Exception {
		StandInBmc bmc = StandInBmc.start();
		try {
			RedirSession s = new RedirSession("127.0.0.1", "admin", "admin");
			// A fresh CDROMRedir is put in place so that setNfs takes effect before
			// startCDROMRedir.
			s.cdromSession = new CDROMRedir(false);
			s.cdromSession.setNfs(true);
			String path = iso();
			assertTrue(s.startCDROMRedir(path, false));
			// In NFS mode the host gets the image path itself and still reads the volume label.
			assertNotNull(bmc.waitFor("cdrom: NFS image '" + path + "'"));
			assertNotNull(bmc.waitFor("cdrom: volume label 'TESTDISC'"));
			s.stopCDROMRedir();
			assertNotNull(bmc.waitFor("cdrom: client stopped after"));
		} finally {
			bmc.stop();
		}
	}

	@Test
	public void aConnectionTheHostClosesEndsTheSessionWithOneError() throws Exception {
		StandInBmc bmc = StandInBmc.start();
		try {
			RedirSession s = new RedirSession("127.0.0.1", "admin", "admin");
			AtomicInteger errors = new AtomicInteger();
			s.cdromSession = new CDROMRedir(false);
			s.cdromSession.addErrorCallback(e -> errors.incrementAndGet());
			assertTrue(s.startCDROMRedir(iso(), false));
			assertNotNull(bmc.waitFor("cdrom: volume label 'TESTDISC'"));
			bmc.stop(); // closes the connection
			// Waits for the first error report, then the half-second pause lets any further report
			// arrive, so that exactly one is counted.
			assertTrue(eventually(() -> errors.get() > 0));
			Thread.sleep(500);
			assertEquals(1, errors.get());
			s.stopCDROMRedir();
		} finally {
			bmc.stop();
		}
	}

	@Test
	public void unreachableMediaPortIsARedirectionException() throws Exception {
		try {
			new RedirSession("127.0.0.1", "admin", "admin").startCDROMRedir(iso(), false);
			fail();
		} catch (RedirectionException e) {
			assertTrue(e.getMessage().startsWith("Connection failed"));
		}
	}
}
