package com.fennolio.redirection;

import static com.fennolio.redirection.Polling.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import com.fennolio.redirection.protocol.AST2000VideoEngineConfigs;

import standin.StandInBmc;

/** The remote screen of the AST2000 and AST2100 families (serverID 3 and 4). */
public class AstVideoTest {
	private static final int W = 320, H = 240;
	private StandInBmc bmc;
	/** The stand-in's picture file. */
	private File png;
	private RedirSession session;
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	@After
	public void stop() {
		session.stopRedirection();
		bmc.stop();
	}

	@Test
	public void ast2000ScreenEngineSettingsAndScaling() throws Exception {
		BufferedImage picture = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) { // grey 8x8 ramps and waves, tinted per 16x16 macroblock
				int g = 60 + (x / 8 * 71 + y / 8 * 31) % 100 + ((x / 8 + y / 8) % 4 == 0 ? wave(x) : (x % 8 + y % 8) * 4);
				int mx = x / 16, my = y / 16;
				picture.setRGB(x, y, new Color(g + mx * 37 % 81 - 40, g + my * 53 % 81 - 40, g + (mx + my) * 29 % 81 - 40).getRGB());
			}
		VideoRedir v = start("3", picture);
		assertTrue(eventually(() -> v.vidclnt != null && shows(v.vidclnt.m_decode.m_image, picture, false, 6)));
		assertEquals(1, v.getActiveClients());

		v.sendGetVideoEngineConfigs();
		assertTrue(eventually(() -> v.videngcfgs != null));
		AST2000VideoEngineConfigs c = v.videngcfgs;
		assertEquals(4, c.dct_quant_tbl_select);
		c.dct_quant_tbl_select = 7;
		v.videngcfgs = null;
		v.sendVideoParams(c);
		assertNotNull(bmc.waitFor("mode 2, table 7"));
		v.sendGetVideoEngineConfigs();
		assertTrue(eventually(() -> v.videngcfgs != null && v.videngcfgs.dct_quant_tbl_select == 7));

		v.sendVideoScaling(W, (short) 256, (short) 192);
		int[] w = new AST2000Scalar().CalculateFilterParam(W, 256, 0)[0];
		String filter = String.format("%02x%02x%02x%02x", w[0] & 255, w[1] & 255, w[2] & 255, w[3] & 255);
		assertNotNull(bmc.waitFor("scaling to 256x192, filters " + filter + " " + filter));
		assertNotNull(bmc.waitFor("320x240 scaled to 256x192"));
		resizeScreen();
		assertTrue(eventually(() -> showsResized(v.vidclnt.m_decode.m_image)));
	}

	@Test
	public void ast2000Rc4FramesInFragmentsAndColourCursor() throws Exception {
		BufferedImage picture = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) // light grey ramps
				picture.setRGB(x, y, (160 + x % 80 + y % 16) * 0x010101);
		VideoRedir v = start("3", picture, "--rc4=1", "--fragment=1000", "--cursor=colour");
		assertTrue(eventually(() -> v.vidclnt != null && shows(v.vidclnt.m_decode.m_image, picture, false, 6)));
		// the cursor's outline: orange (F0, 80, 00) at alpha 8 of 15 over the picture
		int rgb = v.vidclnt.m_decode.m_image.getRGB(0, 6), grey = picture.getRGB(0, 6) & 255;
		int[] orange = { 0xF0, 0x80, 0 };
		for (int i = 0; i < 3; i++)
			assertEquals(7 * grey / 15 + 8 * orange[i] / 15, (rgb >> (16 - 8 * i)) & 255, 4);
	}

	@Test
	public void ast2100Rc4JpegAndVqFramesAndCompressionMode() throws Exception {
		BufferedImage picture = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		int[] colours = { 0, 0xFFFFFF, 0xFF0000, 0x0000FF, 0xFFFF00 };
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) { // 8x8 blocks: one colour, two colours, a ramp and a wave
				int kind = (x / 8 + y / 8) % 3, c = x / 8 * 7 + y / 8 * 3;
				picture.setRGB(x, y, kind == 2 ? 0x406080 + (y % 8 * 3 + wave(x)) * 0x010101
						: colours[(kind == 1 && x % 8 > y % 8 ? c + 1 : c) % 5]);
			}
		VideoRedir v = start("4", picture, "--fragment=1000");
		assertTrue(eventually(() -> v.vidclnt_AST2100 != null && shows(v.vidclnt_AST2100.m_decode.m_image, picture, true, 6)));
		assertNotNull(bmc.waitFor("frame 1, 4:4:4, 800 VQ blocks, RC4"));
		// the client answers the frames' compression mode with its settings; then a change to mode 0
		assertNotNull(bmc.waitFor("compression mode 2, hardware cursor off 1, RC4 1, RC4 reset 1"));
		Arrays.fill(v.vidclnt_AST2100.m_decode.m_alovicaBuf, (byte) 0); // the next check waits for a new frame
		v.sendCompressionMode((byte) 0, (byte) 1, (byte) 0);
		assertNotNull(bmc.waitFor("differential 1, quality 16, table 7, sharp mode 1, sharp quality 16, sharp table 7, "
				+ "compression mode 0, hardware cursor off 1, RC4 1, RC4 reset 0"));
		// all blocks JPEG: the decoder's integer IDCT is off by up to 12 levels at hard two-colour edges
		assertTrue(eventually(() -> shows(v.vidclnt_AST2100.m_decode.m_image, picture, false, 16)));
		assertNotNull(bmc.waitFor("0 VQ blocks, RC4, mode 0"));
		v.sendVideoScaling(W, (short) 256, (short) 192);
		assertNotNull(bmc.waitFor("320x240 scaled to 256x192"));
		resizeScreen();
		assertTrue(eventually(() -> showsResized(v.vidclnt_AST2100.m_decode.m_image)));
	}

	@Test
	public void sessionLimitIsReported() throws Exception {
		bmc = StandInBmc.start("--id=3", "--sessions=0");
		session("admin");
		assertTrue(eventually(() -> calls.contains("maxSessionStatusCallback")));
		assertNotNull(bmc.waitFor("session limit reached"));
	}

	/** Starts the stand-in in a family with a picture and more options, and a session on it. */
	private VideoRedir start(String id, BufferedImage picture, String... options) throws Exception {
		png = File.createTempFile("screen", ".png");
		png.deleteOnExit();
		ImageIO.write(picture, "png", png);
		String[] args = Arrays.copyOf(options, options.length + 2);
		args[options.length] = "--id=" + id;
		args[options.length + 1] = "--picture=" + png;
		bmc = StandInBmc.start(args);
		return session("admin");
	}

	/** The host's screen turns 384x288, of one colour, while the client still scales it to 256x192. */
	private void resizeScreen() throws Exception {
		BufferedImage screen = new BufferedImage(384, 288, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 384 * 288; i++)
			screen.setRGB(i % 384, i / 384, 0x3060A0);
		File next = File.createTempFile("screen", ".png");
		ImageIO.write(screen, "png", next);
		Files.move(next.toPath(), png.toPath(), StandardCopyOption.REPLACE_EXISTING); // the stand-in reads it whole
	}

	/** Whether the image has the screen's new size, with the screen scaled to 256x192 at its top left. */
	private static boolean showsResized(BufferedImage image) {
		if (image.getWidth() != 384 || image.getHeight() != 288)
			return false;
		int rgb = image.getRGB(200, 150);
		return Math.abs((rgb >> 16 & 255) - 0x30) <= 6 && Math.abs((rgb >> 8 & 255) - 0x60) <= 6
				&& Math.abs((rgb & 255) - 0xA0) <= 6;
	}

	/** Starts a session whose callbacks record their names in calls. */
	private VideoRedir session(String password) {
		session = new RedirSession("127.0.0.1", "admin", password);
		session.videoSession.setVideoParams(16, false);
		session.videoSession.addVideoCallbacks((VideoCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { VideoCallbacks.class }, (proxy, m, args) -> {
					calls.add(m.getName());
					return null;
				}));
		session.startRedirection();
		return session.videoSession;
	}

	/** The DCT's sixth horizontal frequency across a block: a run of zeros before it in zigzag order. */
	private static int wave(int x) {
		return (int) Math.round(20 * Math.cos((x % 8 * 2 + 1) * 6 * Math.PI / 16));
	}

	/**
	 * Whether the decoded image shows the picture with the arrow cursor at the top left, pixel by
	 * pixel: JPEG blocks within loss levels, VQ blocks (one or two colours, when vq) exactly.
	 */
	private static boolean shows(BufferedImage image, BufferedImage picture, boolean vq, int loss) {
		if (image.getWidth() != W || (image.getRGB(2, 6) & 0xFFFFFF) != 0xF0F0F0)
			return false;
		for (int y = 0; y < H; y++)
			for (int x = y < 12 ? y + 1 : 0; x < W; x++)
				for (int shift = 0; shift < 24; shift += 8) {
					boolean jpeg = !vq || (x / 8 + y / 8) % 3 == 2;
					if (Math.abs((image.getRGB(x, y) >> shift & 255) - (picture.getRGB(x, y) >> shift & 255)) > (jpeg ? loss : 0))
						return false;
				}
		return true;
	}
}
