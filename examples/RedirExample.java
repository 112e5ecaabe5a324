/*
 * The library's example: a calling program that logs in to a BMC (or the stand-in BMC in stubs/),
 * saves the remote screen as a PNG, pauses and resumes it, types "ls" and Enter, clicks in the
 * middle of the screen, and stops. With bpp 0 it shows the
 * serial console instead and types a line on it. Given an ISO image (and a floppy image), it then
 * redirects them to the BMC for a few seconds; that needs the 32-bit JRE and
 * -Djava.library.path=target/native.
 *
 *     java RedirExample [host [user [password [bpp [file.png [cd.iso [floppy.img]]]]]]]
 *
 * Defaults: 127.0.0.1 admin admin 16 screen.png. The pixels are read as the stand-in sends them:
 * 5-5-5 RGB at 16 bpp, 3-3-2 RGB at 8 bpp. For a BMC of the AST2000 or AST2100 family (serverID 3
 * or 4) it saves the decoder's image instead, whatever the bpp.
 */
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.fennolio.redirection.DecodeD4Ln16;
import com.fennolio.redirection.DecodeD4Ln8;
import com.fennolio.redirection.DecodeSerial;
import com.fennolio.redirection.KeymouseRedir;
import com.fennolio.redirection.RedirSession;
import com.fennolio.redirection.VideoCallbacks;
import com.fennolio.redirection.VideoRedir;

public class RedirExample implements VideoCallbacks {
	private final Semaphore updates = new Semaphore(0);
	private volatile String error;
	private RedirSession session;

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		String user = args.length > 1 ? args[1] : "admin";
		String password = args.length > 2 ? args[2] : "admin";
		int bpp = args.length > 3 ? Integer.parseInt(args[3]) : 16;
		String png = args.length > 4 ? args[4] : "screen.png";

		RedirExample example = new RedirExample();
		RedirSession session = example.session = new RedirSession(host, user, password);
		// When a call throws, the session stops too, so that the program ends with its error.
		Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
			System.out.println(e.getMessage());
			session.stopHIDRedir();
			session.stopCDROMRedir();
			session.stopFloppyRedir();
			session.stopRedirection();
			System.exit(1);
		});
		session.setVideoParams(bpp, false);
		session.videoSession.addVideoCallbacks(example);
		session.startRedirection();
		while (!session.isRedirActive() && example.error == null)
			Thread.sleep(100);
		if (example.error != null) {
			System.out.println("Not connected: " + example.error);
			System.exit(1);
		}
		example.updates.tryAcquire(10, TimeUnit.SECONDS);

		if (bpp == 0) {
			DecodeSerial console = (DecodeSerial) session.videoSession.screenDecoder;
			System.out.print(console.getConsoleOutput());
			session.startHIDRedir(true);
			for (char c : "root\n".toCharArray()) {
				session.hidSession.sendKeyEvent(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.KEY_LOCATION_STANDARD, true, c);
				session.hidSession.sendKeyEvent(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.KEY_LOCATION_STANDARD, false, c);
			}
			Thread.sleep(1000);
			System.out.print(console.getConsoleOutput());
			session.stopHIDRedir();
		} else {
			save(session, bpp, png);
			System.out.println("Saved the remote screen to " + png);
			session.videoSession.pauseRedirection();
			System.out.println("Paused");
			Thread.sleep(1000);
			session.videoSession.resumeRedirection();
			System.out.println("Resumed");
			session.startHIDRedir(true);
			for (char c : "ls\n".toCharArray()) {
				session.hidSession.sendKeyEvent(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.KEY_LOCATION_STANDARD, true);
				session.hidSession.sendKeyEvent(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.KEY_LOCATION_STANDARD, false);
			}
			session.hidSession.sendMouseEvent(512, 384, 0, true);
			session.hidSession.sendMouseEvent(512, 384, KeymouseRedir.KEYMOUSE_BUTTON1, true);
			session.hidSession.sendMouseEvent(512, 384, 0, true);
			System.out.println("Typed ls and Enter, clicked at 512,384");
			session.stopHIDRedir();
		}
		if (args.length > 5) {
			System.out.println("CD-ROM " + args[5] + (session.startCDROMRedir(args[5], false) ? " redirected" : " cannot be opened"));
			if (args.length > 6)
				System.out.println("Floppy " + args[6] + (session.startFloppyRedir(args[6], false) ? " redirected" : " cannot be opened"));
			Thread.sleep(3000);
			session.stopCDROMRedir();
			session.stopFloppyRedir();
			System.out.println("Media redirection stopped");
		}
		session.stopRedirection();
	}

	/** Writes the decoded screen as a PNG, turning each raw pixel into 8-bit RGB. */
	private static void save(RedirSession session, int bpp, String png) throws Exception {
		VideoRedir video = session.videoSession;
		if (video.isAST2K() || video.isAST2100()) {
			ImageIO.write(video.isAST2K() ? video.vidclnt.m_decode.m_image : video.vidclnt_AST2100.m_decode.m_image,
					"png", new File(png));
			return;
		}
		BufferedImage image = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 1024 * 768; i++) {
			int p = bpp == 16 ? ((DecodeD4Ln16) session.videoSession.screenDecoder).getRawBuffer()[i]
					: ((DecodeD4Ln8) session.videoSession.screenDecoder).getRawBuffer()[i] & 0xFF;
			image.setRGB(i % 1024, i / 1024, bpp == 16
					? (p >> 10 & 31) * 255 / 31 << 16 | (p >> 5 & 31) * 255 / 31 << 8 | (p & 31) * 255 / 31
					: (p >> 5) * 255 / 7 << 16 | (p >> 2 & 7) * 255 / 7 << 8 | (p & 3) * 255 / 3);
		}
		ImageIO.write(image, "png", new File(png));
	}

	public void videoUpdateCallback() {
		updates.release();
	}

	public void videoErrorCallback(String message) {
		error = message;
	}

	public void maxSessionStatusCallback() {
		error = "the BMC has no free video session";
	}

	public void activeClientsCallback() {
		System.out.println("Active clients: " + session.videoSession.getActiveClients());
	}

	public void serialdWriteStatusCallback(int result, String owner) {
		System.out.println("Write lock " + (result == 1 ? "taken" : "not held") + ", owner '" + owner + "'");
	}

	public void videoResolutionChangeCallback(int width, int height, int depth, int fps, boolean encrypted) {}
	public void videoProtocolCallback(boolean isG3) {}
	public void videoEngineConfigsCallback() {}
	public void videoStatusCallback(String status) {}
	public void compressionModeCallback() {}
	public void videoStatusChangeCallback() {}
}
