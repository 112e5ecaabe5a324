package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.EncryptionException;
import com.fennolio.redirection.RedirectionException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class handles the communcation
 * with a redirection daemon. It needs specific
 * information about how to talk to a deamon
 * 
 *
 */
public class PacketMaster
{

   /** Primary packet socket */
   private SocketChannel		packetSock;
   private Selector				packetSel;
   private RedirProtocol		protocol;
   private boolean				sslEncryption;
   private SSLEngine			engine;
   private SSLSession			session;
   private ByteBuffer			netIn, netOut, appIn, appOut;

   private static final int		RECEIVE_TIMEOUT = 60;
   
   private String				host;
   private int					port;
   private boolean				blocking;
   private boolean              wakeup = false;
   
   private String				connectionInfo;
   private static String	REDIR_ERROR = "Connection with SP is down, please try redirection later.";

    /** Constructor */
    public PacketMaster(String host, int port, boolean blocking, RedirProtocol protocol, boolean sslEncryption) 
    {
    	this(host, port, blocking, protocol, sslEncryption, "Unknown");
    }
    public PacketMaster(String host, int port, boolean blocking, RedirProtocol protocol, boolean sslEncryption, String connInfo) 
    {
	this.host		= host;
	this.port       = port;
	this.blocking   = blocking;
	this.protocol   = protocol;
	connectionInfo	= connInfo;
	this.sslEncryption = sslEncryption;
	
	if (sslEncryption)
	{
	    // The engine is made at connect(); until then an engine of the default context gives
	    // setupBuffers() the SSL packet size.
	    try
	    {
	    	session = SSLContext.getDefault().createSSLEngine().getSession();
	    }
	    catch (NoSuchAlgorithmException nsaex)
	    {
	    	DebugOut.logCrit("network","No such algorithm: " + nsaex.getMessage());
	    }
	}
    }
    
    /**
     * Allocates the buffers with the given capacities.
     * It will set everything up.
     */
    public void setupBuffers(int inBufferSize, int outBufferSize)
    {
    	if(sslEncryption)
    	{
    		// make buffers to hold packet data
    		appIn = ByteBuffer.allocateDirect(inBufferSize);
    		appOut = ByteBuffer.allocateDirect(outBufferSize);
    		// make buffers to hold IO data 
    		netIn = ByteBuffer.allocateDirect(session.getPacketBufferSize());
    		netOut = ByteBuffer.allocateDirect(session.getPacketBufferSize());
    		DebugOut.logInfo("network","Allocating SSL network buffers and application buffers for " + connectionInfo);
    		DebugOut.logInfo("network","Allocated netOut buffer of " + netOut.capacity() + " bytes for " + connectionInfo);
    		DebugOut.logInfo("network","Allocated appOut buffer of " + appOut.capacity() + " bytes for " + connectionInfo);
    		DebugOut.logInfo("network","Allocated netIn buffer of " + netIn.capacity() + " bytes for " + connectionInfo); 
    		DebugOut.logInfo("network","Allocated appIn buffer of " + appIn.capacity() + " bytes for " + connectionInfo);
    	}
    	else
    	{
    		netIn = ByteBuffer.allocateDirect(inBufferSize);
    		netOut = ByteBuffer.allocateDirect(outBufferSize);
    		appIn = netIn;
    		appOut = netOut;
    		DebugOut.logDebug("network","No SSL, allocating only netIn and netOut for " + connectionInfo);   		
    		DebugOut.logDebug("network","Allocated netOut buffer of " + netOut.capacity() + " bytes for " + connectionInfo);
    		DebugOut.logDebug("network","Allocated netIn buffer of " + netIn.capacity() + " bytes " + connectionInfo);	
    		
    	}
    }
    
    /** Sets up the buffers using the provided input and output buffers */
    public void setupBuffers(ByteBuffer inBuffer, ByteBuffer outBuffer)
    {
    	if(sslEncryption)
    	{
    		appIn = inBuffer;
    		appOut = outBuffer;
    		
    		netIn = ByteBuffer.allocateDirect(session.getPacketBufferSize());
    		netOut = ByteBuffer.allocateDirect(session.getPacketBufferSize());
    		appIn.clear();
    		appOut.clear();
    		DebugOut.logInfo("network","Using SSL, allocating netIn and netOut buffers for " + connectionInfo);
    		DebugOut.logInfo("network","Using provided appIn and appOut buffers for " + connectionInfo);
    	}
    	else
    	{
    		netIn = inBuffer;
    		netOut = outBuffer;
    		appIn = netIn;
    		appOut = netOut;
    		netIn.clear();
    		netOut.clear();    		
    		DebugOut.logInfo("network","No SSL, using provided buffers exclusively for " + connectionInfo);
    	}
    }
    
    /** Sets the byte order of the network input and output buffers. */
    public void setBufferEndianness(ByteOrder inByteOrder, ByteOrder outByteOrder)
    {
    	netIn.order(inByteOrder);
    	netOut.order(outByteOrder);
    }

    /**
     * This method is used to connect to the 
     * Server 
     * 
     * @throws ClosedByInterruptException, IOException
     */
    public void connect() throws ClosedByInterruptException, IOException
    {
    	
    	try
    	{
    		packetSock = SocketChannel.open(new InetSocketAddress(host, port));
    	} catch (UnresolvedAddressException e) 
    	{
    		throw new IOException("Cannot resolve host: " + host + " for " + connectionInfo);       
    	} catch (ConnectException ce)
    	{
    		throw new IOException("Connection failed: Check the destination address and " + 
    			   "confirm that the KVMS service is enabled and running a supported version.");
    	} catch (SocketException skex)
    	{
    		if((System.getProperty("os.name").contains("Windows"))
    			&& (skex.getMessage().contains("Address family not supported by protocol family")))
        	
    			throw new IOException("Connection failed: IPv6 not supported by this version of Windows JVM.");
    		else
    			throw skex;
    	}

    	if (!blocking)
    	{
    		packetSock.configureBlocking(false);
    	}
    	packetSel = Selector.open();
    	packetSock.register(packetSel, SelectionKey.OP_READ);    	
    	
    	//Set up keepalive of the connection on TCP layer.
       	Socket tempSocket = packetSock.socket();
    	if (!tempSocket.getKeepAlive())
		{
    		DebugOut.logDebug("network", "Enable keepalive." );
    		tempSocket.setKeepAlive(true);
		}
    	
    	if (sslEncryption)
    	{
    		initSSL();
    	}
    }

    private void initSSL() throws IOException
    {
    	SSLContext context = null;
    	/*
    	 * Load identities and trust-stores from these input stores
    	 * with the specified passwords.  We're not doing client authentication,
    	 * so we're not specifying any identity information.
    	 */
    	try
    	{
    		KeyStore ts = KeyStore.getInstance("JKS");
    		try (FileInputStream in = new FileInputStream("/home/user/stunnelstore"))
    		{
    			ts.load(in, "KEYSTORE_PASSWORD".toCharArray());
    		}
    		
    		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
    		tmf.init(ts);
    	
    		SSLContext sslCtx = SSLContext.getInstance("TLS");
    		sslCtx.init(null, tmf.getTrustManagers(), null);
    		
    		context = sslCtx;
    	}
    	catch(KeyStoreException kex) 
    	{
    		DebugOut.logCrit("network","Bad keystore: " + kex.getMessage());
    	}
    	catch(CertificateException cex)
    	{
    		DebugOut.logCrit("network","Bad certificate: " + cex.getMessage());
    	}
    	catch(NoSuchAlgorithmException nsaex)
    	{
    		DebugOut.logCrit("network","No such algorithm: " + nsaex.getMessage());
    	}
    	catch (KeyManagementException ke)
    	{
    		DebugOut.logCrit("network", "Key management exception: " + ke.getMessage());
    	}
    	    	
    	if (context == null)
    		throw new IOException("SSL setup failed for " + connectionInfo);
    	/*
    	 * Create the engine
    	 */
        engine = context.createSSLEngine();
        engine.setUseClientMode(true);

        try
        {
        	engine.beginHandshake();
        	SSLEngineResult.Status unwrapped = SSLEngineResult.Status.OK;
        	while (engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) 
        	{

        		if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) 
        		{
				netOut.clear();
					DebugOut.logDebug("network","Wrapping: " + engine.wrap(appOut, netOut));
					netOut.flip();
					DebugOut.logDebug("network","Wrote " + packetSock.write(netOut) + " bytes");
        		}
        		else if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) 
        		{
        			// Read from the network if nothing is left over from the last unwrap(), or if
        			// what is left over is less than a record
        			if (netIn.position() == 0 || unwrapped == SSLEngineResult.Status.BUFFER_UNDERFLOW)
        			{
        				DebugOut.logDebug("network","Read " + packetSock.read(netIn) + " bytes");
        			}
        			// pull the data out
        			netIn.flip();
        			SSLEngineResult result = engine.unwrap(netIn, appIn);
        			unwrapped = result.getStatus();
        			DebugOut.logDebug("network","Unwrapping: " + result);
        			// Compact this buffer, leaving all leftover data
        			netIn.compact();
        			DebugOut.logDebug("network","netIn.position(): " + netIn.position());
        		}        
        		else if(engine.getHandshakeStatus()==
        			SSLEngineResult.HandshakeStatus.NEED_TASK)
        		{	
        			Runnable runnable;
        			
        			while ((runnable = engine.getDelegatedTask())!=null)            
        			{    
        				runnable.run();    
        			}
        			DebugOut.logDebug("network","" + engine.getHandshakeStatus());
        		}
        	}
        }
        catch (SSLException e)
        {
		DebugOut.logCrit("network","Got SSLException: " + e.getMessage());
		throw e;
        } 
        
        DebugOut.logInfo("network","Handshaking is complete!");
    }
    
    /**
     * This method is used to close the connection
     * 
     * @throws IOException
     */
    public void close() throws IOException
    {
    	Socket s = packetSock.socket();
    	
		try 
		{
			s.shutdownInput();
			s.shutdownOutput();
		}
		catch (ClosedChannelException ex)
		{
			DebugOut.logWarn("network", "we got ClosedChannelException, that means this channel has been shutdown");
		}
		catch (SocketException ex)
		{
			DebugOut.logWarn("network", "we got SocketException, that means this channel has been shutdown");
		}
    	packetSock.close();
    	packetSel.close();
    }

    /**
     * Wakeup and release the blocked thread
     */
    public void wakeup() 
    {
    	wakeup = true;
    	if(packetSel != null)
    		packetSel.wakeup();
    }

    /**
     * This method is used to send a packet to the
     * Server through a buffer.
     * @param packet  The RedirPacket sent to the server
     * @throws        IOException, EncryptionException
     * @see           RedirPacket
     */
    public void sendPacket(RedirPacket packet)
    throws IOException, EncryptionException
    {
    	// clear the buffers before packing them full of packet data
    	appOut.clear();
    	netOut.clear();
    	// pack the buffer with packet data
    	packet.writePacket(appOut);
    	// flip the buffer to prepare to wrap or send
    	appOut.flip();
    	
    	if (engine!=null)
    	{
    		engine.wrap(appOut, netOut);
    		// Get netOut ready to be sent
    		netOut.flip();
    	}    	
    	
    	// send out netOut if there is something to send
    	while (netOut.hasRemaining())
    	{
    		int sent = packetSock.write(netOut);
            if (sent == -1)
            	break;
    	}
    }

    
    /**This method is used to receive return packet from the Server.
     * @param      clearBuffer - Should the appIn be compacted?
     * @return     a RedirPacket object
     * @throws     IOException, RedirectionException
     * @see        RedirPacket
     */
    public RedirPacket receivePacket(boolean clearBuffer) 
    	throws IOException, RedirectionException
    {
		int rc = 0;
    	RedirPacket packet = null;
    	boolean errorCon = false;
     	
     	DebugOut.logDebug("network", "receivePacket, 1) netIn.position == " + netIn.position());
    	DebugOut.logDebug("network", "receivePacket, 2) appIn.position == " + appIn.position());
    	// try to build a packet from data left over in netIn
    	if (netIn.position() != 0)
    	{
    		// switch netIn to be ready for getPacket to read it
    		netIn.flip();
        	packet = protocol.getPacket(appIn);
        	if (packet == null)
        	{
        		// restore netIn to write mode in preparation for another read() 
                netIn.position(netIn.limit());
                netIn.limit(netIn.capacity());
        	}
        	else
        		DebugOut.logDebug("network","Got a packet on " + connectionInfo);
        } 	

    	while (packet == null)
    	{
			int selRet = 0;
    		try {
    			selRet = packetSel.select(RECEIVE_TIMEOUT * 2 * 1000);
			} catch (ClosedSelectorException e) {
				DebugOut.logDebug("network","Selector is closed on " + connectionInfo + ": " + e.getMessage());
				errorCon = true;
				break;
			}
	   	    	if (wakeup)
	   	    	{
	   	    		wakeup = false;
	   	    		return null;
	   	    	}
       		DebugOut.logDebug("network","selRet == " + selRet);

	   	if (selRet > 0)
	   	{
	    		//get the first selected key
	   		Iterator it = packetSel.selectedKeys().iterator();
	   		it.next();
	    		it.remove();
	            
	   		// data available; receive the data  
    try
    {
    	rc = packetSock.read(netIn);
    	if (rc == -1)
    		{
    		DebugOut.logDebug("network", "connection has ended (read end of stream), close the channel");
    		errorCon = true;
    		break;
    		}
    }
    	catch (IOException ex)
    	{
    		DebugOut.logDebug("network", "IOException occurs when read data");    		
    		errorCon = true;
    		break;
    	}
    
			DebugOut.logDebug("network","Read " + netIn.position() + " bytes on " + connectionInfo);
			
        // switch netIn to be ready for reading
            	netIn.flip();
	   		if (engine!=null)
	   		{
	    	// pass the data to the SSLEngine for decrypting
	    	// and put it in appIn
	    	SSLEngineResult result = engine.unwrap(netIn, appIn);
	    	if (result.getStatus() == SSLEngineResult.Status.OK)
	    		appIn.flip();
	    	netIn.compact();
        } 
        packet = protocol.getPacket(appIn);
        
	    	if (packet == null)
	    	{
	    		if (netIn.position() == 0 && selRet > 0)
					{
					if (!isConnectionAlive())
						{
						DebugOut.logDebug("network", "packet is null and connection is dead.");
						close();
						throw new RedirectionException(REDIR_ERROR);
						}
					}
				DebugOut.logDebug("network","Packet is null and Can't build a packet from input data on " + connectionInfo);
					
				// restore netIn to write mode in preparation for another read() (with SSL,
				// compact() did)
				if (engine == null)
				{
				netIn.position(netIn.limit());
	            netIn.limit(netIn.capacity());
				}
	    	}
	    	else
	    		DebugOut.logDebug("network","Got a packet on " + connectionInfo);
	   		
	    	}
	   	else
	   	{		// selRet <=0, then select() timeout
        if(!isConnectionAlive())
        {// connection is closed.
        DebugOut.logDebug("network", "connection isn't alive, close the channel.");
        close();
        throw new RedirectionException(REDIR_ERROR);
        }
        else
        	DebugOut.logDebug("network", "connect is still alive on " + connectionInfo);
	            		
	   	}
        } 
        
        if (errorCon)
        {
        	close();
        	throw new RedirectionException(REDIR_ERROR);
        }

        if(clearBuffer)
        	appIn.compact();

	    return packet;
    }    
    
    public RedirPacket receivePacket() 
		throws IOException, RedirectionException
	{
	   return this.receivePacket(true);
	}
    
    public void clearBuffer() 
	{
	   appIn.compact();
	}
    
    private boolean isConnectionAlive() 
	{
    	boolean connectionAlive = true;
    	SocketChannel testSock = null;
    	try
    	{    	
    		// probe the server by opening a separate connection
    		testSock = SocketChannel.open(new InetSocketAddress(host, port));
		} 
    	catch (IOException e)
		{
			DebugOut.logWarn("network", "Got IOException on " + connectionInfo + " while testing connection to " + host);
			DebugOut.logWarn("network", DebugOut.stackTraceToString(e));			
			connectionAlive = false;
		} 
		finally
		{
			try 
			{
				if (testSock != null)
					testSock.close();
			} catch (IOException e1)
			{
				DebugOut.logCrit("network", "Error closing test socket on " + connectionInfo + ": " + e1.getMessage());
				DebugOut.logWarn("network", DebugOut.stackTraceToString(e1));
			}
		}
    	
	    DebugOut.logDebug("network", "isConnectionAlive, == " + connectionAlive + ", on " + connectionInfo);
		return connectionAlive;
	}
    
    public boolean isOpen() {
    	return (packetSock != null && packetSock.isConnected());
    }
    
    /**
     * Get a reference to this instance's RedirProtocol.
     */
    public RedirProtocol getProtocol()
    {
    	return this.protocol;
    }
    
    /**
     * Set this instance's RedirProtocol to another RedirProtocol.
     * @param protocol
     */
    public void setProtocol(RedirProtocol protocol)
    {
    	this.protocol = protocol;
    }
}
