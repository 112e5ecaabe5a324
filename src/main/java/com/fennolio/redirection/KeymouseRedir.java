package com.fennolio.redirection;

import com.fennolio.redirection.protocol.HIDChallengeData;
import com.fennolio.redirection.protocol.HIDDevcaps;
import com.fennolio.redirection.protocol.HIDEncryptionChallenge;
import com.fennolio.redirection.protocol.HIDLoginData;
import com.fennolio.redirection.protocol.HIDMouseMode;
import com.fennolio.redirection.protocol.HIDPortcaps;
import com.fennolio.redirection.protocol.HIDProtocol;
import com.fennolio.redirection.protocol.HIDStartRedirection;
import com.fennolio.redirection.protocol.HIDTokenData;
import com.fennolio.redirection.protocol.IUSBHIDStatusPacket;
import com.fennolio.redirection.protocol.PacketMaster;
import com.fennolio.redirection.protocol.RedirPacket;
import com.fennolio.redirection.protocol.SerialSendKey;
import com.fennolio.redirection.protocol.SerialTakeWritelock;
import com.fennolio.redirection.protocol.TokenServices;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class KeymouseRedir extends Thread {
	private static final int PORT = 5121;
	/* The fundamental mode of operation. If false, the mouse is in
	 * 'relative' mode, if true, the mouse is in 'absolute' mode.
	 */
	private boolean absoluteMode = true;
	public MouseProcessor mouseProcessor;

	private PacketMaster packetMaster;
	private boolean redirActive = false;
	private boolean keyRedirActive = false;
	private boolean mouseRedirActive = false;
	private boolean isSerial = false; // Whether we're tied to a SerialD

	private KeyProcessor keyProcessor;

	private KeyboardCallbacks callbacks;

	private Thread ledSyncer;
	private volatile boolean stopping = false;

	private SecretKeySpec encryptionKey;
	private Cipher hidCipher;

	private TokenServices tokenSession;

	private HIDProtocol protocol;

	public static final int ID_UNKNOWN = 0;
	public static final int ID_AMIG3 = 1;
	public static final int ID_SUNSPBMC = 2;
	public static final int ID_AST2K = 3;
	public static final int ID_AST2100 = 4;

	public static final int KEYMOUSE_BUTTON1 = 1;
	public static final int KEYMOUSE_BUTTON2 = 4;
	public static final int KEYMOUSE_BUTTON3 = 2;

	public KeymouseRedir(boolean absoluteMode, boolean usbMode,
			TokenServices token) throws UnsupportedFeatureException {
		tokenSession = token;
		this.absoluteMode = absoluteMode;
		if (usbMode) {
			keyProcessor = new USBKeyProcessor();
			if (absoluteMode) {
				mouseProcessor = new USBAbsMouseProcessor();
			} else {
				mouseProcessor = new USBRelMouseProcessor();
			}
		} else {
			throw new UnsupportedFeatureException(
					"PS/2 keyboard and mouse are not supported in this software");
		}
	}

	public void setEncryptionKey(SecretKeySpec key) {
		encryptionKey = key;
	}

	public void setHidCipher(javax.crypto.Cipher cipher) {
		hidCipher = cipher;
	}

	public void setAutoKeybreakMode(boolean state) {
		if (keyProcessor != null)
			keyProcessor.setAutoKeybreakMode(state);
	}

	public boolean getAutoKeybreakMode() {
		if (keyProcessor != null)
			return keyProcessor.getAutoKeybreakMode();
		return false;
	}

	/**
	 * Establishes the HID socket connection to the given host.
	 * 
	 * @param hostIP
	 *            is the hostname of the AMI Remote-Control box
	 * 
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	protected void connectSock(String hostIP, int serverID, int serverVer)
			throws IOException, UnknownHostException {
		isSerial = false;
		protocol = new HIDProtocol(serverID, serverVer);

		packetMaster = new PacketMaster(hostIP, PORT, false, protocol, false,
				"hid");
		packetMaster.setupBuffers(1024, 1024);
		packetMaster.setBufferEndianness(ByteOrder.LITTLE_ENDIAN,
				ByteOrder.LITTLE_ENDIAN);
		packetMaster.connect();
	}

	/**
	 * Disconnects the currently established connections.
	 */
	protected void disconnectSock() {

		try {
			packetMaster.close();
		} catch (IOException e) {
			DebugOut.logCrit("hid", "Error closing connection: "
					+ e.getMessage());
			DebugOut.logWarn("hid", DebugOut.stackTraceToString(e));
		}
	}

	/**
	 * Attaches HID redirection to an existing serial PacketMaster instead of
	 * opening a socket of its own, and takes the write lock on it.
	 */
	public void attachRedirection(PacketMaster serialpkm) {

		DebugOut.logInfo("hid", "Attaching HID redirection to video");
		packetMaster = serialpkm; // Certain functions need to be done
									// differently for serial, mainly
									// wait/wakeup
		isSerial = true;
		// We're sharing the connection with serial redirection now
		try {
			SerialTakeWritelock writelock = new SerialTakeWritelock(SerialTakeWritelock.CMD_TAKE);
			packetMaster.sendPacket(writelock);
		} catch (Exception e) {
			DebugOut.logCrit("hid",
					"Got interrupted exception taking WriteLock: "
							+ e.getMessage());
		}
		redirActive = true;
	}

	/**
	 * Makes a HID redirection connection to the given host.
	 * 
	 * @param hostip
	 *            address of the host
	 * @param username
	 *            user name to log in with
	 * @param password
	 *            password associated with the user login
	 * @throws RedirectionException
	 */
	public void startRedirection(String hostip, String username,
			String password, int serverID, int serverVer)
			throws RedirectionException {
		try {
			DebugOut.logInfo("hid", "Starting HID redirection on " + hostip);
			connectSock(hostip, serverID, serverVer);

			if (!tokenSession.isConnectionOpen()) {
				try {
					tokenSession.connectTokend();
					if (!tokenSession.authenticateSession(username, password))
						throw new LoginFailureException(
								"Invalid username or password ", username);
				} catch (RedirectionException e) {
					DebugOut.logWarn("video", "Tokend connection failed");
				}
			}
			if (tokenSession.isConnectionOpen()) {
				byte[] token = tokenSession.getRedirectionToken();
				HIDTokenData hidtoken = new HIDTokenData(token, username);
				packetMaster.sendPacket(hidtoken);
				RedirPacket receivedPacket;
				receivedPacket = packetMaster.receivePacket();
				hidtoken = (HIDTokenData) receivedPacket;
				if (receivedPacket.getPacketStatus() != 0) {
					DebugOut.logWarn("video",
							" Redir Status : " + receivedPacket.getPacketStatus());
					throw new LoginFailureException(
							"Invalid Token or role ", username);
				}
			}

			// Send Device Caps packet
			HIDDevcaps devcaps = new HIDDevcaps();
			packetMaster.sendPacket(devcaps);

			RedirPacket receivedPacket;
			receivedPacket = packetMaster.receivePacket();
			devcaps = (HIDDevcaps) receivedPacket;
			if (receivedPacket.getPacketStatus() != 0)
				throw new RedirectionException(
						"Bad HIDDevCaps response status: "
								+ receivedPacket.getPacketStatus());
			DebugOut.logDebug("hid", "Got HIDDevCaps");

			// Send Port Caps packet
			HIDPortcaps portcaps = new HIDPortcaps();
			packetMaster.sendPacket(portcaps);

			receivedPacket = packetMaster.receivePacket();
			portcaps = (HIDPortcaps) receivedPacket;
			if (receivedPacket.getPacketStatus() != 0)
				throw new RedirectionException(
						"Bad HIDPortcaps response status: "
								+ receivedPacket.getPacketStatus());
			DebugOut.logDebug("hid", "Got HIDPortcaps");

			if (!tokenSession.isConnectionOpen()) {

				// Request and receive challenge
				HIDChallengeData challenge = new HIDChallengeData(username,
						serverID, serverVer);
				packetMaster.sendPacket(challenge);

				receivedPacket = packetMaster.receivePacket();
				challenge = (HIDChallengeData) receivedPacket;
				if (receivedPacket.getPacketStatus() != 0) {
					if (receivedPacket.getPacketStatus() == 1301)
						throw new LoginFailureException("Login timed out",
								username);
					else
						throw new RedirectionException(
								"Bad HIDChallengeData response status: "
										+ receivedPacket.getPacketStatus());
				}
				DebugOut.logDebug("hid", "Got HIDChallengeData");

				// Send login data packet
				HIDLoginData login;
				if (serverID == ID_SUNSPBMC || serverID == ID_AST2K
						|| serverID == ID_AST2100)
					login = new HIDLoginData(username, PasswordHasher
							.ChallengeDigestFromCleartext(challenge.challenge,
									password, challenge.salt), serverID,
							serverVer);
				else
					login = new HIDLoginData(username, PasswordHasher
							.ChallengeDigestFromCleartext(challenge.challenge,
									password), serverID, serverVer);

				packetMaster.sendPacket(login);

				receivedPacket = packetMaster.receivePacket();
				if (receivedPacket.getPacketStatus() != 0)
					throw new LoginFailureException(
							"Invalid username or password", username);
				DebugOut.logDebug("hid", "Got HIDLoginData");
			}

			// Enable encryption if the server says we support it
			if (devcaps.reserved[0] == 1) {
				try {
					hidCipher = javax.crypto.Cipher
							.getInstance("Blowfish/ECB/PKCS5Padding");

					// Send encryption challenge
					HIDEncryptionChallenge cryptChallenge = new HIDEncryptionChallenge(
							username, serverID, serverVer);
					packetMaster.sendPacket(cryptChallenge);

					receivedPacket = packetMaster.receivePacket();
					cryptChallenge = (HIDEncryptionChallenge) receivedPacket;
					if (receivedPacket.getPacketStatus() != 0)
						throw new RedirectionException(
								"Bad HIDEncryptionChallenge response status: "
										+ cryptChallenge.getPacketStatus());
					DebugOut.logDebug("hid", "Got HIDEncryptionChallenge");

					// Generate K2 encryption key
					byte challenge_data[];
					if (tokenSession.isConnectionOpen())
						challenge_data = tokenSession
								.getChallengeData(cryptChallenge.challenge);
					else
						challenge_data = cryptChallenge.challenge;

					byte[] keyBytes = com.fennolio.redirection.PasswordHasher.ChallengeDigestFromCleartext(
							challenge_data, username);
					encryptionKey = new javax.crypto.spec.SecretKeySpec(
							keyBytes, "Blowfish");
				} catch (NoSuchAlgorithmException e) {
					throw new UnsupportedFeatureException(
							"Keyboard encryption not supported by VM");
				} catch (NoSuchPaddingException e) {
					throw new UnsupportedFeatureException(
							"Keyboard encryption not supported by VM");
				}

			}

			// Send start redirection packet
			HIDStartRedirection start = new HIDStartRedirection(0, absoluteMode);

			packetMaster.sendPacket(start);

			receivedPacket = packetMaster.receivePacket();
			start = (HIDStartRedirection) receivedPacket;
			if (receivedPacket.getPacketStatus() != 0)
				throw new RedirectionException("Bad HIDStartRedirection status: "
						+ start.getPacketStatus());
			DebugOut.logDebug("hid", "Got HIDStartRedirection");

			if (start.absoluteMode)
				DebugOut.logInfo("hid", "Starting redirection in absolute mouse mode");
			else
				DebugOut.logInfo("hid", "Starting redrection in relative mouse mode");
			this.setAbsoluteMode(start.absoluteMode);
		} catch (IOException e) {
			throw new RedirectionException(e.getMessage());
		}

		DebugOut.logInfo("hid", "HID Redirection on " + hostip + " is active");
		redirActive = true;

		// Start monitoring for led updates
		ledSyncer = new Thread(this);
		ledSyncer.start();
	}

	/**
	 * Stops the mouse/keyboard redirection if previously activated.
	 */
	public void stopRedirection() {
		if (!redirActive)
			return;
		stopping = true;
		if (isSerial) {

			try {
				if (packetMaster.isOpen()) {
					SerialTakeWritelock writelock = new SerialTakeWritelock(SerialTakeWritelock.CMD_RELEASE);
					packetMaster.sendPacket(writelock);
				}
			} catch (Exception e) {
				DebugOut.logCrit("hid",
						"Got interrupted exception releasing WriteLock: "
								+ e.getMessage());
			}
		} else {
			packetMaster.wakeup();
			try {
				ledSyncer.join();
			} catch (InterruptedException e) {
				DebugOut.logCrit("hid",
						"Got interrupted exception joining ledSyncer: "
								+ e.getMessage());
			}

			disconnectSock();
		}
		redirActive = false;
		stopping = false;
	}

	/**
	 * Checks if the mouse redirection is active.
	 * 
	 * @return true if the redirection is active, false if not
	 */
	public boolean isRedirActive() {
		return redirActive;
	}

	/**
	 * This method runs in a thread since the method waits for data from the
	 * socket.
	 */
	@Override
	public void run() {
		while (!stopping) {
			try {
				RedirPacket packet = packetMaster.receivePacket();
				if (packet != null && !stopping
						&& (callbacks != null)) {

					// toggle the mouse mode
					if (packet.getPacketStatus() == HIDProtocol.HID_EMOUSE_DATA_ERROR) {
						DebugOut.logDebug("hid",
								"RUN(), get HID_EMOUSE_DATA_ERROR ");
						if (absoluteMode) {
							setAbsoluteMode(false);
						} else {
							setAbsoluteMode(true);
						}

					} else {
						DebugOut.logDebug("hid",
								"RUN(), call back !null and !HID_DATA_ERROR ");
						if (packet instanceof IUSBHIDStatusPacket) {
							callbacks
									.gotStatusPacket(((IUSBHIDStatusPacket) packet).hidStatus);
						} else if (packet instanceof HIDMouseMode) {

							callbacks
									.gotStatusPacket(((HIDMouseMode) packet).hidStatus);
						}
					}
				}
			} catch (IOException e) {
				if (callbacks != null) {
					callbacks.keyboardErrorCallback(e.getMessage());
				}
			} catch (RedirectionException e) {
				if (callbacks != null) {
					callbacks.keyboardErrorCallback(e.getMessage());
				}
			}
		}
	}

	/**
	 * Sends a key event to the socket <br />
	 * The keyCodes and the keyLocations are defined in the java.awt.KeyEvent
	 * class
	 * 
	 * @param keyCode
	 *            is one of the key codes defined in the java.awt.Event
	 *            specification.
	 * @param keyLocation
	 *            is one of the Key location constants defined in KeyEvent
	 * @param pressed
	 *            is true if the key is pressed, false if it isreleased.
	 * @param keyChar
	 *            is the Unicode character entered.
	 * 
	 * @throws IOException
	 */
	public void sendKeyEvent(int keyCode, int keyLocation, boolean pressed,
			char keyChar) throws IOException, RedirectionException {
		RedirPacket keyPacket = null;
		if (isSerial) {
			keyPacket = new SerialSendKey(keyChar, keyCode, keyLocation,
					pressed);
		} else {

			keyPacket = keyProcessor.convertKeyCode(keyCode, keyLocation,
					pressed);
		}

		if (keyPacket == null) {
			DebugOut.logInfo("hid", "enter keypacvket == null");
			return;
		}
		callSendPacket(keyPacket);

		// Send the follow-up packet the key processor asks for
		if (keyProcessor.getSendAgain()) {
			DebugOut
					.logInfo("hid", "enter USBKeyProcessor.SendAgain in SendKeyEvent");
			keyPacket = keyProcessor.forSpecialKeys();
			keyProcessor.setSendAgain(false);
			if (keyPacket == null) {
				DebugOut.logInfo("hid", "enter keypacket == null");

				return;
			}

			callSendPacket(keyPacket);
		}

	}

	/**
	 * 
	 * Wrapper for sendKeyEvent, default keyChar for backwards compatibility.
	 */
	public void sendKeyEvent(int keyCode, int keyLocation, boolean pressed)
			throws IOException, RedirectionException {
		sendKeyEvent(keyCode, keyLocation, pressed, '\0');

	}

	private void callSendPacket(RedirPacket keyPacket)
			throws RedirectionException, IOException {
		try {
			if (encryptionKey != null) {
				DebugOut.logDebug("seriald", "callSendPacket: Using encryption.");
				keyPacket.setEncryptionMethod(hidCipher, encryptionKey);
			}
			packetMaster.sendPacket(keyPacket);
		} catch (EncryptionException e) {
			hidCipher = null;
			encryptionKey = null;
			DebugOut.logDebug("seriald",
					"callSendPacket: Reverting to no encryption.");
			throw new RedirectionException(
					"Encryption error encountered, disabling HID encryption: "
							+ e.getMessage());
		}

	}

	/**
	 * Sends a mouse event to the socket
	 * 
	 * @param x
	 *            is the X co-ordinate of the mouse click
	 * @param y
	 *            is the Y co-ordinate of the mouse click
	 * @param buttonStatus
	 *            Bitmask of mouse button states.
	 * @param isG3
	 *            whether this is connected to G3 hardware
	 * @throws IOException
	 */
	public void sendMouseEvent(int x, int y, int buttonStatus, boolean isG3)
			throws IOException, RedirectionException {
		RedirPacket[] mousePackets = mouseProcessor.packageMouseData(x, y,
				buttonStatus, isG3);

		if (mousePackets == null) {
			DebugOut.logCrit("hid", "Cannot package mouse data");
			return;
		}
		try {
			if (encryptionKey != null) {
				for (int i = 0; i < mousePackets.length; i++) {
					mousePackets[i].setEncryptionMethod(hidCipher,
							encryptionKey);
				}
			}
			for (int i = 0; i < mousePackets.length; i++) {
				packetMaster.sendPacket(mousePackets[i]);
			}
		} catch (EncryptionException e) {
			hidCipher = null;
			encryptionKey = null;
			DebugOut.logDebug("seriald", "sendMouseEvent: Reverting to no encryption.");
			throw new RedirectionException(
					"Encryption error encountered, disabling HID encryption: "
							+ e.getMessage());
		}

	}

	/**
	 * Sends a mouse event to the socket WITHOUT button info
	 * 
	 * @param x
	 *            is the X co-ordinate of the mouse click
	 * @param y
	 *            is the Y co-ordinate of the mouse click
	 * @param isG3
	 *            Whether this is connected to G3 hardware
	 * @throws IOException
	 */
	public void sendMouseEvent(int x, int y, boolean isG3)
			throws IOException, RedirectionException {
		RedirPacket[] mousePackets = mouseProcessor.packageMouseData(x, y,
				isG3);

		if (mousePackets == null) {
			DebugOut.logCrit("hid", "Cannot package mouse data");
			return;
		}
		try {
			if (encryptionKey != null) {
				for (int i = 0; i < mousePackets.length; i++) {
					mousePackets[i].setEncryptionMethod(hidCipher,
							encryptionKey);
				}
			}
			for (int i = 0; i < mousePackets.length; i++) {
				packetMaster.sendPacket(mousePackets[i]);
			}
		} catch (EncryptionException e) {
			hidCipher = null;
			encryptionKey = null;
			DebugOut.logDebug("seriald", "sendMouseEvent: Reverting to no encryption.");
			throw new RedirectionException(
					"Encryption error encountered, disabling HID encryption: "
							+ e.getMessage());
		}

	}

	/*
	 * The following methods deal with mode switching.
	 */
	/**
	 * Returns the mouse redirection mode.
	 * 
	 * @return true if absolute mode, false if relative mode.
	 */
	public boolean isAbsoluteMode() {
		return absoluteMode;
	}

	/**
	 * Indicates whether we are currently redirecting keys to the BMC
	 */
	public boolean isKeyRedirActive() {
		return keyRedirActive;
	}

	/**
	 * Used to temporarily enable/disable key redirection Key events will be
	 * forwarded to parent
	 */
	public void setKeyRedir(boolean active) {
		keyRedirActive = active;
	}

	/**
	 * Indicates whether we are currently redirecting mouse to the BMC
	 */
	public boolean isMouseRedirActive() {
		return mouseRedirActive;
	}

	/**
	 * Used to temporarily enable/disable mouse redirection.
	 */
	public void setMouseRedir(boolean active) {
		mouseRedirActive = active;
	}

	/**
	 * Sets the mouse redirection mode. This method will send a mode change
	 * packet to the BMC if redirection is active, otherwise, it will just set
	 * the mode to be used when redirection starts.
	 * 
	 * @param absoluteMode
	 *            See description of the absoluteMode variable above.
	 */
	public void setAbsoluteMode(boolean absoluteMode) {
		DebugOut.logDebug("hid", "setAbsoluteMode, absoluteMode is "
				+ absoluteMode);
		if (this.absoluteMode != absoluteMode) {
			if (redirActive && !isSerial) {
				HIDMouseMode modePacket;
				if (absoluteMode) {
					modePacket = new HIDMouseMode(HIDMouseMode.MODE_ABSOLUTE);
				} else {
					modePacket = new HIDMouseMode(HIDMouseMode.MODE_RELATIVE);
				}
				try {
					DebugOut.logDebug("hid", "setAbsoluteMode, sent new data packet");
					packetMaster.sendPacket(modePacket);
				} catch (IOException e) {
					DebugOut.logCrit("hid",
							"Got IOException writing mode change packet: "
									+ e.getMessage());
					return;
				} catch (EncryptionException e) {
					DebugOut.logDebug("hid", "Got encryption exception");
				}
			}
			if (absoluteMode)
				mouseProcessor = new USBAbsMouseProcessor();
			else
				mouseProcessor = new USBRelMouseProcessor();
			this.absoluteMode = absoluteMode;
			DebugOut.logDebug("hid", "setAbsoluteMode, absolute mode == " + this.absoluteMode);
		}
	}

	/**
	 * Adds callback functions to the object.
	 * 
	 * @param callbacks
	 */
	public void addKeyboardCallbacks(KeyboardCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public KeyboardCallbacks getKeyboardCallbacks() {
		return callbacks;
	}
}
