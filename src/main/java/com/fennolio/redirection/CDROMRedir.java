package com.fennolio.redirection;

import com.fennolio.redirection.protocol.CDROMProtocol;
import com.fennolio.redirection.protocol.IUSBHeader;
import com.fennolio.redirection.protocol.IUSBSCSI;
import com.fennolio.redirection.protocol.PacketMaster;
import com.fennolio.redirection.protocol.TokenAuthData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CDROMRedir is a java wrapper around the javacdromwrapper native library.
 * javacdromwrapper contains a couple of native methods which include new, delete, open, close, executeCDROMSCSICmd etc.
 * These native methods must be called in order for CDROM redirection to work
 *
 */
public class CDROMRedir extends Thread
{
    private PacketMaster packetMaster;
    private CDROMProtocol protocol;

    private ByteBuffer packetReadBuffer;
    private ByteBuffer packetWriteBuffer;

    private boolean physicalDrive;
    private boolean nfs = false;

    // Thread fields
    private boolean running = false;
    private volatile boolean stopRunning = false;
    /**
     * Starts at -1. The native reader methods keep the reader structure's address in this field,
     * so its name and type must not change.
     */
    private long nativeReaderPointer = -1;

    private ErrorCallback errorCallback;

    private Thread redirThread;

    private static final int PORT = 5120;

    private static final int START_REMOTE_IMAGE_REDIRECTION = 0xf0;
    private static final int DEVICE_REDIRECTION_ACK = 0xf1;
    private static final int STOP_REMOTE_IMAGE_REDIRECTION = 0xf2;
    private static final int START_LOCAL_IMAGE_REDIRECTION = 0xf3;
    private static final int CONTINUE_REMOTE_IMAGE_REDIRECTION = 0xf4;

    private static final int CONNECTION_ACCEPTED = 0x1;
    private static final int CONNECTION_DENIED = 0x2;

	// we define one block = 2048 bytes for now
    // max 64 blocks of data in read request
    private static final int MAX_READ_SECTORS = 64;
    // 64 block * 2048 bytes/block = 131072 bytes
    private static final int MAX_READ_SIZE = 131072;
    // Size of a request, must be over 60 bytes, we'll make it a bit bigger for now
    private static final int MAX_REQUEST_SIZE = 1024;

    /**
     * Runs once, when the class loads. A missing library is only logged, so the first native call
     * later fails with UnsatisfiedLinkError instead.
     */
    static
    {
        try {
            System.loadLibrary("javacdromwrapper");
        } catch (UnsatisfiedLinkError ule) {

            DebugOut.logWarn("cdrom", "Cannot find cdrom wrapper library");
            DebugOut.logWarn("cdrom", "Error: " + ule.getMessage() );
        }

        // On a linux i386 system, fall back to the gcc34 library if the default one doesn't work
        if (System.getProperty("os.name").equals("Linux") &&
        	System.getProperty("os.arch").equals("i386"))
              {
        	  // temporarily instantiate a CDROMRedir class and see if the cdrom library is working
        	  CDROMRedir cdrom32 = new CDROMRedir(false);
        	  // testCDROMLibrary fails only when newCDROMReader throws UnsatisfiedLinkError. In
        	  // that case the gcc34 build is loaded as a second attempt.
        	  if ( !cdrom32.testCDROMLibrary() )
        	  {        		
	        		try{
	                	System.loadLibrary("javacdromwrapper-34");
	                }catch(UnsatisfiedLinkError ule){
	    	            DebugOut.logWarn("cdrom", "Cannot find gcc34 cdrom wrapper library");
	    	            DebugOut.logWarn("cdrom", "Error: " + ule.getMessage() );
	    	        }
        	  }
        	  // Clean up resources
        	  cdrom32 = null;
        	  // The probe instance is dropped here. When the probe succeeded, its reader was
        	  // already deleted inside testCDROMLibrary.
        	  System.gc();
              }
    }

    public CDROMRedir(boolean physicalDrive)
    {
        // Create our variables
        this.physicalDrive = physicalDrive;
        this.protocol = new CDROMProtocol();

        // Create our buffers
        this.packetReadBuffer =
            ByteBuffer.allocateDirect(MAX_REQUEST_SIZE);

        // Room for a full 64-sector read (64 * 2048 = 131072 bytes) plus the 61-byte part that
        // precedes the data, 131133 bytes in all. The image-redirection packets below are built in
        // this buffer too.
        this.packetWriteBuffer =
            ByteBuffer.allocateDirect(MAX_READ_SIZE + 61);

    }

    /**
     * Connect to a specified host at the CDROM port.
     *
     * @param host the host to connect to
     *
     */
    private void
    cdromConnect(String host) throws IOException
    {
        // Buffers and byte order are set before connecting, so every packet on this socket, the
        // token included, is encoded little-endian.
        this.packetMaster = new PacketMaster(host, PORT, false, this.protocol, false, "cdrom");
        this.packetMaster.setupBuffers(this.packetReadBuffer, this.packetWriteBuffer);
        this.packetMaster.setBufferEndianness(ByteOrder.LITTLE_ENDIAN, ByteOrder.LITTLE_ENDIAN);
        this.packetMaster.connect();
    }

    /**
     * Disconnect and close the CDROM socket.
     */
    private void
    cdromDisconnect()
    {
        try {
            // Not open when the connect failed: there is nothing to close then
            if (this.packetMaster.isOpen())
                this.packetMaster.close();
        } catch (IOException e) {
            DebugOut.logCrit("cdrom", "Error closing CDROM connection: " + e.getMessage() );
            e.printStackTrace();
        }
    }

	/**
     * Enable a CDROM Redirection session to the specified host with the specified cdrom device.
     * If cdrom redirection is already running, calling this method will have no effect.
     *
     * @param host host to connect to
     * @param cdromDrive cdrom device to redirect
     * @param token authentication token, not sent if it is a single byte
     * @return false if the cdrom device cannot be opened, true otherwise
     */
    public boolean
    startRedirection(String host, String cdromDrive, byte[] token) throws RedirectionException
    {
        // A repeated start does nothing and reports success without looking at the new host or
        // drive.
        if (running)
            return true;

        // Check for a 64-bit JVM
	    if (System.getProperty("sun.arch.data.model").equals("64"))
	    {
	    	DebugOut.logCrit("cdrom", "64-bits JDK detected");
            // Refused before any native reader is created or socket opened.
            throw new RedirectionException(
                            "CDROM redirection is not supported with the 64-bit Java Runtime Environment(JRE), please use the 32-bit JRE.");
	    }

        try
        {
            // In NFS mode the image lives on the remote side, so no local reader is created and no
            // device is opened.
            if ( !this.nfs )
            {
                DebugOut.logDebug("cdrom", "it is !nfs, create cdrom reader");
                DebugOut.logDebug("cdrom", "Creating new cdrom reader (startRedirection)");
                this.newCDROMReader(this.physicalDrive); // Create our reader structure
                // Open the CDROM device
                if (!this.openCDROM(cdromDrive)) { // Open our cdrom drive
                        DebugOut.logCrit("cdrom", "Cannot open CDROM");
                        // The reader is freed here because no socket exists yet for cleanResource
                        // to close.
                        this.deleteCDROMReader();
                        return false;
                }
            }
            // Connect up
            DebugOut.logDebug("cdrom", "CDROMRedir, connect network socket");
            this.cdromConnect(host);

            // A one-byte token means no token authentication. A token of any other length is sent
            // before waiting for the acknowledgement.
            if (token.length != 1) {
                this.packetMaster.sendPacket(new TokenAuthData(token));
            }
    
            // The first reply must be DEVICE_REDIRECTION_ACK carrying the connection status.
            // Anything else tears the session down.
            IUSBSCSI p = this.recvRequest();

            if (p.opcode != DEVICE_REDIRECTION_ACK) {
                DebugOut.logDebug("cdrom", "Got unexpected opcode: " + p.opcode );
                throw new RedirProtocolException("Got unexpected opcode: " + p.opcode );
            }

            // Only one session may redirect the device. A refusal releases the socket and the
            // reader before throwing.
            if (p.connectionStatus != CONNECTION_ACCEPTED) {
                DebugOut.logWarn("cdrom", "Connection refused by remote");
                throw new RedirectionException(
                                "CD-ROM redirection has been established by another running session.");
            }
        } catch (IOException e) {
            DebugOut.logDebug("cdrom", "Got IOException: " + e.getMessage() );
            e.printStackTrace();
            this.cleanResource();
            throw new RedirectionException(e.getMessage());
        } catch (RedirectionException e) {
            this.cleanResource();
            throw e;
        }

        if ( this.nfs )
        {
            DebugOut.logDebug("cdrom", "CDROM Drive in NFS mode");
            try
            {
                // A failure sending the start packet ends the session before the thread starts.
                SendRemoteImageRedir_Packet(cdromDrive);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                this.cleanResource();
                throw new RedirectionException(e.getMessage());
            }
        }

        redirThread = new Thread(this);
        redirThread.start();
        this.running = true;
        DebugOut.logInfo("cdrom", "CD-ROM redirection running");
        return true;
    }

    /**
     * Stop the CDROM redirection session.
     * If cdrom redirection is already stopped, calling this method will
     * have no effect.
     *
     */
    public void
    stopRedirection()
    {
        if (this.running == true) {
            // The run loop checks this flag between packets, so it exits after at most one more
            // request.
            this.stopRunning = true;
            try {
                // Wake the redir thread and wait for it to finish before releasing native resources
        		this.packetMaster.wakeup();
        		redirThread.join();
            } catch (InterruptedException e) {
                DebugOut.logWarn("cdrom", "Interrupted while joining cdrom thread");
            }
            // Cleared only after join, so a new start returns early while the old thread still
            // uses the shared buffers.
            this.running = false;
            // Reset so the same object can be started again.
            this.stopRunning = false;
            this.cleanResource();
            DebugOut.logDebug("cdrom", "Deleted cdrom reader");
        }
    }

    private IUSBSCSI recvRequest() throws IOException, RedirectionException
    {
        // The run loop treats a null result as nothing received yet. Every packet on this socket
        // is handled as an IUSBSCSI.
        return (IUSBSCSI) this.packetMaster.receivePacket();
    }

    private void cleanResource()
    {
		// Disconnect the socket, close the cdrom device, and delete the cdrom structure
        this.cdromDisconnect();
        // The device is closed before the reader structure is freed, because closing clears values
        // in that structure.
        this.closeCDROM();
        this.deleteCDROMReader();
    }

    /**
     * Return whether CDROM redirection is running or not.
     *
     * @return boolean if cdrom redir is running
     */
    public boolean isRedirActive()
    {
        return this.running;
    }

    /**
     * REDIR thread loop.
     */
    public void run()
    {
        IUSBSCSI iusbReply = null;

        // An error is reported and ends the loop, as the connection is then closed or out of step;
        // stopRedirection still releases the resources.
        while (!stopRunning) {
            try
            {
                if ( !this.nfs )
                {
                    // Get a request
                    packetWriteBuffer.rewind();
                    // The write buffer was rewound above, so the native call writes its response
                    // from offset 0.
                    IUSBSCSI p = this.recvRequest();
                    if (p == null) {
                        continue; // Nothing received yet, try again
                    }

                    // stopRedirection wakes a blocked receive, so a request that arrives together
                    // with the stop is dropped rather than executed.
                    if (!stopRunning)
                    {
                        // Handle request
                        int dataLen =
                            this.executeCDROMSCSICmd(packetReadBuffer, packetWriteBuffer);

                        // The native call returns the response length. Limiting the buffer to it
                        // keeps stale bytes from an earlier, longer response out of the packet.
                        packetWriteBuffer.limit(dataLen);

                        // we're not going to mutate this IUSB, just send it back
                        if (iusbReply == null)
                            iusbReply = new IUSBSCSI(packetWriteBuffer, true);
                        else
                            iusbReply.reset(packetWriteBuffer);

                        this.packetMaster.sendPacket(iusbReply);
                    }
                }
                else
                {
                    // NFS sessions only send continue packets, one per pass of the loop, until
                    // stopRunning is set.
                    this.SendContinueImageRedir_Packet();
                    if (!stopRunning)
                    {
                        continue;
                    }
                    else
                        break;
                }
            } catch (IOException e) {

                e.printStackTrace();
                // Without a callback the error is only printed.
                if (errorCallback != null) {
                    errorCallback.handleError( e.getMessage());
                }
                break;
            } catch (RedirectionException e) {
                if (errorCallback != null) {
                    errorCallback.handleError(e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Gets the cdrom device list.
     *
     * This is only valid if we are doing a physical device redirection session.
     *
     * @return String[] of device names or null if not a physical redir session
     * @throws RedirectionException if other errors occur
     */
    public String[]
    getCDROMList() throws RedirectionException
    {
        // A device list only applies to a physical-drive session; ISO sessions get null.
        if ( !physicalDrive )
        {
                if (errorCallback != null) {
                    errorCallback.handleError(
                        "Cannot get CDROM list from ISO redirection session");
                }
                else {
                        DebugOut.logCrit("cdrom", "Cannot get CDROM list from ISO redirection session" );
                }
                return null;
        }

        DebugOut.logDebug("cdrom", "Creating new cdrom reader (getCDROMList)");
        this.newCDROMReader(true);
        String cdromDevices[] = this.listCDROMDrives();
        // A running session keeps its reader; otherwise the reader made for the listing is freed.
        if (!running)
            this.deleteCDROMReader();

        return cdromDevices;
    }

    /**
     * Gets the CDROM library version
     *
     * @return String containing the version number
     */
    public String getLIBCDROMVersion()
    {
        // A running session's reader is not touched: freeing it would end the redirection.
        if (running)
            return this.getVersion();
        DebugOut.logDebug("cdrom", "Creating new cdrom reader (getLIBCDROMVersion)");
        // Uses a temporary image-mode reader that is freed before returning.
        this.newCDROMReader(false);
        String version = this.getVersion();
        this.deleteCDROMReader();
        return version;
    }

    /**
     * Add a ErrorCallback to the CDROM redir to handle error through use of the
     * callback interface
     *
     * @param cb the callback to add
     */
    public void
    addErrorCallback(ErrorCallback cb)
    {
        this.errorCallback = cb;
    }

    /**
     * Returns whether the redir session is a physical cdrom drive.
     *
     * @return boolean whether the redir session uses a physical drive or not
     */
    public boolean
    isPhysicalDevice()
    {
        return this.physicalDrive;
    }

    /**
     * Returns whether the redir session is a nfs(server based) image redir session.
     *
     * @return boolean whether the redir session uses nfs-image or not
     */
    public boolean
    isNfs()
    {
        return this.nfs;
    }

    /**
     * Sets the server based remote image nfs status.
     * @param nfs true if nfs else false
     */
    public void
    setNfs(boolean nfs)
    {
        this.nfs = nfs;
    }

    /**
     * Builds the start packet for server-side image redirection: header,
     * START_REMOTE_IMAGE_REDIRECTION at offset 41, image path from offset 61. The header length
     * field is the path's length in bytes plus 29. A 10-byte path gives 39, and a buffer limit of 71
     * that ends right after the path.
     */
    public void SendRemoteImageRedir_Packet(String ImagePath)
    throws RedirectionException, IOException{
    	//this is the length value written in PktLen in IUSBHeader
    	int dataLen = 30 + ImagePath.getBytes().length - 1;

        packetWriteBuffer.clear();

        //	length of request
        //	41=bytes of header -24 (do not include iLocHdr) + one vendor id; 
        // +  dataLen(pktlen)
        //	= (IUSBHeader - iLocHdr) + Flags + OpCode +CmdSpecData + dataLen
        packetWriteBuffer.limit(62 + ImagePath.getBytes().length - 1);
        IUSBHeader.createCDROMHeader(dataLen).write(packetWriteBuffer);

        packetWriteBuffer.position(41);
        packetWriteBuffer.put((byte)START_REMOTE_IMAGE_REDIRECTION);
        packetWriteBuffer.position(61);
        packetWriteBuffer.put(ImagePath.getBytes());
        // Rewound so the packet is read from the header onward.
        packetWriteBuffer.position(0);
       
        
        IUSBSCSI pkt = new IUSBSCSI(packetWriteBuffer, true);
        try
        {
        	// Send failures are printed and passed on to the caller.
        	this.packetMaster.sendPacket(pkt);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	throw e;
        }
    }

    //Send Continue Remote image
    public void SendContinueImageRedir_Packet()
    throws RedirectionException, IOException
    {
        // Same layout as SendRemoteImageRedir_Packet with no path. 29 is 30 - 1 and the limit of
        // 61 is 62 - 1, so the packet ends right after the fixed 61-byte part.
        int dataLen = 29;
        packetWriteBuffer.clear();
        packetWriteBuffer.limit(61);
        IUSBHeader.createCDROMHeader(dataLen).write(packetWriteBuffer);

        packetWriteBuffer.position(41);
        packetWriteBuffer.put((byte)CONTINUE_REMOTE_IMAGE_REDIRECTION);
        packetWriteBuffer.position(0);
        IUSBSCSI pkt = new IUSBSCSI(packetWriteBuffer, true);
        try
        {
        	this.packetMaster.sendPacket(pkt);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	throw e;
        }
    }
    
    /**
     * Checks that the loaded library links. Returns false only when newCDROMReader throws
     * UnsatisfiedLinkError, and frees the reader otherwise.
     */
    private boolean testCDROMLibrary() {
    	DebugOut.logDebug("cdrom", "Creating new cdrom reader (testCDROMLibrary)");
    	try{
            this.newCDROMReader(false);
    	}catch (UnsatisfiedLinkError ex){
    		DebugOut.logDebug("cdrom", "it is bad cdrom library");
    		return false;
    	}
    	this.deleteCDROMReader();
    	return true;
    }

    /**
     * Gets the list of CDROM devices attached to the system.
     *
     * @return String array representing the list of CDROM devices
     * @see #getCDROMList()
     */
    private native String[] listCDROMDrives();


    /**
     * Allocate memory for cdrom reader and store pointer in nativeReaderPointer
     *
     * @param physicalDevice CDROM reader is for a physical drive(true), or image(false)
     */
    private native void newCDROMReader(boolean physicalDevice);

    /**
     * Free memory associated with native reader structure pointed to by the
     * class nativeReaderPointer.
     */
    private native void deleteCDROMReader();

    /**
     * Open the CDROM device or iso file.
     *
     * @param mediaPath
     * @return true if successful, false otherwise
     */
    private native boolean openCDROM(String mediaPath);

    /**
     * Close the CDROM device and clear the reader structure values.
     */
    private native void closeCDROM();

    /**
     * The return value is used by run as the length of the reply written into respBuf.
     */
    private native int executeCDROMSCSICmd(ByteBuffer reqBuf,
            ByteBuffer respBuf);

    /**
     * Retrieve the CDROM library version.
     *
     * @return String containing the version
     */
    private native String getVersion();

}
