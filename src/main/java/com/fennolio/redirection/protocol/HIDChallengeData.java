/*
 * HID-channel challenge packet. For sending, the constructor computes the lengths and then builds
 * a HIDHeader with command 0x68 and that dataLen. For receiving, the given HIDHeader supplies the
 * ID and version. The payload is an optional username and salt for IDs 2 to 4, followed by 32
 * challenge bytes.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public final class HIDChallengeData extends RedirPacket
{

	public String	username;

	public String		salt;
	public byte[]		challenge;

	private static final int CHALLENGE_LEN = 32;
	private static final int COMMAND_NUM = 0x68;

	private int				maxUsernameLen;
	private int				dataLen		= -1;
	private int				saltLen;

	private int					serverID;
	private int					serverVer;

	public HIDChallengeData(String username, int serverID, int serverVer)
	{
		saltLen = -1;
		this.serverID = -1;
		this.serverVer = -1;
		challenge = new byte[CHALLENGE_LEN];
		dataLen = -1;

		getVariableLengths(serverID, serverVer);
		// The header is built after getVariableLengths so that it carries the length; ID 2 with
		// version 3 gives 32+16+12 = 60.
		this.header = new HIDHeader(COMMAND_NUM, dataLen);

		this.username = username;
		this.serverID = serverID;
		this.serverVer = serverVer;
	}


	public HIDChallengeData(HIDHeader header)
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
			byte[] blankSalt = new byte[saltLen];
			ByteBuffer userTemp = ByteBuffer.allocate(maxUsernameLen);
			// Avoid error where user name is longer than buffer
			byte[] userBytes = username.getBytes();
			if (userBytes.length > userTemp.capacity())
				userTemp.put(userBytes, 0, userTemp.capacity());
			else
				userTemp.put(userBytes);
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
			// trim strips the zero padding. The salt then keeps two characters unless it starts
			// with "$1$".
			username = new String(userTemp).trim();
			salt = new String(saltTemp);
			if (!salt.startsWith("$1$"))	// Special case of MD5 hash
				salt = salt.substring(0, 2);
		}
		// For ID 1 or any other ID, only these 32 bytes are read and username and salt stay null.
		buffer.get(challenge);
	}


	@Override
	public void readPacket(ByteBuffer buffer) throws RedirectionException
	{
		header.read(buffer);
		readData(buffer);
	}
}
