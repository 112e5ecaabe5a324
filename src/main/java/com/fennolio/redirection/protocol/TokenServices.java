package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirectionException;

/**
 * This class implements the protocol to request a token from tokend. Tokend authenticates the users
 * login values, and issues a token that can be exchanged for a redirection session.
 */
public final class TokenServices extends SSLProtocol {

	/** The port tokend runs on for client connections. */
	public static final short TOKEND_PORT = 5556;
	/** The size of the session handle stored by tokend to uniquely identify the session. */
	public static final int SESSION_HDL_SIZE = 4;
	/** The size of the redirection token granted by tokend. */
	public static final byte TOKEN_SIZE = 20;
	/** The maximum length of the username. */
	public static final int MAX_USERNAME_LEN = 16;

	private static final byte CHALLENGE_SIZE = 32;

	/** The command to request a session token. */
	private static int GET_TOKEN_CMD = 1;
	/** The command to get a challenge used for password hashing. */
	private static int GET_CHALLENGE_CMD = 2;
	/** The response indicating we've successfully authenticated. */
	private static byte AUTHENTICATED = 1;
	/** The response indicating that our authentication has failed. */
	private static byte AUTH_FAILED = 2;

	/** The maximum fixed length to send the password to tokend */
	private static final int MAX_PASSWORD_LEN_CLEAR = 32;

	/** The connectionOpen flag indicates if we've authenticated or not. */
	private boolean connectionOpen = false;
	private String Hostname;

	/**
	 * Instantiates a new token services client.
	 * 
	 * @param hostname
	 *            the hostname to connect to
	 */
	public TokenServices(String hostname) {
		
		Hostname = hostname;
	}

	/**
	 * Connects to tokend without authenticating.
	 * 
	 * @throws RedirectionException
	 *             indicates we couldn't create a socket connection to tokend
	 */
	public void connectTokend() throws RedirectionException {

		try {
			connectSSL(Hostname, TOKEND_PORT);
		} catch (Exception e) {
			DebugOut.logDebug("video",
					"SSL Input/Output Stream " + e.getMessage());
			throw new RedirectionException(
					"Failed to connect with tokend, SSL IO stream failed");
		}
	}

	/** Closes the connection to tokend. */
	@Override
	public void shutDown()
	{
		//Close the streams and socket objects here
		super.shutDown();
		connectionOpen = false;
	}

	/**
	 * Returns whether the session with tokend has been authenticated.
	 * 
	 * @return true if the connection is open
	 */
	public boolean isConnectionOpen() {
		return connectionOpen;
	}

	/**
	 * Authenticates the given session by sending the given username and password to tokend.
	 * 
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @return true if authentication succeeded
	 * @throws RedirectionException
	 *             if the connection does not exist
	 */
	public boolean authenticateSession(String username, String password)
			throws RedirectionException {
		if (dos == null) {
			throw new RedirectionException("Tokend Connection not established");
		}

		byte[] username_buffer = new byte[MAX_USERNAME_LEN];
		byte[] password_buffer = new byte[MAX_PASSWORD_LEN_CLEAR];

		if (username.getBytes().length > MAX_USERNAME_LEN)
			System.arraycopy(username.getBytes(), 0, username_buffer, 0,
					MAX_USERNAME_LEN);
		else
			System.arraycopy(username.getBytes(), 0, username_buffer, 0,
					username.getBytes().length);

		if (password.getBytes().length > MAX_PASSWORD_LEN_CLEAR)
			System.arraycopy(password.getBytes(), 0, password_buffer, 0,
					MAX_PASSWORD_LEN_CLEAR);
		else
			System.arraycopy(password.getBytes(), 0, password_buffer, 0,
					password.getBytes().length);
		
		try {
			dos.write(username_buffer, 0, MAX_USERNAME_LEN);
			dos.write(password_buffer, 0, MAX_PASSWORD_LEN_CLEAR);
			byte result = dis.readByte();

			if (result == AUTH_FAILED) {
				shutDown();
				return false;
			}
		}
		catch (Exception e) {
			DebugOut.logWarn("video",
					"Tokend connection " + e.getMessage());
			throw new RedirectionException(e.getMessage());
		}

		connectionOpen = true;
		return true;
	}

	/**
	 * Gets the redirection token granted by tokend. Requires that the session is already
	 * authenticated.
	 * 
	 * @return the redirection token byte array, or a one-byte array if the session is not authenticated.
	 * @throws RedirectionException
	 *             indicates an IO error
	 */
	
	public byte[] getRedirectionToken() throws RedirectionException {
		if (!connectionOpen) {
			return new byte[1];
		}

		try {
			dos.write(GET_TOKEN_CMD);
			byte[] result = new byte[TOKEN_SIZE];

			for (int i = 0; i < TOKEN_SIZE; i++) {
				result[i] = dis.readByte();
			}

			return result;
		}
		catch (Exception e) {
			DebugOut.logWarn("video", "getRedirectionToken "
					+ e.getMessage());
			throw new RedirectionException(e.getMessage());
		}
	}

	/**
	 * Gets the challenge data from the server, used for password hashing.
	 * 
	 * @param session_hdl
	 *            the session handle
	 * @return the challenge data
	 * @throws RedirectionException
	 *             indicates an IO error
	 */
	public byte[] getChallengeData(byte[] session_hdl) throws RedirectionException {
		try {
			dos.write(GET_CHALLENGE_CMD);
			dos.write(session_hdl, 0, SESSION_HDL_SIZE);
			byte[] challengeData = new byte[CHALLENGE_SIZE];

			for (int i = 0; i < CHALLENGE_SIZE; i++) {
				challengeData[i] = dis.readByte();
			}

			return challengeData;
		}
		catch (Exception e) {
			DebugOut.logWarn("video", "getChallenge " + e.getMessage());
			throw new RedirectionException(e.getMessage());
		}
	}

}
