/*
 * Binds EncryptionChallenge to the HID channel. The username constructor attaches a HIDHeader with
 * command 0x6B and the data length computed by the superclass. The header constructor leaves
 * everything to the superclass.
 */
package com.fennolio.redirection.protocol;

public final class HIDEncryptionChallenge extends EncryptionChallenge
{

	public HIDEncryptionChallenge(String username, int serverID, int serverVer)
	{
		super(username, serverID, serverVer);
		COMMAND_NUM = 0x6B;
		header = new HIDHeader(COMMAND_NUM, getDataLen());
	}

	public HIDEncryptionChallenge(HIDHeader header)
	{
		super(header);		
	}
}
