/*
 * Opens a TLS client connection to a host and port and hands subclasses its streams as dis and
 * dos, which stay null until connectSSL succeeds. connectSSL builds a TLS context and asks the
 * default ProxySelector for a proxy. It creates the SSL socket either over a plain socket or
 * straight from the factory, limits it to TLS 1.3 and 1.2 with HTTPS host-name checking, and then
 * wraps the socket's streams. shutDown closes both streams and the socket.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public abstract class SSLProtocol {

	/**
	 * Set only by connectSSL and closed by shutDown.
	 */
	private SSLSocket socket;
	protected DataInputStream dis = null;
	protected DataOutputStream dos = null;

	public void connectSSL(String Hostname, int port) throws IOException {
		String proxyHost = null;
		int proxyPort = 0;
		InetSocketAddress socketAddr = null;
		SSLContext context = null;

		// Validate the server's certificate with the default trust managers: the JVM's trust store,
		// or the one that javax.net.ssl.trustStore names
		try{
			context = SSLContext.getInstance("TLS"); 
			context.init(null, null, new SecureRandom());
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
		try
		{
			SocketFactory socketFactory = context.getSocketFactory();
			DebugOut.logDebug("video", "Hostname == " + Hostname);
			DebugOut.logDebug("video", "TOKEND_PORT == " + port);
		
			List l = ProxySelector.getDefault().select(new URI("http://www.sun.com/"));
		
			// only the first proxy entry is considered
			Iterator iter = l.iterator();
			if (iter.hasNext()) {
				Proxy proxy = (Proxy) iter.next();
				DebugOut.logDebug("video", "proxy type : " + proxy.type());
				socketAddr = (InetSocketAddress) proxy.address();
				// A DIRECT entry has no address, so proxyHost stays null and the else branch below
				// is taken.
				if (socketAddr == null) {
					DebugOut.logDebug("video", "No Proxy");
				}
				else {
					proxyHost = socketAddr.getHostName();
					proxyPort = socketAddr.getPort();
					DebugOut.logDebug("video", "proxy hostname : " + proxyHost);
					DebugOut.logDebug("video", "proxy port : " + proxyPort);
					}
				}
		
			// we have proxy setting from system.
			if (proxyHost != null)
			{
				DebugOut.logDebug("video", "Get system proxy setting");
				Socket tmpSocket = new Socket(Proxy.NO_PROXY);
				tmpSocket.connect(new InetSocketAddress(Hostname, port));
				// The last argument true means closing the SSL socket also closes tmpSocket; the
				// handshake starts on the first read or write.
				socket = (SSLSocket) ((SSLSocketFactory) socketFactory).createSocket(tmpSocket, Hostname, port, true);
			}
			else
			{
				socket = (SSLSocket) socketFactory.createSocket(Hostname, port);
			}
			DebugOut.logDebug("video", "get socket");
			socket.setUseClientMode(true);
			String[] protocol = new String[2];
			protocol[0] = "TLSv1.3";
			protocol[1] = "TLSv1.2";
			// A server that offers only older protocol versions fails at the handshake.
			socket.setEnabledProtocols(protocol);
			// and check that the certificate names the host connected to
			SSLParameters parameters = socket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(parameters);
		}
		catch(Exception e)
		{
			DebugOut.logDebug("video", "SSL Input/Output Stream " +e.getMessage());
			// Any failure in the block, including the proxy lookup, ends here; the cause's message
			// is only logged.
			throw new IOException("Failed to connect with tokend, SSL IO stream failed");
		}
	
		// These calls are outside the try, so their IOException reaches the caller unchanged.
		dos = new DataOutputStream(socket.getOutputStream());
		dis = new DataInputStream(socket.getInputStream());
		}

	public void shutDown()
	{
		try
		{
			// A failure in any close skips the closes after it, and the error is only logged,
			// never rethrown.
			dis.close();
			dos.close();
			socket.close();
		}
		catch (Exception e)
		{
			DebugOut.logWarn("video", "Stream and socket close failure " +e.getMessage());
		}	
	}
}
