/*
 * Runs video redirection against a StandInBmc that serves a PNG file as the host's screen. It
 * covers raw, RLE and RLE XOR frames at 16 and 8 bpp, and pause and resume for ids 3 and 4. It
 * also covers refused logins, a depth of 24, login family 1 and the "--ver=1" setting, and the
 * session limit. show() swaps the picture file while the BMC runs, and shows() compares the
 * decoded buffer with the picture pixel by pixel. Each session records its callbacks in calls, and
 * @After stops the BMC and deletes the picture.
 */
package com.fennolio.redirection;

import static com.fennolio.redirection.Polling.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import com.fennolio.redirection.protocol.TokenServices;

import standin.StandInBmc;

/** The remote screen of the VideoProtocol family (ids 1 and 2), pause and resume. */
public class VideoRedirTest {
	private StandInBmc bmc;
	/**
	 * Callbacks are added from the library's threads while the test thread counts them, so a
	 * concurrent list is used.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private File picture;

	@After
	public void stop() throws Exception {
		if (bmc != null)
			bmc.stop();
		if (picture != null)
			picture.delete();
	}

	@Test
	public void screen16RawXorAndRleFrames() throws Exception {
		RedirSession s = screens(16, false);
		// The callbacks of an active session include activeClientsCallback, and this session is
		// the only client.
		assertTrue(calls.contains("activeClientsCallback"));
		assertEquals(1, s.videoSession.getActiveClients());
		s.stopRedirection();
		assertNotNull(bmc.waitFor("video: stop"));
	}

	@Test
	public void screen8PausedGetsNoFramesUntilResumed() throws Exception {
		// This runs the same three screens at 8 bpp, pausing before the box appears.
		screens(8, true).stopRedirection();
	}

	@Test
	public void astFamiliesPausedGetNoFramesUntilResumed() throws Exception {
		picture = File.createTempFile("screen", ".png");
		for (int id = 3; id <= 4; id++) {
			int updates = id - 1; // frame 1, the cursor (id 4: and the frame after the client's compression settings)
			show(picture(100, false));
			// Each id gets its own BMC, serving the picture with 100 noise rows and stopped at the
			// end of the loop.
			bmc = StandInBmc.start("--id=" + id, "--picture=" + picture);
			calls.clear();
			RedirSession s = session("admin", 16);
			// The expected update count is 2 for id 3 and 3 for id 4, per the comment above.
			assertTrue(eventually(() -> Collections.frequency(calls, "videoUpdateCallback") == updates));
			s.videoSession.pauseRedirection();
			assertNotNull(bmc.waitFor("video: pause"));
			show(picture(100, true));
			Thread.sleep(500);
			// The picture changed during the pause, but the count after half a second must not
			// have grown.
			assertEquals(updates, Collections.frequency(calls, "videoUpdateCallback"));
			assertEquals(VideoRedir.STATE_PAUSED, s.videoSession.getRedirectionState());
			s.videoSession.resumeRedirection();
			assertTrue(eventually(() -> Collections.frequency(calls, "videoUpdateCallback") > updates));
			// The frame the BMC must reach is frame 2 for id 3 and frame 3 for id 4.
			assertNotNull(bmc.waitFor("video: frame " + updates));
			s.stopRedirection();
			bmc.stop();
		}
	}

	@Test
	public void wrongPasswordIsDenied() throws Exception {
		bmc = StandInBmc.start();
		RedirSession s = session("wrong", 16);
		assertTrue(eventually(() -> calls.contains(
				"videoErrorCallback[Unable to login, check username and password then try again.]")));
		// A refused login leaves the session disconnected rather than stuck in a connecting state.
		assertEquals(VideoRedir.STATE_DISCONNECTED, s.videoSession.getRedirectionState());
		assertNotNull(bmc.waitFor("login refused for user 'admin'"));
	}

	@Test
	public void userOfNineLettersAndEighteenBytesIsDenied() throws Exception {
		bmc = StandInBmc.start();
		// Each ä is two UTF-8 bytes, so 9 of them make 18, and the cut to 16 leaves 8 letters. The
		// login then fails with the usual message.
		session("\u00e4".repeat(9), "admin", 16); // cut to the 16-byte user field
		assertTrue(eventually(() -> calls.contains(
				"videoErrorCallback[Unable to login, check username and password then try again.]")));
	}

	@Test
	public void unsupportedDepthStartsAt16() throws Exception {
		bmc = StandInBmc.start();
		// The VideoRedir is built directly with depth 24, and the test expects redirection to
		// become active anyway.
		VideoRedir v = new VideoRedir(new TokenServices("127.0.0.1"), 24, false);
		v.startRedirection("127.0.0.1", "admin", "admin");
		assertTrue(eventually(v::isRedirActive));
		v.stopRedirection();
	}

	@Test
	public void family1AndDesSaltLogins() throws Exception {
		// Each setting gets its own BMC, stopped before the next one starts.
		for (String setting : new String[] { "--id=1", "--ver=1" }) {
			bmc = StandInBmc.start(setting);
			RedirSession s = session("admin", 16);
			assertTrue(setting, eventually(s::isRedirActive));
			s.stopRedirection();
			bmc.stop();
		}
	}

	@Test
	public void sessionLimitIsReported() throws Exception {
		// The BMC allows one session. The second session's refusal must show up as
		// maxSessionStatusCallback in the shared list, while the first keeps a single active
		// client.
		bmc = StandInBmc.start("--sessions=1");
		RedirSession first = session("admin", 16);
		assertTrue(eventually(first::isRedirActive));
		session("admin", 16);
		assertTrue(eventually(() -> calls.contains("maxSessionStatusCallback")));
		assertEquals(1, first.videoSession.getActiveClients());
		first.stopRedirection();
	}

	/** Shows noise over colour bars (an RLE frame), noise (raw), then a box on the noise (an RLE XOR update). */
	private RedirSession screens(int bpp, boolean pause) throws Exception {
		// The noise is seeded by its row count, so noise and box share the same noise and differ
		// only in the box. That makes the third frame an RLE XOR update, while bars, with 100
		// noise rows, start the session.
		BufferedImage bars = picture(100, false), noise = picture(768, false), box = picture(768, true);
		start(bars);
		RedirSession s = session("admin", bpp);
		assertTrue(eventually(() -> shows(s, bars)));
		show(noise);
		assertTrue(eventually(() -> shows(s, noise)));
		if (pause) {
			s.videoSession.pauseRedirection();
			assertNotNull(bmc.waitFor("video: pause"));
		}
		// Updates are counted before the box is shown, so a frame that arrives during the pause
		// shows up as a higher count.
		int updates = Collections.frequency(calls, "videoUpdateCallback");
		show(box);
		if (pause) {
			Thread.sleep(500);
			assertEquals(updates, Collections.frequency(calls, "videoUpdateCallback"));
			assertEquals(VideoRedir.STATE_PAUSED, s.videoSession.getRedirectionState());
			s.videoSession.resumeRedirection();
		}
		assertTrue(eventually(() -> shows(s, box)));
		// The log order matches the pictures: bars as RLE, full noise as raw, and the box as RLE
		// XOR.
		assertNotNull(bmc.waitFor("frame 1, RLE,"));
		assertNotNull(bmc.waitFor("frame 2, raw"));
		assertNotNull(bmc.waitFor("frame 3, RLE XOR"));
		return s;
	}

	private RedirSession session(String password, int bpp) {
		return session("admin", password, bpp);
	}

	/** Starts a session whose callbacks record their names and arguments in calls. */
	private RedirSession session(String user, String password, int bpp) {
		RedirSession s = new RedirSession("127.0.0.1", user, password);
		s.setVideoParams(bpp, false);
		s.videoSession.addVideoCallbacks((VideoCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { VideoCallbacks.class }, (proxy, m, args) -> {
					calls.add(m.getName() + (args == null ? "" : Arrays.asList(args)));
					return null;
				}));
		s.startRedirection();
		return s;
	}

	private void start(BufferedImage image) throws Exception {
		picture = File.createTempFile("screen", ".png");
		show(image);
		bmc = StandInBmc.start("--picture=" + picture);
	}

	/** Replaces the stand-in's picture file at once. */
	private void show(BufferedImage image) throws Exception {
		// The picture field must already be set. The temporary file lies in the same directory, so
		// the atomic move replaces the PNG without the BMC ever reading it half written.
		File tmp = new File(picture + ".tmp");
		ImageIO.write(image, "png", tmp);
		Files.move(tmp.toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Noise (seeded by its rows) in the top rows, colour bars below, and an orange box when asked. */
	private static BufferedImage picture(int noiseRows, boolean box) {
		BufferedImage image = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
		// The same row count always gives the same noise.
		Random random = new Random(noiseRows);
		for (int y = 0; y < 768; y++)
			for (int x = 0; x < 1024; x++)
				image.setRGB(x, y, y < noiseRows ? random.nextInt() : x / 64 * 0x100F08);
		if (box) {
			Graphics2D g = image.createGraphics();
			g.setColor(Color.ORANGE);
			// The box covers x 100 to 399 and y 50 to 299, inside the noise area of the 768-row
			// pictures.
			g.fillRect(100, 50, 300, 250);
			g.dispose();
		}
		return image;
	}

	/** Whether the decoded raw buffer holds the picture as 5-5-5 (16 bpp) or 3-3-2 (8 bpp) pixels. */
	private static boolean shows(RedirSession s, BufferedImage image) {
		Decoder d = s.videoSession.screenDecoder;
		// There is no decoder before the first frame, so this returns false and eventually keeps
		// polling.
		if (d == null)
			return false;
		for (int i = 0; i < 1024 * 768; i++) {
			int rgb = image.getRGB(i % 1024, i / 1024), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
			// Pixel i is at x = i % 1024 and y = i / 1024. Orange (255, 200, 0) must decode as
			// 31<<10 | 25<<5 = 32544 at 16 bpp, and at 8 bpp as 7<<5 | 6<<2 = 248, stored as the
			// byte -8.
			if (d instanceof DecodeD4Ln16 ? ((DecodeD4Ln16) d).getRawBuffer()[i] != (r >> 3 << 10 | g >> 3 << 5 | b >> 3)
					: ((DecodeD4Ln8) d).getRawBuffer()[i] != (byte) (r >> 5 << 5 | g >> 5 << 2 | b >> 6))
				return false;
		}
		return true;
	}
}
