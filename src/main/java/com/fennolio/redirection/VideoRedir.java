/*
 * Runs one video or serial-console redirection session with a remote server on its own thread.
 * startRedirection stores the host and credentials and starts a thread whose run calls negotiation
 * to connect, authenticate and choose a protocol. run then loops, reading one packet per pass,
 * until the volatile stopping flag is set. The server's device capabilities choose between two
 * paths. One is an AST2000-style path that feeds frame fragments to an AST2000Video or
 * AST2100Video client. The other decodes screen or console data through screenDecoder from a read
 * buffer that PacketMaster shares. Every state change goes through setRedirectionState, which
 * fires videoStatusChangeCallback; stopRedirection and videoDisconnect tear the session down.
 */
package com.fennolio.redirection;

import com.fennolio.redirection.protocol.AST2000ActiveClients;
import com.fennolio.redirection.protocol.AST2000CursorData;
import com.fennolio.redirection.protocol.AST2000DummyData;
import com.fennolio.redirection.protocol.AST2000FragData;
import com.fennolio.redirection.protocol.AST2000IVTPHeader;
import com.fennolio.redirection.protocol.AST2000KVMProtocol;
import com.fennolio.redirection.protocol.AST2000MouseModeRequestData;
import com.fennolio.redirection.protocol.AST2000PauseRedirection;
import com.fennolio.redirection.protocol.AST2000ResumeRedirection;
import com.fennolio.redirection.protocol.AST2000ServerInfo;
import com.fennolio.redirection.protocol.AST2000VideoEngineConfigs;
import com.fennolio.redirection.protocol.AST2000VideoScalarFilter;
import com.fennolio.redirection.protocol.AST2100VideoEngineConfigs;
import com.fennolio.redirection.protocol.ActiveClients;
import com.fennolio.redirection.protocol.ChallengeData;
import com.fennolio.redirection.protocol.ConsoleOutput;
import com.fennolio.redirection.protocol.DeviceCapabilities;
import com.fennolio.redirection.protocol.LoginData;
import com.fennolio.redirection.protocol.PacketMaster;
import com.fennolio.redirection.protocol.PaletteInfo;
import com.fennolio.redirection.protocol.PauseRedirection;
import com.fennolio.redirection.protocol.PortCapabilities;
import com.fennolio.redirection.protocol.RC4Key;
import com.fennolio.redirection.protocol.RedirPacket;
import com.fennolio.redirection.protocol.RedirProtocol;
import com.fennolio.redirection.protocol.ResumeRedirection;
import com.fennolio.redirection.protocol.SerialEncryptionChallenge;
import com.fennolio.redirection.protocol.SerialWritelockStatus;
import com.fennolio.redirection.protocol.StartRedirection;
import com.fennolio.redirection.protocol.StopRedirection;
import com.fennolio.redirection.protocol.TakeScreen;
import com.fennolio.redirection.protocol.TokenAuthData;
import com.fennolio.redirection.protocol.TokenServices;
import com.fennolio.redirection.protocol.VideoProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class VideoRedir extends Thread
{
	/**
	 * Set only on the non-AST path of negotiation, chosen by bpp; processPacket decodes every
	 * screen and console packet through it.
	 */
	public Decoder screenDecoder;

	/**
	 * Values compared against serverID, which negotiation fills from AST2000ServerInfo or from the
	 * PortCapabilities reply header.
	 */
	public static final int ID_UNKNOWN = 0;
	public static final int ID_AMIG3 = 1;
	public static final int ID_SUNSPBMC = 2;
	public static final int ID_AST2K = 3;
	public static final int ID_AST2100 = 4;

	/**
	 * Default of 10 * 1024 * 1024 = 10485760, sent as the last StartRedirection argument.
	 */
	private int bandwidth = 10 * 1024 * 1024;
	/**
	 * 0 selects serial-console mode: port 7579, DecodeSerial, and no PaletteInfo reply is awaited;
	 * 8 and 16 are the only other values setVideoParams and setBpp accept.
	 */
	private int bpp;
	private boolean compressed;
	private int videoHeight;
	private int videoWidth;
	private boolean redirActive = false;
	/**
	 * Volatile because the thread calling stopRedirection writes it while the loop in run reads it
	 * on redirThread.
	 */
	private volatile boolean stopping = false;
	private Thread redirThread;

	/**
	 * packetReadBuffer is sized in setVideoParams; rleData is a slice sharing its bytes, and
	 * processPacket narrows its limit for each packet.
	 */
	private ByteBuffer packetReadBuffer;
	private ByteBuffer rleData;
	private ByteBuffer packetWriteBuffer;
	private int activeClients = 0;
	private String hostname;
	private VideoCallbacks videoCallbacks;
	/**
	 * Stays ID_SUNSPBMC until negotiation overwrites it; isAST2K and isAST2100 then pick the
	 * packet loop in run and the digest form at login.
	 */
	private int serverID = ID_SUNSPBMC;
	/**
	 * Last compression mode read from the AST2100 client; kvmprocessPacketAST2100 compares against
	 * it to spot a change.
	 */
	private byte CompressionMode = 0;
	public PacketMaster packetMaster;
	private int serverVer = 2;

	/**
	 * Reassigned in videoConnect from bpp before each connection.
	 */
	private int PORT = 7578;
	private static final int VIDEO_TIMEOUT = 60;
	private static final int MAX_RLE_SIZE = 1572864; 

	/**
	 * The states are ordered so that range checks work: isConnected uses >= STATE_CONNECTED and
	 * isRedirActive uses >= STATE_REDIRECTION_ACTIVE, so STATE_PAUSED counts as both connected and
	 * active.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_START_REDIRECTION = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_NEGOTIATING = 4;
	public static final int STATE_REDIRECTION_ACTIVE = 5;
	public static final int STATE_PAUSED = 6;

	private RedirProtocol videoProtocol;

	private ByteBuffer packetKVMReadBuffer;
	private ByteBuffer packetKVMWriteBuffer;
	/**
	 * Allocated in negotiation only when the server reports AST2000-style capabilities, with two
	 * bytes beyond MAX_FRAGDATA_SIZE, and handed to AST2000KVMProtocol.
	 */
	private ByteBuffer fragData;
	private static final int MAX_FRAGDATA_SIZE = 3840000; 
	private RedirProtocol kvmProtocol;
	public AST2000Video vidclnt;


	public AST2000VideoEngineConfigs videngcfgs;

	/**
	 * Overwritten in sendVideoScaling by AST2000Scalar.CalculateFilterParam; only row 0, columns 0
	 * to 3, are read.
	 */
	private int WMat[][] = new int[16][8];
	/**
	 * Holds the current STATE_* value; assign it only through setRedirectionState so the status
	 * callback fires.
	 */
	@SuppressWarnings("unused")
	private int redirectionState;
	private String username;
	private String password;
	/**
	 * Set true in run when the session ends on MaxSessionException or RedirectionException; no
	 * method here sets it back to false.
	 */
	private boolean redirFailed = false;
	public boolean firstClient = false;
	public AST2100Video vidclnt_AST2100;
	private static String LoginDeniedMessage = "Unable to login, check username and password then try again.";
	private RC4Key rc4key;
	private boolean RC4State;
	private TokenServices tokenSession;

	/**
	 * Becomes true when the tokend connection fails; negotiation then skips session
	 * authentication, and videoDisconnect skips tokenSession.shutDown.
	 */
	private boolean isOldServer = false;

	/**
	 * Set in negotiation only when devcaps.reserved[0] is 0 and reserved[1] is 1; hidCipher and
	 * encryptionKey are then built on the serial path and exposed through the getters.
	 */
	private boolean useSerialEncryption = false;
	private SecretKeySpec encryptionKey = null;
	private Cipher hidCipher = null;
	/**
	 * When true, the next compression-mode change detected in kvmprocessPacketAST2100 is not sent
	 * back to the server, and the flag is cleared.
	 */
	public boolean guiResetCompMode = false;

	/**
	 * Leaves the buffers and videoProtocol null; videoConnect passes both to PacketMaster, so
	 * setVideoParams has to run before startRedirection.
	 */
	public VideoRedir(TokenServices token)
	{
		super();
		tokenSession = token;
		this.setRedirectionState(STATE_DISCONNECTED);
	}

	/**
	 * A rejected bpp falls back to 16 bpp uncompressed: for example, bpp 24 makes setVideoParams
	 * return false, so buffers are built for 16.
	 */
	public VideoRedir(TokenServices token, int bpp, boolean compressed)
	{
		super();
		tokenSession = token;

		if(!setVideoParams(bpp, compressed))
		{
			setVideoParams(16, false);
		}
	}

	public boolean isSerial()
	{
		// A depth of 0 stands for the serial-console mode throughout this class.
		if (bpp == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * The fields are assigned before validation, so a rejected bpp is still stored in this.bpp
	 * while the buffers and videoProtocol stay as they were.
	 */
	public boolean setVideoParams(int bpp, boolean compressed)
	{
		int packetOffset; 

		this.bpp = bpp;
		this.compressed = compressed;

		if(bpp != 8 && bpp != 16 && bpp != 0)
			return false;
		
		// Header room is 6 bytes for serial and 3 * 4 + 8 = 20 otherwise; with the 24 extra bytes,
		// rleData starts at offset 44 for 8 or 16 bpp and has exactly MAX_RLE_SIZE bytes of
		// capacity.
		if(bpp == 0)
		{
			packetOffset = 6;
		}
		else
		{
			packetOffset = 3 * 4 + 8;
		}

		packetReadBuffer = ByteBuffer.allocateDirect(MAX_RLE_SIZE + 24 + packetOffset);
		packetWriteBuffer = ByteBuffer.allocateDirect(1024);

		// Only the parent buffer is little-endian; a ByteBuffer slice does not carry the parent's
		// order and starts big-endian.
		packetReadBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// rleData is a view of the read buffer starting past the packet header
		packetReadBuffer.position(24 + packetOffset);
		// The slice shares content with packetReadBuffer, so bytes received into the read buffer
		// show up in rleData without copying; VideoProtocol is built over this slice.
		rleData = packetReadBuffer.slice();
		// Restores position 0 so the next receive fills the buffer from the header onward.
		packetReadBuffer.rewind();
		videoProtocol = new VideoProtocol(rleData);

		return true;
	}

	public void setBandwidth(int bandwidth)
	{
		this.bandwidth = bandwidth;
	}

	public int getBandwidth()
	{
		return bandwidth;
	}

	public javax.crypto.Cipher getHidCipher()
	{
		return hidCipher;
	}

	public javax.crypto.spec.SecretKeySpec getEncryptionKey()
	{
		return encryptionKey;
	}

	/**
	 * Ignores the call only when the state is active or paused; a call made while connecting or
	 * negotiating is not rejected. A new Thread wraps this object as its Runnable, so run executes
	 * on redirThread and not on this Thread object.
	 */
	public synchronized void startRedirection(String host, String username, String password)
	{
		if (this.isRedirActive())
			return;

		setRedirectionState(STATE_START_REDIRECTION);
		hostname = host;
		this.username = username;
		this.password = password;

		DebugOut.logDebug("video", "Creating and starting the thread");
		redirThread = new Thread(this);
		redirThread.setName("Video redir on " + host);
		redirThread.start();
		Thread.yield();
	}

	/**
	 * Performs the whole handshake under this object's monitor, so startRedirection and
	 * stopRedirection called from other threads wait until it returns. It returns 0 on every
	 * normal path and reports failures as exceptions. The finally block closes the link unless the
	 * state reached STATE_REDIRECTION_ACTIVE.
	 */
	private synchronized int negotiation() throws RedirectionException
	{
		try
		{
			RedirPacket receivedPacket;

			DebugOut.logDebug("video", "Starting video redirection on " + hostname);

			videoConnect(hostname);

			// A failed tokend connection is not fatal; it only marks the server as old, so the
			// session login below is skipped.
			if (tokenSession.isConnectionOpen() == false)
			{
				try
				{
					tokenSession.connectTokend();
				}
				catch (RedirectionException re)
				{
					isOldServer = true;

					DebugOut.logDebug("video", "server is old");

					DebugOut.logWarn("video", "Tokend connection failed "
							+ re.getMessage());
				}
			}

			if (isOldServer == false)
			{
				DebugOut.logDebug("video", "server is NOT old");
				if (!tokenSession.authenticateSession(username, password))
				{
					throw new LoginFailureException(LoginDeniedMessage, username);
				}
			}

			setRedirectionState(STATE_NEGOTIATING);

			
			// Casting before the null check is legal, because casting null gives null, so a null
			// reply still reaches the check below.
			DeviceCapabilities devcaps = new DeviceCapabilities();
			packetMaster.sendPacket(devcaps);
			receivedPacket = packetMaster.receivePacket();
			devcaps = (DeviceCapabilities) receivedPacket;
			if (receivedPacket == null)
			{
				throw new RedirectionException("Login interrupted");
			}
			if(receivedPacket.getPacketStatus() != 0)
			{
				throw new RedirectionException("Bad DeviceCapabilities response status: " + receivedPacket.getPacketStatus());
			}
			DebugOut.logDebug("video", "Got devcaps");

			// reserved[0] == 1 selects the AST2000-style path, where reserved[1] == 1 means the
			// server has no free session.
			if (devcaps.reserved[0] == 1)	
			{
				DebugOut.logDebug("video", "video server is AST2000 adviserd");

				if(devcaps.reserved[1] == 1) 
				{
					throw new MaxSessionException("The maximum number of connections has been reached");
				}
				fragData = ByteBuffer.allocateDirect(MAX_FRAGDATA_SIZE + 2);
				kvmProtocol = new AST2000KVMProtocol(fragData);
				// The protocol is switched before the next receive, so ServerInfo and every later
				// packet are parsed by AST2000KVMProtocol.
				packetMaster.setProtocol(kvmProtocol);

				receivedPacket = packetMaster.receivePacket();

				AST2000ServerInfo serverInfo = (AST2000ServerInfo) receivedPacket;

				if (receivedPacket == null)
				{
					throw new RedirectionException("Login interrupted");
				}

				if(receivedPacket.getPacketStatus() != 0)
				{
					throw new RedirectionException("Bad ServerInfo response status: " + receivedPacket.getPacketStatus());
				}
				DebugOut.logDebug("video", "Got serverInfo");

				serverID = serverInfo.serverID;
				serverVer = serverInfo.serverVersion;
				DebugOut.logDebug("video", "video serverID = " + serverID);

			} 
			else
			{
				DebugOut.logDebug("video", "video server is AMI G3-based");

				
				// Other servers report their serverID and version in the PortCapabilities reply
				// header; when clients > 0, the running session's bpp and compression are adopted,
				// and compression is then refused.
				PortCapabilities portcaps = new PortCapabilities();
				packetMaster.sendPacket(portcaps);
				receivedPacket = packetMaster.receivePacket();
				if (receivedPacket == null)
				{
					throw new RedirectionException("Login interrupted");
				}
				if(receivedPacket.getPacketStatus() != 0)
				{
					throw new RedirectionException("Bad PortCapabilities response status: " + receivedPacket.getPacketStatus());
				}
				serverID = receivedPacket.header.serverID;
				serverVer = receivedPacket.header.serverVer;
				portcaps = (PortCapabilities) receivedPacket;
				DebugOut.logDebug("video", "Got portcaps");

				
				if(portcaps.clients > 0)
				{
					this.bpp = portcaps.bpp;
					if(portcaps.compression == 0)
						this.compressed = false;
					else
						this.compressed = true;

					if(this.compressed)
					{
						throw new UnsupportedFeatureException("Compression is not supported in this client");
					}
				}
			}

			// This can only hold on the non-AST branch, because that branch is taken when
			// reserved[0] is 0.
			if (devcaps.reserved[0] == 0 && devcaps.reserved[1] == 1)	
			{
				this.useSerialEncryption = true;
			}


			// Token authentication replaces the password with the literal "token", which becomes
			// the cleartext for the challenge digest below.
			if(tokenSession.isConnectionOpen())
			{
				byte[] token = tokenSession.getRedirectionToken();

				TokenAuthData tokenData = new TokenAuthData(token, serverID);

				packetMaster.sendPacket(tokenData);

				receivedPacket = packetMaster.receivePacket();
				if(receivedPacket == null)
				{
					throw new RedirectionException("Token Authentication Interrupted");
				}
				else if(receivedPacket.getPacketStatus() != 0)
				{
					throw new RedirectionException("Token Authentication Failure");
				}
				else
				{
					this.password = new String("token");
				}
			}

			// The video client is created only after serverID is final; for AST2100 the RC4 key is
			// cleared until login decides whether one is fetched.
			if (isAST2K())
			{
				vidclnt = new AST2000Video();
			}
			else if(isAST2100())
			{
				vidclnt_AST2100 = new AST2100Video();
				rc4key = null;
				RC4State = true;
				vidclnt_AST2100.setServerID(serverID);
			}

			// The callback gets true for serial mode or any server that is neither AST2K nor
			// AST2100.
			if(videoCallbacks != null)
			{
				if(bpp == 0)
				{
					DebugOut.logDebug("video", "set isG3 true");
					videoCallbacks.videoProtocolCallback(true);
				} else
				{
					videoCallbacks.videoProtocolCallback(!(isAST2K() || isAST2100()));
				}
			}

			
			DebugOut.logDebug("video", "sending ChallengeData for " + username);
			ChallengeData challenge = new ChallengeData(username, serverID, serverVer);
			packetMaster.sendPacket(challenge);
			receivedPacket = packetMaster.receivePacket();
			if (receivedPacket == null)
			{
				throw new RedirectionException("Login interrupted");
			}
			if(receivedPacket.getPacketStatus() != 0)
			{
				// A status of VIDEOD_EAUTH or 2 is treated as bad credentials; any other nonzero
				// status is a protocol error.
				if(receivedPacket.getPacketStatus() == VideoProtocol.VIDEOD_EAUTH || receivedPacket.getPacketStatus() == 2)
					throw new LoginFailureException(LoginDeniedMessage, username);
				else
					throw new RedirectionException("Bad ChallengeData response status: " + receivedPacket.getPacketStatus());
			}
			challenge = (ChallengeData) receivedPacket;
			DebugOut.logDebug("video", "Got challenge");

			
			LoginData login;
			// SunSPBMC, AST2K and AST2100 use the salted digest; every other serverID, such as
			// ID_AMIG3 or ID_UNKNOWN, uses the unsalted one.
			if (isSunSPBMC() || isAST2K() || isAST2100() )
			{
				login = new LoginData(username, PasswordHasher.ChallengeDigestFromCleartext(
						challenge.challenge, password, challenge.salt), serverID, serverVer);
			}
			else
			{
				login =new LoginData(username, PasswordHasher.ChallengeDigestFromCleartext(
						challenge.challenge, password), serverID, serverVer);
			}
			packetMaster.sendPacket(login);
			receivedPacket = packetMaster.receivePacket();
			if (receivedPacket == null)
			{
				throw new RedirectionException("Login interrupted");
			}
			if(receivedPacket.getPacketStatus() != 0)
			{
				throw new LoginFailureException(LoginDeniedMessage, username);
			}
			DebugOut.logDebug("video", "Got login");

			if (isAST2K() || isAST2100())
			{
				// A login reply carrying an active-client count copies it into the video client; a
				// count of 1 marks this session as the first client.
				switch(receivedPacket.getPacketCommand())
				{
				case AST2000KVMProtocol.ADVISER_LOGIN:
					if(receivedPacket.getPacketStatus() == VideoProtocol.VIDEOD_EAUTH)
						throw new LoginFailureException(LoginDeniedMessage, username);
					break;

				case AST2000KVMProtocol.ADVISER_NUM_ACTIVE_CLIENTS:
					AST2000ActiveClients clientsUpdate = (AST2000ActiveClients) receivedPacket;
					this.activeClients = clientsUpdate.activeClients;

					if(isAST2100())
					{
						vidclnt_AST2100.activeClients = this.activeClients;
					} else
					{
						vidclnt.activeClients = this.activeClients;
					}

					
					if(this.activeClients == 1)
						this.firstClient=true;

					if(videoCallbacks != null)
						videoCallbacks.activeClientsCallback();
					break;
				}
			
				if (isAST2100())
				{
					// The RC4 key comes over a separate SSL exchange with the same host on port
					// 5555; a read result of -1 aborts after shutDown, otherwise the dynamic key
					// goes to the AST2100 client.
					if (vidclnt_AST2100.isRC4Enable()) {
						DebugOut.logDebug("video", "ast2100 and rc4enabled");
						rc4key = new RC4Key(hostname, 5555);
						rc4key.initSSL();
						int retCount = rc4key.onSSLRead();
						if(retCount == -1)
						{
							rc4key.shutDown();
							throw new RedirectionException("Server is not ready to read, please try restarting redirection later");
						}
						rc4key.shutDown();
						vidclnt_AST2100.setRC4Key(rc4key.RC4DynamicKey());
					}
				}


				// Sends a zero-length request for the USB mouse mode; no reply is read here.
				AST2000IVTPHeader MouseModeReqHeader = new AST2000IVTPHeader(AST2000KVMProtocol.ADVISER_GET_USB_MOUSE_MODE, 1, (short) 0);
				AST2000MouseModeRequestData MouseModeReqPkt = new AST2000MouseModeRequestData(MouseModeReqHeader);
				packetMaster.sendPacket(MouseModeReqPkt);

				DebugOut.logDebug("video", "exiting negotiation()");

				// Returning with the state active keeps the connection open, because the finally
				// block closes it only in other states.
				setRedirectionState(STATE_REDIRECTION_ACTIVE);
				DebugOut.logInfo("video", "Video redirection startup complete");
				return 0;

			} 
			else 
			{
				// Each decoder starts at 1024 x 768, chosen by bpp; any other depth ends
				// negotiation with UnsupportedFeatureException.
				if(bpp == 16)
				{
					screenDecoder = new DecodeD4Ln16(1024, 768, 0);
				}
				else if(bpp == 8)
				{
					screenDecoder = new DecodeD4Ln8(1024, 768, 0);
				}
				else if(this.bpp == 0)
				{
					screenDecoder = new DecodeSerial();
				} else
				{
					throw new UnsupportedFeatureException("Requested color depth " + bpp + " is not supported");
				}

				// Builds a Blowfish/ECB cipher. The server challenge is passed through
				// tokenSession when that connection is open, and its digest with the username
				// becomes the key; a JCE without Blowfish or the padding gives
				// UnsupportedFeatureException.
				if(this.useSerialEncryption)
				{
					DebugOut.logDebug("seriald", "seriald supports encryption");

					try
					{

						hidCipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");

						SerialEncryptionChallenge cryptChallenge = new SerialEncryptionChallenge(username, serverID, serverVer);
						packetMaster.sendPacket(cryptChallenge);
						receivedPacket = packetMaster.receivePacket();
						cryptChallenge = (SerialEncryptionChallenge) receivedPacket;
						if(receivedPacket.getPacketStatus() != 0)
						{
							throw new RedirectionException("Bad EncryptionChallenge response status: " + cryptChallenge.getPacketStatus());
						}
						DebugOut.logDebug("hid", "Got EncryptionChallenge");
						DebugOut.logDebug("seriald", "Got EncryptionChallenge");

						byte[] challenge_data;

						if(tokenSession.isConnectionOpen())
						{
							challenge_data = tokenSession.getChallengeData(cryptChallenge.challenge);
						}
						else
						{
							challenge_data = cryptChallenge.challenge;
						}

	    				byte[] keyBytes = PasswordHasher.ChallengeDigestFromCleartext(challenge_data, username);

						encryptionKey = new javax.crypto.spec.SecretKeySpec(keyBytes, "Blowfish");
						}
						catch (NoSuchAlgorithmException e)
						{
							throw new UnsupportedFeatureException("Keyboard encryption not supported by VM");
						}
						catch (NoSuchPaddingException e)
						{
							throw new UnsupportedFeatureException("Keyboard encryption not supported by VM");
						} catch (IOException e) {
							throw new RedirectionException(e.getMessage());
						}

					}

					
					// The credentials are dropped once every digest on this path is computed.
					username = null;
					password = null;

				StartRedirection start = new StartRedirection(0, bpp, 0, bandwidth );
				packetMaster.sendPacket(start);

				// Serial mode does not wait for a reply. Other depths expect a PaletteInfo, and a
				// failing VIDEOD_START_REDIRECTION reply has its status mapped to a specific
				// exception.
				if(bpp != 0)
				{
					receivedPacket = packetMaster.receivePacket();

					if(receivedPacket == null)
					{
						throw new RedirectionException("Login interrupted");
					}
					if(receivedPacket.getPacketStatus() != 0)
					{
						if(receivedPacket.header.command == VideoProtocol.VIDEOD_START_REDIRECTION)
						{
							switch(receivedPacket.getPacketStatus())
							{
							case VideoProtocol.VIDEOD_EINVALID_REDR_MODE:
								throw new RedirectionException("Invalid redirection mode");
							case VideoProtocol.VIDEOD_EMAX_CONN_LIMIT:
								throw new MaxSessionException("The maximum number of connections has been reached");
							case VideoProtocol.VIDEOD_EINVALID_CFG:
								throw new RedirectionException("Invalid configuration");
							default:
								throw new RedirectionException("Unknown redirection error: " + receivedPacket.getPacketStatus());
							}
						}
						throw new RedirectionException("Bad PaletteInfo packet status");
					}
					PaletteInfo palette = (PaletteInfo) receivedPacket;
					DebugOut.logDebug("video", "Got palette");
				}

				this.setRedirActive(true);
				setRedirectionState(STATE_REDIRECTION_ACTIVE);
				DebugOut.logInfo("video", "Video redirection startup complete");
			}
		}
		catch (ClosedByInterruptException cbie)
		{
			// An interrupt during the handshake is swallowed: negotiation returns normally and the
			// finally block disconnects, because the state is not yet active.
			DebugOut.logInfo("video", "CBIE on Start Redirection");
		}
		catch(IOException e)
		{

			DebugOut.logWarn("video", "Caught IOException: " + e.getMessage());
			// Other I/O errors are wrapped in a RedirectionException so that run reports them
			// through videoErrorCallback.
			throw new RedirectionException(e.getMessage());
		}
		finally
		{
			
			if(this.redirectionState != STATE_REDIRECTION_ACTIVE )
				videoDisconnect();
		}

		return 0;
	}

	/**
	 * The state moves CONNECTING to CONNECTED on success; on any IOException it is set to
	 * DISCONNECTED and the exception is rethrown. Port 7579 serves serial mode and 7578 video.
	 */
	private void videoConnect(String host, boolean sslEncryption) throws ClosedByInterruptException, IOException
	{
		try
		{
			setRedirectionState(STATE_CONNECTING);
			if(bpp == 0)
				PORT = 7579;
			else
				PORT = 7578;
			packetMaster = new PacketMaster(host, PORT, false, videoProtocol, sslEncryption,"video");
			packetMaster.setupBuffers(packetReadBuffer, packetWriteBuffer);
			packetMaster.setBufferEndianness(ByteOrder.LITTLE_ENDIAN, ByteOrder.LITTLE_ENDIAN);
			packetMaster.connect();
			setRedirectionState(STATE_CONNECTED);
		}
		catch(ClosedByInterruptException cbie)
		{
			setRedirectionState(STATE_DISCONNECTED);
			throw cbie;
		}
		catch(IOException e)
		{
			DebugOut.logWarn("video", "Error on connection to " + host + ": " + e.getMessage());
			DebugOut.logWarn("video", DebugOut.stackTraceToString(e));
			setRedirectionState(STATE_DISCONNECTED);
			throw e;
		}
	}

	/**
	 * Always connects without SSL.
	 */
	private void videoConnect(String host) throws IOException
	{
		videoConnect(host, false);
	}

	/**
	 * Does nothing but set the state when it is already DISCONNECTED. Otherwise it closes the
	 * PacketMaster only if it is open and shuts the token session only for servers that are not
	 * old. The state ends DISCONNECTED even after an IOException.
	 */
	private void videoDisconnect()
	{
	    try
	    {
            if( redirectionState != STATE_DISCONNECTED )
            {
            	if(packetMaster.isOpen())
            	{
            		packetMaster.close();
            		packetMaster.clearBuffer();
            	}

            	if (!isOldServer)
            	{
            		tokenSession.shutDown();
            	}

            }
	    }
	    catch (IOException e)
        {
            DebugOut.logWarn("video", "Got I/O exception on video disconnect");
            DebugOut.logWarn("video", DebugOut.stackTraceToString(e));
        }
	    finally
	    {
            setRedirectionState(STATE_DISCONNECTED);
	    }
	}

	/**
	 * Joins the thread in up to 10 tries of 500 ms, about 5 seconds at most, interrupting it after
	 * each failed try. If the state is active or paused, it then sends a stop through the video
	 * client or a StopRedirection packet. Next it sets CONNECTED so videoDisconnect, which skips a
	 * DISCONNECTED state, really closes the socket. Resetting stopping lets the object be started
	 * again.
	 */
	public synchronized void stopRedirection()
	{
	    stopping = true;
	    
		try
		{
			int count = 0;
			
			// The wakeup is issued before joining, while redirThread may still be inside a
			// receive.
			if( packetMaster != null )
				packetMaster.wakeup();
			
			while( redirThread != null && redirThread.isAlive() && count++ < 10 )
			{
				redirThread.join(500);
				if( redirThread.isAlive() )
				{
				    DebugOut.logWarn("threads", "Thread join failed, trying to interrupt video thread");
				    redirThread.interrupt();
				}
			}
			
			if( redirThread != null && redirThread.isAlive() )
			{
			    DebugOut.logCrit("video", "Failed to join video redirection thread");
			}
			
			if( redirectionState >= STATE_REDIRECTION_ACTIVE)
			{
				if( isAST2K() )
				{
					vidclnt.stopRedirection();
				}
				else if( isAST2100() )
				{
					vidclnt_AST2100.stopRedirection();
				}
				else
				{
					StopRedirection stop = new StopRedirection();
					packetMaster.sendPacket(stop);
				}
				
				// Make sure our state is correct
				setRedirectionState(STATE_CONNECTED);
			}
		}
		catch( InterruptedException e )
		{
		    DebugOut.logCrit("threads", "Thread join interrupted: " + e.getMessage());
		}
		catch( IOException e )
		{
		    DebugOut.logWarn("threads", "Problem sending stop command: " + e.getMessage());
		}
		catch( EncryptionException e )
		{
	        DebugOut.logWarn("threads", "Encryption error: " + e.getMessage());
		}
		finally
		{
		    videoDisconnect();
		    setRedirActive(false);
		    stopping = false;
		}
	}

	/**
	 * AST servers get an AST2000PauseRedirection with a zero-length header, the others a
	 * PauseRedirection. The state becomes PAUSED only after the send succeeds; errors are printed
	 * and leave the state as it was.
	 */
	public void pauseRedirection()
	{
		PauseRedirection pause = new PauseRedirection();
		try
		{
			if( isAST2K() || isAST2100() )
			{
				AST2000IVTPHeader pauseRedirHdr = new AST2000IVTPHeader(AST2000KVMProtocol.ADVISER_PAUSE_REDIRECTION, 0, (short) 0);
				AST2000PauseRedirection pauseRedirPkt = new AST2000PauseRedirection(pauseRedirHdr);
				packetMaster.sendPacket(pauseRedirPkt);
			}
			else
 			{
				packetMaster.sendPacket(pause);
			}
			setRedirectionState(STATE_PAUSED);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} catch(EncryptionException e) {
			DebugOut.logWarn("video", DebugOut.stackTraceToString(e));
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors pauseRedirection: the state returns to STATE_REDIRECTION_ACTIVE only after the
	 * resume packet is sent.
	 */
	public void resumeRedirection()
	{
		
		ResumeRedirection resume = new ResumeRedirection();
		try
		{
			if( isAST2K() || isAST2100() )
			{
				AST2000IVTPHeader resumeRedirHdr = new AST2000IVTPHeader(AST2000KVMProtocol.ADVISER_RESUME_REDIRECTION, 0, (short) 0);
				AST2000ResumeRedirection resumeRedirPkt = new AST2000ResumeRedirection(resumeRedirHdr);
				packetMaster.sendPacket(resumeRedirPkt);
			}
			else 
			{
				packetMaster.sendPacket(resume);
			}
			setRedirectionState(STATE_REDIRECTION_ACTIVE);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} catch (EncryptionException e) {
			DebugOut.logWarn("video", DebugOut.stackTraceToString(e));
			e.printStackTrace();
		}
	}

	private RedirPacket getPacket() throws IOException, RedirectionException
	{
		return packetMaster.receivePacket(false);
	}

	/**
	 * Handles one packet on the non-AST path. Limiting rleData to the packet's data size makes the
	 * decoder see only this packet's bytes: for an rleDataSize of 5000, positions 0 to 4999.
	 * Decode errors go to videoErrorCallback instead of ending the session.
	 */
	private void processPacket(RedirPacket packet)
	{
		switch(packet.header.command)
		{
		case VideoProtocol.VIDEOD_TAKE_SCREEN:
			TakeScreen screen = (TakeScreen) packet;

			rleData.limit((int) screen.rleDataSize);
			try
			{
				screenDecoder.decode(screen);
			}
			catch(DecodingException e)
			{
				if(videoCallbacks != null) videoCallbacks.videoErrorCallback("DecodingException: " + e.getMessage());
			}
			// Clearing the shared buffer after decoding keeps the next receive from overwriting
			// rleData while it is still in use.
			packetMaster.clearBuffer();

			if(videoCallbacks != null) videoCallbacks.videoUpdateCallback();
			break;
		case VideoProtocol.SERIALD_CONSOLE_OUTPUT:
			ConsoleOutput console = (ConsoleOutput) packet;

			rleData.limit((int) console.consDataSize);
			try
			{
				screenDecoder.decode(console);
			}
			catch(DecodingException e)
			{
				if(videoCallbacks != null) videoCallbacks.videoErrorCallback("DecodingException: " + e.getMessage());
			}
			packetMaster.clearBuffer();

			if(videoCallbacks != null) videoCallbacks.videoUpdateCallback();
			break;
		case VideoProtocol.VIDEOD_ACTIVE_CLIENTS:
			// Here the buffer is cleared before the packet's fields are read.
			packetMaster.clearBuffer();
			ActiveClients clientsUpdate = (ActiveClients) packet;
			this.activeClients = clientsUpdate.activeClients;
			if(videoCallbacks != null) videoCallbacks.activeClientsCallback();
			break;
		case VideoProtocol.SERIALD_WRITELOCK_STATUS:
			SerialWritelockStatus WLS = (SerialWritelockStatus) packet;
			if(videoCallbacks != null) videoCallbacks.serialdWriteStatusCallback(WLS.status, WLS.userName);
			packetMaster.clearBuffer();
			break;
		// Unknown commands are logged, and the buffer is not cleared on this branch.
		default:
			DebugOut.logWarn("video", "Unhandled packet type " + packet.header.command + " from " + hostname);
		}
	}

	/**
	 * Negotiation runs first, then the loop matching serverID handles one packet per pass. On the
	 * packet path, stopping is checked again after a receive, so a packet that arrives during a
	 * stop is dropped. Each failure resets the state only if it had not yet become active, then
	 * reports through the callbacks and lets the thread end.
	 */
	public void run()
	{
		try
		{
			negotiation();

			if( this.isAST2K() )
			{
				while( !stopping )
					kvmprocessPacket();
			}
			else if( this.isAST2100() )
			{
				while( !stopping )
					kvmprocessPacketAST2100();
			}
			else
			{
				while( !stopping )
				{
				    RedirPacket packet = getPacket();
					if( packet != null && !stopping )
						processPacket(packet);
				}
			}
		}
		catch(ClosedByInterruptException cbie)
		{
			DebugOut.logInfo("video", "Video socket on " + hostname + " was closed by a thread interrupt");
            if( redirectionState < STATE_REDIRECTION_ACTIVE )
                setRedirectionState(STATE_DISCONNECTED);
		}
		catch(IOException e)
		{
		    DebugOut.logWarn("video",DebugOut.stackTraceToString(e));
			e.printStackTrace();

            if( redirectionState < STATE_REDIRECTION_ACTIVE )
                setRedirectionState(STATE_DISCONNECTED);

            if( videoCallbacks != null )
                videoCallbacks.videoErrorCallback(e.getMessage());
			
			DebugOut.logWarn("video", "Aborting from VideoRedir thread on IOException");
		} catch(MaxSessionException e) {
			DebugOut.logInfo("video", "max session is reached");

			redirFailed = true;
			
			if(redirectionState < STATE_REDIRECTION_ACTIVE)
				setRedirectionState(STATE_DISCONNECTED);
			
			if(videoCallbacks != null ) {
				videoCallbacks.maxSessionStatusCallback();}

		}
		
		catch(RedirectionException e)
		{
		    DebugOut.logWarn("video", DebugOut.stackTraceToString(e));
            redirFailed = true;
            if( redirectionState < STATE_REDIRECTION_ACTIVE )
                setRedirectionState(STATE_DISCONNECTED);
            
            if( videoCallbacks != null )
                videoCallbacks.videoErrorCallback(e.getMessage());
            DebugOut.logInfo("video", "Aborting from VideoRedir thread on RedirectionException");
		}
	}

	public int getBpp()
	{
		return bpp;
	}
	/**
	 * Unlike setVideoParams, an invalid depth becomes 16, and no buffers are reallocated.
	 */
	public void setBpp(int bpp)
	{
		if(bpp != 8 && bpp != 16 && bpp != 0)
			this.bpp = 16;
		else
			this.bpp = bpp;
	}

	public boolean isCompressed()
	{
		return compressed;
	}
	public void setCompressed(boolean compressed)
	{
		this.compressed = compressed;
	}

	public boolean isRedirActive()
	{
	    return redirectionState >= STATE_REDIRECTION_ACTIVE;
	}
	
	/**
	 * True for states 1 through 4: start requested, connecting, connected or negotiating.
	 */
	public boolean isRedirStarting()
	{
	    return redirectionState >= STATE_START_REDIRECTION && redirectionState < STATE_REDIRECTION_ACTIVE;
	}
	
	public int getActiveClients()
	{
		return activeClients;
	}

	public void addVideoCallbacks(VideoCallbacks cb)
	{
		videoCallbacks = cb;
	}

	public int getServerID()
	{
		return serverID;
	}

	public int getServerVer()
	{
		return serverVer;
	}

	private void setRedirActive(boolean redirActive)
	{
		this.redirActive = redirActive;
	}

	public boolean isConnected()
	{
	    return redirectionState >= STATE_CONNECTED;
	}
	
	public boolean isConnecting()
	{
	    return redirectionState == STATE_CONNECTING;
	}
	
	public int getRedirectionState()
	{
	    return redirectionState;
	}
	
	/**
	 * Fires videoStatusChangeCallback on every call, even when the value does not change; the
	 * label built below is held only in a local variable.
	 */
	private void setRedirectionState(int redirectionState)
	{
	    this.redirectionState = redirectionState;

	    if (videoCallbacks != null)
		videoCallbacks.videoStatusChangeCallback();

	    String state;

	    switch(redirectionState)
	    {
		case STATE_DISCONNECTED:
		    state = "Disconnected";
		    break;
		case STATE_CONNECTING:
		    state = "Connecting";
		    break;
		case STATE_CONNECTED:
		    state = "Connected";
		    break;
		case STATE_NEGOTIATING:
		    state = "Negotiating";
		    break;
		case STATE_REDIRECTION_ACTIVE:
		    state = "Active";
		    break;
		case STATE_PAUSED:
		    state = "Paused";
		    break;
		default:
		    state = "Unknown: " + redirectionState;
	    }
	}

 
	/**
	 * Handles at most one AST2K packet per call. An interrupt-closed channel is only logged, so
	 * run keeps looping until stopping is set; other I/O errors become a RedirectionException that
	 * ends run.
	 */
	private void kvmprocessPacket() throws  RedirectionException
	{
		try
		{
			DebugOut.logInfo("kvm", "Starting video redirection on " + hostname);

			RedirPacket receivedPacket;
			AST2000FragData astfrag;
			AST2000CursorData astcur;
			int resolutionChange = 0;


			receivedPacket = packetMaster.receivePacket();
			if (receivedPacket != null)
			{
				switch(receivedPacket.header.command)
				{
				case AST2000KVMProtocol.ADVISER_VIDEO_FRAGMENT:
					astfrag = (AST2000FragData) receivedPacket;
					// Bit 0x8000 of fragNum marks the fragment that completes a frame: 0x8002 is
					// decoded, while 0x0001 waits for more.
					if ((astfrag.fragNum & 0x8000) == 0)
						break; // the frame goes on in the next fragment
					try
					{
						
						resolutionChange = vidclnt.onNewFrame(astfrag.getFragData());
						// onNewFrame returns 1 or 2 on a resolution change, reported with the flag
						// true or false; any other value sends no resolution callback.
						if ( resolutionChange == 1 && videoCallbacks != null)
						{
							videoCallbacks.videoResolutionChangeCallback(vidclnt.getPrevdestwidth(), vidclnt.getPrevdestheight(),
									vidclnt.getPrevsrcwidth(), vidclnt.getPrevsrcheight(), true);
						} 
						else if(resolutionChange == 2 && videoCallbacks != null)
						{
							videoCallbacks.videoResolutionChangeCallback(vidclnt.getPrevdestwidth(), vidclnt.getPrevdestheight(),
									vidclnt.getPrevsrcwidth(), vidclnt.getPrevsrcheight(), false);
						}

						if(videoCallbacks != null) videoCallbacks.videoUpdateCallback();
					}
					catch(DecodingException e)
					{
						if(videoCallbacks != null) videoCallbacks.videoErrorCallback("DecodingException: " + e.getMessage());
					}
					break;

				case AST2000KVMProtocol.ADVISER_BLANK_SCREEN:
					vidclnt.onBlankScreen();
					if(videoCallbacks != null) videoCallbacks.videoUpdateCallback();
					break;

				case AST2000KVMProtocol.ADVISER_AST2K_GET_VIDEO_ENGINE_CONFIGS:
					// This is the reply to sendGetVideoEngineConfigs; the configs are kept in the
					// public videngcfgs for the callback to read.
					videngcfgs = (AST2000VideoEngineConfigs) receivedPacket;
					if(videoCallbacks != null) videoCallbacks.videoEngineConfigsCallback();
					break;
				case AST2000KVMProtocol.ADVISER_AST2K_ADD_NEW_MOUSE_CURSOR:
					astcur = (AST2000CursorData) receivedPacket;
					vidclnt.onMouseCursor(astcur);
					if(videoCallbacks != null) videoCallbacks.videoUpdateCallback();
					break;

				case AST2000KVMProtocol.ADVISER_NUM_ACTIVE_CLIENTS:
					AST2000ActiveClients clientsUpdate = (AST2000ActiveClients) receivedPacket;
					// Unlike in negotiation, the new count is not copied into vidclnt here.
					this.activeClients = clientsUpdate.activeClients;
					
					if(this.activeClients == 1)
						this.firstClient=true;

					if(videoCallbacks != null) videoCallbacks.activeClientsCallback();
					break;
				default:
					DebugOut.logWarn("video", "Unhandled packet type " + receivedPacket.header.command + " from " + hostname);
				}
			}
		}
		catch(ClosedByInterruptException cbie)
		{
			DebugOut.logInfo("video", "CBIE on Start Redirection");
			cbie.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw  new RedirectionException(e.getMessage());
		}
	}

	/**
	 * Does the same as kvmprocessPacket for the AST2100 client, with a compression-mode check
	 * first.
	 */
	private void kvmprocessPacketAST2100() throws  RedirectionException
	{
		try
		{
			DebugOut.logDebug("kvm", "Starting video redirection on " + hostname);
			RedirPacket receivedPacket;
			AST2000FragData astfrag;
			AST2000CursorData astcur;
			int resolutionChange = 0;

			receivedPacket = packetMaster.receivePacket();
			if (receivedPacket != null)
			{
				DebugOut.logDebug("video", "Received packet from server");
				// The mode is read before the switch, so it reflects the client after the previous
				// packet was decoded. A change is echoed to the server with the client's RC4
				// settings unless guiResetCompMode is set.
				byte tmpMode = vidclnt_AST2100.getCompressionMode();
				if( tmpMode != CompressionMode)
				{
					CompressionMode = tmpMode;
					if(!guiResetCompMode)
						this.sendCompressionMode(CompressionMode, vidclnt_AST2100.getRC4Enable(), vidclnt_AST2100.getRC4Reset());
					else
						guiResetCompMode = false;
					DebugOut.logDebug("video", "mode changed, new mode is "+CompressionMode);
					if(videoCallbacks != null) videoCallbacks.compressionModeCallback();
					
				}
				switch(receivedPacket.header.command)
				{
				case AST2000KVMProtocol.ADVISER_VIDEO_FRAGMENT:
					astfrag = (AST2000FragData) receivedPacket;
					if ((astfrag.fragNum & 0x8000) == 0)
						break; // the frame goes on in the next fragment
					try
					{
						
						resolutionChange = vidclnt_AST2100.onNewFrame(astfrag.getFragData());
						if ( resolutionChange == 1 && videoCallbacks != null)
						{
							videoCallbacks.videoResolutionChangeCallback(vidclnt_AST2100.getPrevdestwidth(), vidclnt_AST2100.getPrevdestheight(),
									vidclnt_AST2100.getPrevsrcwidth(), vidclnt_AST2100.getPrevsrcheight(), true);
						} else if(resolutionChange == 2 && videoCallbacks != null)
						{
							videoCallbacks.videoResolutionChangeCallback(vidclnt_AST2100.getPrevdestwidth(), vidclnt_AST2100.getPrevdestheight(),
									vidclnt_AST2100.getPrevsrcwidth(), vidclnt_AST2100.getPrevsrcheight(), false);
						}
						if(videoCallbacks != null) videoCallbacks.videoUpdateCallback();
						
					}
					catch(DecodingException e)
					{
						DebugOut.logWarn("video", "Decoder Exception");
						if(videoCallbacks != null) videoCallbacks.videoErrorCallback("DecodingException: " + e.getMessage());
					}
					break;

				case AST2000KVMProtocol.ADVISER_BLANK_SCREEN:
					DebugOut.logDebug("video", "BLANK_SCREEN");
					vidclnt_AST2100.onBlankScreen();
					if(videoCallbacks != null) videoCallbacks.videoUpdateCallback();
					break;

				case AST2000KVMProtocol.ADVISER_AST2K_GET_VIDEO_ENGINE_CONFIGS:
					DebugOut.logDebug("video", "AST2K_GET_VIDEO_ENGINE");
					this.videngcfgs = (AST2000VideoEngineConfigs) receivedPacket;
					if(videoCallbacks != null) videoCallbacks.videoEngineConfigsCallback();
					break;
				case AST2000KVMProtocol.ADVISER_AST2K_ADD_NEW_MOUSE_CURSOR:
					DebugOut.logDebug("video", "Hardware Cursor");
					astcur = (AST2000CursorData) receivedPacket;
					vidclnt_AST2100.onMouseCursor(astcur);
					if(videoCallbacks != null) videoCallbacks.videoUpdateCallback();
					break;

				case AST2000KVMProtocol.ADVISER_NUM_ACTIVE_CLIENTS:
					DebugOut.logDebug("video", "ACTIVE_CLIENTS");
					AST2000ActiveClients clientsUpdate = (AST2000ActiveClients) receivedPacket;
					this.activeClients = clientsUpdate.activeClients;
					if(this.activeClients == 1)
						this.firstClient=true;
					if(videoCallbacks != null) videoCallbacks.activeClientsCallback();
					break;
				default:
					DebugOut.logWarn("video", "Unhandled packet type " + receivedPacket.header.command + " from " + hostname);
				}
			}
		}
		catch(ClosedByInterruptException cbie)
		{
			DebugOut.logInfo("video", "CBIE on Start Redirection");
			cbie.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw  new RedirectionException(e.getMessage());
		}
	}
	
	public boolean getRedirFailed()
	{
		return this.redirFailed;
	}

	public boolean isAMIG3() {
		return serverID == ID_AMIG3;
	}

	/**
	 * These setters overwrite the serverID found by negotiation, which changes the loop chosen in
	 * run and the digest form used at login.
	 */
	public void setAMIG3() {
		this.serverID = ID_AMIG3;
	}

	public boolean isSunSPBMC() {
		return serverID == ID_SUNSPBMC;
	}

	public void setSunSPBMC() {
		this.serverID = ID_SUNSPBMC;
	}
	
	public void setAST2K() {
		this.serverID = ID_AST2K;
	}
	
	public boolean isAST2K() {
		return serverID == ID_AST2K;
	}
	
	public void setAST2100() {
		this.serverID = ID_AST2100;
	}
	
	public boolean isAST2100() {
		return serverID == ID_AST2100;
	}

	/**
	 * Sends a request with an empty body; the reply is handled in the packet loop.
	 */
	public void sendGetVideoEngineConfigs() throws RedirectionException {
		try {
			AST2000IVTPHeader getvideoparamshdr=new AST2000IVTPHeader(AST2000KVMProtocol.ADVISER_AST2K_GET_VIDEO_ENGINE_CONFIGS, 0, (short) 0);
			AST2000DummyData dummy = new AST2000DummyData(getvideoparamshdr);
			packetMaster.sendPacket(dummy);
		} catch (IOException e) {
			DebugOut.logWarn("video", "Caught IOException: " + e.getMessage());
			throw new RedirectionException(e.getMessage());
		}

	}

	/**
	 * Replaces the header of the caller's object with a SET header sized by its own size(), then
	 * hides the cursor through the AST2K client vidclnt.
	 */
	public void sendVideoParams(AST2000VideoEngineConfigs videngcfgs) throws RedirectionException {
		try {
			AST2000IVTPHeader videoparamshdr=new AST2000IVTPHeader(AST2000KVMProtocol.ADVISER_AST2K_SET_VIDEO_ENGINE_CONFIGS, videngcfgs.size(), (short) 0);
			videngcfgs.header = videoparamshdr;
			packetMaster.sendPacket(videngcfgs);
			vidclnt.HideCursor();
		} catch (IOException e) {
			DebugOut.logWarn("video", "Caught IOException: " + e.getMessage());
			throw new RedirectionException(e.getMessage());
		}
	}

	/**
	 * A zero destX or destY throws before any filter is computed.
	 */
	public void sendVideoScaling(int SrcX, short destX, short destY) throws RedirectionException {

		byte[] filt = new byte[4];
		int filtreg =0;
		try {
			if( destX == 0)
			{
				DebugOut.logWarn("video Scaling", " Divide by Zero Exception. Destination Mode X is zero ");
				throw new RedirectionException(" Destination Mode X is zero");
			}
			if( destY == 0)
			{
				DebugOut.logWarn("video Scaling", "Divide by Zero Exception. Destination Mode Y is zero ");
				throw new RedirectionException(" Destination Mode Y is zero");
			}

			AST2000Scalar scalarcal=new AST2000Scalar();
			// The filter depends only on SrcX and destX; destY is only written into the packet.
			WMat = scalarcal.CalculateFilterParam(SrcX,destX,0);
			for(int i=0;i<4;i++)
				filt[i] = (byte) WMat[0][i]; 

			// Packs the four filter bytes big-endian into one int, masking off sign extension:
			// filt {1, 2, 3, (byte) -1} gives 0x010203FF. The masked parts never overlap, so +
			// acts like OR.
			filtreg = ((filt[0] << 24) & 0xff000000) +  ((filt[1]<< 16) & 0x00ff0000) +  ((filt[2]<< 8) & 0x0000ff00) +  (filt[3] &  0x000000ff);

			AST2000IVTPHeader videoscalarhdr=new AST2000IVTPHeader(AST2000KVMProtocol.ADVISER_SET_SCALAR_PARAM, AST2000VideoScalarFilter.VIDEOSCALARFILTER_PKT_SIZE, (short) 0);
			AST2000VideoScalarFilter videoscalarPkt = new AST2000VideoScalarFilter(videoscalarhdr);

			// The same packed filter fills all four slots, with scalar method 0.
			videoscalarPkt.setFilt1(filtreg);
			videoscalarPkt.setFilt2(filtreg);
			videoscalarPkt.setFilt3(filtreg);
			videoscalarPkt.setFilt4(filtreg);
			videoscalarPkt.setScalar_method((short) 0x0);
			videoscalarPkt.setDest_resx(destX);
			videoscalarPkt.setDest_resy(destY);
			packetMaster.sendPacket(videoscalarPkt);
		} catch (IOException e) {
			DebugOut.logWarn("video", "Caught IOException: " + e.getMessage());
			throw new RedirectionException(e.getMessage());
		}
	}

	public boolean isFirstClient() {
		return firstClient;
	}

	public void setFirstClient(boolean firstClient) {
		this.firstClient = firstClient;
	}

	/**
	 * Sends an AST2100 engine config with fixed quality settings and the given mode and RC4 flags.
	 * The client's RC4 flag follows RC4Enable == 1 only after the send succeeds. Every exception
	 * is printed and swallowed, so the caller cannot see a failure.
	 */
	public void sendCompressionMode(byte compressionMode, byte RC4Enable, byte RC4Reset)
	{
		try
		{
			final int QUANT_TBL_SELECT = 7, DCT_QUANT_QUALITY = 16, SHARP_SELECTION = 1, SHARP_QUALITY = 16, DISABLE_HW_CRSR = 1;
	
			AST2000IVTPHeader videoparamshdr = new AST2000IVTPHeader(AST2000KVMProtocol.ADVISER_AST2K_SET_VIDEO_ENGINE_CONFIGS, AST2100VideoEngineConfigs.VIDEOENGINECONFIG_PKT_SIZE, (short) 0);
			AST2100VideoEngineConfigs videocfgPkt = new AST2100VideoEngineConfigs(videoparamshdr);
			videocfgPkt.compression_mode = compressionMode;
			videocfgPkt.dct_quant_quality = (byte)DCT_QUANT_QUALITY;
			videocfgPkt.dct_quant_tbl_select = (byte)QUANT_TBL_SELECT;
			videocfgPkt.differential_setting = 1;
			videocfgPkt.disable_hw_cursor = (byte)DISABLE_HW_CRSR;
			videocfgPkt.sharp_mode_selection = (byte)SHARP_SELECTION;
			videocfgPkt.sharp_quant_quality = (byte)SHARP_QUALITY;
			videocfgPkt.sharp_quant_tbl_select = (byte)QUANT_TBL_SELECT;
			videocfgPkt.RC4Enable = RC4Enable;
			videocfgPkt.RC4Reset = RC4Reset;
			packetMaster.sendPacket(videocfgPkt);
			if(RC4Enable == 1)
			{
				vidclnt_AST2100.setRC4Flag(true);
			}
			else
			{
				vidclnt_AST2100.setRC4Flag(false);
			}
		}
		catch(Exception e)
		{
			System.out.println(" sendCompressionMode EXCEPTION "+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached mode last seen in kvmprocessPacketAST2100, not a value fetched from the
	 * server.
	 */
	public byte getCompressionMode()
	{
		return this.CompressionMode;
	}
}
