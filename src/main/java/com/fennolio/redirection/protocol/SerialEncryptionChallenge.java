package com.fennolio.redirection.protocol;

/**
 * The encryption challenge sent by the client to the server to select an encryption protocol for serial-over-lan encrypted sessions.
 */
public final class SerialEncryptionChallenge extends EncryptionChallenge {

	/**
	 * Instantiates a new serial encryption challenge.
	 * 
	 * @param username
	 *            the username
	 * @param serverID
	 *            the server ID
	 * @param serverVer
	 *            the server version
	 */
	public SerialEncryptionChallenge(String username, int serverID, int serverVer) {
		super(username, serverID, serverVer);
		COMMAND_NUM = 0x18;
		header = new VideoHeader(COMMAND_NUM, getDataLen());
	}

	/**
	 * Instantiates a new serial encryption challenge, using the given header.
	 * 
	 * @param header
	 *            the header
	 */
	public SerialEncryptionChallenge(VideoHeader header) {
		super(header);
	}
}
