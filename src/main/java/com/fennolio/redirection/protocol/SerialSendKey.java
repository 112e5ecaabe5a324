package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.EncryptionException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The keystroke information sent to the embedded device for serial redirection.
 */
public class SerialSendKey extends RedirPacket {

	/** The typed ASCII character to send. */
	char typed;
	/** The modifiers (e.g. shift, CTRL) pressed/released with the character. */
	int modifiers = 0;
	/** Reserved, zero. */
	int reserved = 0;
	/** The number of characters to send. Should be one. */
	int datalen = 1;

	/** The length of data stored in this packet */
	public static final int DATA_LEN = 4;
	/** The command number for this command. */
	public static final int COMMAND_NUM = 20;

	/**
	 * Instantiates a new send key message.
	 * 
	 * @param keyChar
	 *            the key character
	 * @param keyCode
	 *            the key code
	 * @param keyLocation
	 *            the key location
	 * @param keyPressed
	 *            indicates whether the key is pressed or released
	 */
	public SerialSendKey(char keyChar, int keyCode, int keyLocation,
			boolean keyPressed) {
		header = new VideoHeader(COMMAND_NUM, DATA_LEN);

		if (keyPressed) {
			typed = keyChar;
		}
		else {
			typed = 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fennolio.redirection.protocol.RedirPacket#readData(java.nio.ByteBuffer)
	 */
	@Override
	public void readData(ByteBuffer buffer) {
		DebugOut
				.logWarn("hid",
						"This should not be read, only written");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fennolio.redirection.protocol.RedirPacket#readPacket(java.nio.ByteBuffer)
	 */
	@Override
	public void readPacket(ByteBuffer buffer) {
		DebugOut
				.logWarn("hid",
						"This should not be read, only written");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fennolio.redirection.protocol.RedirPacket#writePacket(java.nio.ByteBuffer
	 * )
	 */
	@Override
	public void writePacket(ByteBuffer buffer) throws EncryptionException {

		ByteBuffer newBuffer;
		if (encrypted) {
			((VideoHeader) header).reserved[0] = (byte) 1;// indicate this is encrypted packet.
			header.dataLen = packetCipher.getOutputSize(3) + 1; // Padding byte
			newBuffer = ByteBuffer.allocate(header.headerLen + 4);
			newBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		else {
			newBuffer = buffer;
		}

		header.write(newBuffer);
		newBuffer.put((byte) (datalen & 0xFF));
		newBuffer.put((byte) (modifiers & 0xFF));
		newBuffer.put((byte) (reserved & 0xFF));
		newBuffer.put((byte) (typed & 0xFF));

		if (!encrypted) {
			return;
		}

		newBuffer.flip();
		encryptData(newBuffer, buffer, 1);	
	}
}
