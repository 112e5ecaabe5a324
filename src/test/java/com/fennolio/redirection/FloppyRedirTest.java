/*
 * Runs floppy redirection of a small FAT12 image against a StandInBmc that is started for each
 * test and stopped in finally. The first test checks three things: the host reads the image's
 * geometry and boot sector, writes sector 63 back into the file, and refuses a second session
 * while the first runs. The second test closes the host's end of an NFS-mode session and counts
 * the error callbacks. The third starts the BMC without floppy support. image() builds the medium
 * in the TemporaryFolder, and assertRefused() opens a fresh RedirSession that must throw with an
 * exact message.
 */
package com.fennolio.redirection;

import static com.fennolio.redirection.Polling.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInBmc;

/** Floppy redirection of an image, reads and writes, through the native javafloppywrapper library. */
public class FloppyRedirTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 64-sector FAT12 image labelled TESTFLOPPY. */
	private File image() throws Exception {
		// The buffer spans all 64 sectors (32768 bytes), and only the boot sector is filled in. It
		// is little-endian because FAT stores its BPB fields that way.
		ByteBuffer boot = ByteBuffer.allocate(64 * 512).order(ByteOrder.LITTLE_ENDIAN);
		boot.put(new byte[] { (byte) 0xEB, 0x3C, (byte) 0x90 }).put("MSWIN4.1".getBytes());
		// The BPB fields in order are 512 bytes per sector, 1 sector per cluster, 1 reserved
		// sector, 2 FATs, 16 root entries, 64 total sectors, media 0xF0 and 1 sector per FAT. The
		// 64 must match the buffer size and the capacity line the test waits for.
		boot.putShort((short) 512).put((byte) 1).putShort((short) 1).put((byte) 2).putShort((short) 16)
				.putShort((short) 64).put((byte) 0xF0).putShort((short) 1);
		// Offsets 24 to 37 (geometry, hidden sectors, large count, drive number) stay zero, and
		// the extended fields start at 38.
		boot.position(38);
		// After signature 0x29 comes the 4-byte volume serial, then the 11-byte label "TESTFLOPPY
		// " and the 8-byte type "FAT12   ". The trailing spaces fill those fixed widths.
		boot.put((byte) 0x29).putInt(0x1234).put("TESTFLOPPY FAT12   ".getBytes());
		// This absolute put leaves the position alone and stores bytes 0x55 0xAA at offsets 510
		// and 511.
		boot.putShort(510, (short) 0xAA55);
		File f = tmp.newFile("floppy.img");
		Files.write(f.toPath(), boot.array());
		return f;
	}

	/**
	 * This passes only if startFloppyRedir throws a RedirectionException whose message equals
	 * message exactly. If the call returns instead, fail() ends the test.
	 */
	private static void assertRefused(String message, File image) {
		try {
			new RedirSession("127.0.0.1", "admin", "admin").startFloppyRedir(image.getPath(), false);
			fail();
		} catch (RedirectionException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void hostReadsAndWritesTheImageAndASecondSessionIsRefused() throws Exception {
		StandInBmc bmc = StandInBmc.start();
		try {
			RedirSession s = new RedirSession("127.0.0.1", "admin", "admin");
			// The library version can be read before any redirection starts.
			assertEquals("1.0", s.getLIBFLOPPYVersion());
			File image = image();
			assertTrue(s.startFloppyRedir(image.getPath(), false));
			assertEquals("1.0", s.getLIBFLOPPYVersion()); // leaves the running session's medium open
			// The three lines arrive in the host's order: geometry first, then the boot sector
			// fields, then a write to the last sector, 63 of 0 to 63.
			assertNotNull(bmc.waitFor("floppy: capacity 64 sectors of 512 bytes"));
			assertNotNull(bmc.waitFor("floppy: boot sector OEM 'MSWIN4.1' volume label 'TESTFLOPPY'"));
			assertNotNull(bmc.waitFor("floppy: wrote sector 63, read back the same"));
			// The same image is offered by a new session while s still holds the redirection.
			assertRefused("Floppy redirection has been established by another running session.", image);
			s.stopFloppyRedir();
			assertNotNull(bmc.waitFor("floppy: client stopped"));
			// Sector 63 starts at byte 32256, and 40 is the length of the expected ASCII text. The
			// file is read only after "client stopped", so the host's write has landed.
			byte[] written = Arrays.copyOfRange(Files.readAllBytes(image.toPath()), 63 * 512, 63 * 512 + 40);
			assertEquals("written by the stand-in BMC to sector 63", new String(written, "US-ASCII"));
		} finally {
			bmc.stop();
		}
	}

	@Test
	public void aConnectionTheHostClosesInNfsModeEndsTheSessionWithOneError() throws Exception {
		StandInBmc bmc = StandInBmc.start();
		try {
			RedirSession s = new RedirSession("127.0.0.1", "admin", "admin");
			AtomicInteger errors = new AtomicInteger();
			// The test puts its own FloppyRedir into floppySession before starting, in NFS mode
			// and with an error counter. The assertions below depend on startFloppyRedir using
			// that object.
			s.floppySession = new FloppyRedir(false);
			s.floppySession.setNfs(true);
			s.floppySession.addErrorCallback(e -> errors.incrementAndGet());
			assertTrue(s.startFloppyRedir(image().getPath(), false));
			assertNotNull(bmc.waitFor("floppy: boot sector OEM 'MSWIN4.1'"));
			bmc.stop(); // closes the connection while the client sends continue packets
			assertTrue(eventually(() -> errors.get() > 0));
			// After the first error it waits another half second, so any further callbacks would
			// have arrived before the count must be exactly 1.
			Thread.sleep(500);
			assertEquals(1, errors.get());
			s.stopFloppyRedir();
		} finally {
			bmc.stop();
		}
	}

	@Test
	public void notSupportedReachesTheCaller() throws Exception {
		// With "--floppy=no" the host refuses, and the host's text reaches the caller as the
		// exception message.
		StandInBmc bmc = StandInBmc.start("--floppy=no");
		try {
			assertRefused("Floppy redirection is not supported by this Host", image());
		} finally {
			bmc.stop();
		}
	}
}
