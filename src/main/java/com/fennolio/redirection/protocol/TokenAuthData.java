package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * This class is used to implement the client side of the Token Authentication Packet, although we
 * only need to write it without reading a response.
 */
public final class TokenAuthData extends RedirPacket {

	/**
	 * The token to send to the server to indicate we have authenticated with tokend. This is 20 bytes
	 * by default.
	 */
    private byte[] token;

	/** The length of data stored in this packet. */
	public static final int DATA_LEN = 20;

	/**
	 * Instantiates a new token auth data.
	 * 
	 * @param token
	 *            the token byte array
	 * @param serverID
	 *            the server ID, selecting the header type
	 */
	public TokenAuthData(byte[] token, int serverID)  {
        if (serverID == 3  || serverID == 4){
        	header = new AST2000IVTPHeader(AST2000KVMProtocol.ADVISER_SR_TOKEN, DATA_LEN,(short)0);
		}
		else {
        	header = new VideoHeader(VideoProtocol.VIDEOD_SR_TOKEN, DATA_LEN);
		}
				
		this.token = token;
	}

	public TokenAuthData(byte[] token) {
		this.token = token;
		header = null;
	}

	/**
	 * Instantiates a new token auth data.
	 * 
	 * @param header
	 *            the header
	 */
	public TokenAuthData(VideoHeader header) {
		if (header == null) {
			throw new NullPointerException(
					"Null header not permitted in constructor");
		}

		this.header = header;
	}

	/**
	 * Instantiates a new token auth data.
	 * 
	 * @param header
	 *            the header
	 */
	public TokenAuthData(AST2000IVTPHeader header) {
		if (header == null) {
			throw new NullPointerException(
					"Null header not permitted in constructor");
		}

		this.header = header;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see  com.fennolio.redirection.protocol.RedirPacket#writePacket(java.nio.ByteBuffer)
	 */
	@Override
	public void writePacket(ByteBuffer buffer) {
		if (header != null) {
			header.write(buffer);
		}
		buffer.put(token);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fennolio.redirection.protocol.RedirPacket#readData(java.nio.ByteBuffer)
	 */
	@Override
	public void readData(ByteBuffer buffer) {
		token = new byte[DATA_LEN];
		buffer.get(token);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fennolio.redirection.protocol.RedirPacket#readPacket(java.nio.ByteBuffer)
	 */
	 @Override
	 public void readPacket(ByteBuffer buffer) throws RedirectionException {
		 if (header != null) {
			 header.read(buffer);
		 }
		 readData(buffer);
	}
}
