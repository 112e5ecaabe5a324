/*
 * Carries a login challenge: an optional fixed-width username and salt, then a 32-byte challenge.
 * getVariableLengths sets the field widths from the server ID and version, so it runs in every
 * constructor before any read or write. The outgoing constructor builds an AST2000 header for IDs
 * 3 and 4 and a VideoHeader otherwise, sized by the computed dataLen. The other constructors take
 * the ID and version from the given header. The username and salt are written or read only for IDs
 * 2 to 4.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public final class ChallengeData extends RedirPacket
{

	public String username;
	public String salt;
	public byte[] challenge;

	public static final int	COMMAND_NUM	= 1;
	private static final int CHALLENGE_LEN = 32;

	private int				maxUsernameLen;
	private int				dataLen		= -1;
	private int				saltLen;
	private int				serverID;
	private int				serverVer;

	public ChallengeData(String username, int serverID, int serverVer)
	{
		saltLen = -1;
		this.serverID = -1;
		this.serverVer = -1;
		challenge = new byte[CHALLENGE_LEN];
		dataLen = -1;
		getVariableLengths(serverID, serverVer);

		// serverID here is the constructor parameter, because the field is only set after the
		// header is built. dataLen is already computed at this point, so the header carries the
		// payload length.
		if (serverID == 3 || serverID == 4)
			this.header = new AST2000IVTPHeader((byte)COMMAND_NUM, dataLen, (short)0);
		else
			this.header = new VideoHeader(COMMAND_NUM, dataLen);

		this.username = username;
		this.serverID = serverID;
		this.serverVer = serverVer;
	}

	public ChallengeData(VideoHeader header)
	{
		saltLen = -1;
		serverID = -1;
		serverVer = -1;
		challenge = new byte[CHALLENGE_LEN];
		dataLen = -1;
		if (header == null)
		{
			throw new NullPointerException(
							"Null header not permitted in constructor");
		}

		this.header = header;

		// serverID here is the field, which was just reset to -1, so the ID and version are taken
		// from the header.
		if (!(serverID == 3 || serverID == 4))
		{
			serverID = header.serverID;
			serverVer = header.serverVer;
		}

		getVariableLengths(serverID, serverVer);
	}

	public ChallengeData(AST2000IVTPHeader header)
	{
		saltLen = -1;
		serverID = -1;
		serverVer = -1;
		challenge = new byte[CHALLENGE_LEN];
		dataLen = -1;
		if (header == null)
		{
			throw new NullPointerException(
							"Null header not permitted in constructor");
		}

		this.header = header;
		serverID = header.serverID;
		serverVer = header.serverVer;

		getVariableLengths(serverID, serverVer);
	}

	/**
	 * Worked lengths: ID 2 with version 1 gives 32+16+8 = 56. ID 3 with version 2 gives 32+16+12 =
	 * 60. ID 1 or any other ID gives 32, since only the challenge is sent.
	 */
	private void getVariableLengths(int serverID, int serverVer)
	{
		dataLen = CHALLENGE_LEN;
		switch (serverID)
		{
		case 1:
			maxUsernameLen = 32;
			saltLen = 0;
			break;
		case 2:
		case 3:
		case 4:
			maxUsernameLen = 16;
			dataLen += maxUsernameLen;
			switch (serverVer)
			{
			case 1:
				saltLen = 8;
				break;
			default:
				saltLen = 12;
				break;
			}
			dataLen += saltLen;
			break;
		default:
			// If the server is not one of the specified servers,
			// use the same lengths as server ID 1.
			maxUsernameLen = 32;
			saltLen = 0;
		}
	}

	@Override
	public void writePacket(ByteBuffer buffer)
	{
		header.write(buffer);
		if (serverID == 2 || serverID == 3 || serverID == 4)
		{
			// The salt is sent as saltLen zero bytes. The username is cut to maxUsernameLen bytes
			// or zero-padded up to it, because allocate zero-fills. Resetting the position to 0,
			// with the limit still at capacity, sends the full fixed width.
			byte[] blankSalt = new byte[saltLen];
			ByteBuffer userTemp = ByteBuffer.allocate(maxUsernameLen);
			// Avoid error where user name is longer than buffer
			if (username.getBytes().length > userTemp.capacity())
				userTemp.put(username.getBytes(), 0, userTemp.capacity());
			else
				userTemp.put(username.getBytes());
			userTemp.position(0);
			buffer.put(userTemp);
			buffer.put(blankSalt);
		}
		buffer.put(challenge);
	}


	@Override
	public void readData(ByteBuffer buffer)
	{
		if (serverID == 2 || serverID == 3 || serverID == 4)
		{
			byte[] userTemp = new byte[maxUsernameLen];
			byte[] saltTemp = new byte[saltLen];
			buffer.get(userTemp);
			buffer.get(saltTemp);
			// trim removes the zero padding read back from the fixed-width username field.
			username = new String(userTemp).trim();
			salt = new String(saltTemp);
			// Unless the salt starts with "$1$", only its first two characters are kept. A salt
			// starting with "$1$" keeps its full decoded text.
			if (!salt.startsWith("$1$"))	// Special case of MD5 hash
				salt = salt.substring(0, 2);
		}
		buffer.get(challenge);
	}


	@Override
	public void readPacket(ByteBuffer buffer) throws RedirectionException
	{
		header.read(buffer);
		readData(buffer);
	}
}
