package com.fennolio.redirection.protocol;

import com.fennolio.redirection.EncryptionException;
import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class "packs" the command information into
 * a buffer so it can be sent to the Redirection Server. 
 * It's also in charge of holding the return information
 * from the Redirection Server.
 * 
 * @see PacketMaster
 *
 */

public abstract class RedirPacket
{
	/** The header portion of the packet. */
	public RedirHeader	header;

	/** encryption preference setting */
	protected boolean	encrypted = false;
	protected Cipher	packetCipher;
	
	/**
	 * Protected since only subclasses should need access to this
	 */
	protected SecretKeySpec	encryptionKey;
	
	/**
	 * Creates a RedirPacket object that is not set up. 
	 * Subclass constructors should handle this. 
	 */
	protected RedirPacket ()
	{
		// This one's empty since it's protected.
	}
	
	/**
	 * Set the cipher and key for encryption. This
	 * must be done before the packet is written with
	 * writePacket.
	 * @param packetCipher Cipher with the desired encryption
	 * @param encryptionKey Key to be used - must be compatible with packetCipher.
	 * @throws EncryptionException If there is a problem encrypting.
	 */
	public void setEncryptionMethod(Cipher packetCipher, SecretKeySpec encryptionKey)
		throws EncryptionException
	{
		try
		{
			this.encrypted = true;
			this.packetCipher = packetCipher;
			this.encryptionKey = encryptionKey;
			packetCipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
		}
		catch (InvalidKeyException ike) 
		{
			encrypted = false;
			throw new EncryptionException("Bad encryption key");
		}
	}		
	
	/**
	 * Encrypts the given data in <code>inBuffer</code> and places it in 
	 * <code>outBuffer</code>, at the header length.
	 * @param inBuffer	unencrypted data
	 * @param outBuffer	data space to put the encrypted data
	 * @throws EncryptionException
	 */
	protected void encryptData(ByteBuffer inBuffer, ByteBuffer outBuffer, int offSet)
	throws EncryptionException
	{
		int dataLen = inBuffer.limit() - header.headerLen - offSet;
		
		try
		{
			// write everything up through the data portion
			inBuffer.limit(header.headerLen + offSet);
			outBuffer.put(inBuffer);
			// move the limit back to the end, in preparation to encrypt it
			inBuffer.limit(inBuffer.capacity());
			packetCipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
			packetCipher.doFinal(inBuffer, outBuffer);
		}
		catch (InvalidKeyException ike) {
			throw new EncryptionException("Bad encryption key");
		}
		catch (ShortBufferException sbe) 
		{
			throw new EncryptionException(sbe.getMessage());
		}
		catch (IllegalBlockSizeException ibse)
		{
			throw new EncryptionException(ibse.getMessage());
		}
		catch (BadPaddingException bpe)
		{
			throw new EncryptionException(bpe.getMessage());
		}
	}
	
	/**
	 * Calls encryptData with 0 for the offset
	 * @param inBuffer
	 * @param outBuffer
	 * @throws EncryptionException
	 */
	protected void encryptData(ByteBuffer inBuffer, ByteBuffer outBuffer)
	throws EncryptionException
	{
		encryptData(inBuffer, outBuffer, 0);
	}
	
	/**
	 * Get the status value out of the packet header.
	 */
	public int getPacketStatus()
	{
		return header.status;
	}
	
	/**
	 * Get the command value out of the packet header.
	 */
	public int getPacketCommand()
	{
		return header.command;
	}

	/**
	 * This method will determine what information we are sending
	 * and write it to a buffer. 
	 */
	abstract public void writePacket(ByteBuffer buf)
		throws EncryptionException;
	
	
	/**
	 * Reads this packet from the buffer it was given when
	 * it was created.
	 *
	 * @param buf this should be passed in in readable mode (limit = position, position = 0)
	 * @throws RedirectionException Generic exception.
	 */
	abstract public void readPacket(ByteBuffer buf) throws RedirectionException;
	
	/**
	 * Reads information from packet into fields.
	 *
	 * @param buf ByteBuffer full of packet data. It's presumed to be at the position
	 *			  where you want to pull data from when you hand it in here.
	 */
	abstract public void readData(ByteBuffer buf);
}
