/*
 * Fetches a 16-byte dynamic key: initSSL connects through connectSSL, then onSSLRead reads the
 * key, stores it and answers with an acknowledgement byte. RC4DynamicKey returns the stored key,
 * which stays null until a read succeeds.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;

import java.io.IOException;

/**
 * This class receives a dynamic RC4 key
 * over an SSL connection.
 */

public class RC4Key extends SSLProtocol 
{
	private String m_hostname;
	private int m_port;
	
	public static final int RC4KEY_SIZE = 16;
	public static final int RC4KEY_ACK = 1;
	String m_RC4DynamicKey = null;
	public RC4Key(String HostName,int port)
	{
		this.m_port = port;
		this.m_hostname = HostName;
	}
	
	public void initSSL() throws IOException
	{
		try
		{
			connectSSL(m_hostname, m_port);
		}
		catch(Exception e)
		{
			DebugOut.logDebug("video", "SSL Input/Output Stream "+ e.getMessage());
			// The first exception's message goes only to the debug log; it is not attached as the
			// cause.
			throw new IOException("Failed to connect with tokend, SSL IO stream failed");
		}
		
		
	}
	
	public int onSSLRead()
	{
		try 
		{				
			byte[] result=new byte[RC4KEY_SIZE];
		
			for (int i=0;i<RC4KEY_SIZE;i++)
			{
				result[i]=dis.readByte();
			}

			// ISO-8859-1 maps each byte to exactly one char, so the 16 bytes give a 16-char string
			// that converts back to the same bytes.
			m_RC4DynamicKey = new String(result, java.nio.charset.StandardCharsets.ISO_8859_1);
			dos.write(RC4KEY_ACK);
			
			return RC4KEY_ACK;
			
		} catch (IOException e) {
			e.printStackTrace();
			// If the acknowledgement write fails, the key is already stored even though -1 is
			// returned.
			return -1;
		}
	
	}
	
	public String RC4DynamicKey()
	{
		return this.m_RC4DynamicKey;
	}

    
} // RC4Key
