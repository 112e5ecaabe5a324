package com.fennolio.redirection;

import com.fennolio.redirection.protocol.FloppyProtocol;
import com.fennolio.redirection.protocol.IUSBHeader;
import com.fennolio.redirection.protocol.IUSBSCSI;
import com.fennolio.redirection.protocol.PacketMaster;
import com.fennolio.redirection.protocol.TokenAuthData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class performs the basic blocks of floppy redirection
 */
public class FloppyRedir extends Thread {
	private PacketMaster packetMaster;
	private FloppyProtocol protocol;
	private ByteBuffer packetReadBuffer, packetWriteBuffer;
	private Thread redirThread;
	private boolean running = false;
	private volatile boolean stopRunning = false;
	private boolean physicalDevice, nfs;
    
	private ErrorCallback errorCallback;

	private static final int PORT = 5123; // network IUSB redirection port number

	// OpCodes
	private static final int START_REMOTE_IMAGE_REDIRECTION         = 0xF0;
	private static final int DEVICE_REDIRECTION_ACK                 = 0xF1;
	private static final int STOP_REMOTE_IMAGE_REDIRECTION          = 0xF2;
	private static final int START_LOCAL_IMAGE_REDIRECTION          = 0xF3;
	private static final int CONTINUE_REMOTE_IMAGE_REDIRECTION      = 0xF4;
	private static final int CONNECTION_ACCEPTED                    = 0x01;
	private static final int CONNECTION_DENIED                      = 0x02;
	private static final int CONNECTION_NOTSUPPORTED                = 0x03;
	
	
	
	// Constants used in the code
	private static final int MAX_READ_SECTORS = 256;// max number of sectors for read_10 packets
	/**
	 * 61 bytes of header and command area precede the data, so each buffer holds 131072 + 61 =
	 * 131133 bytes.
	 */
	private static final int MAX_READ_SIZE = 2048*64; // maximum number of bytes in a read_10 response packet

	// Maximum request & response sizes for floppy packets
	private static final int FLOPPY_MAX_RESPONSE_LEN = MAX_READ_SIZE + 61;  	
	private static final int FLOPPY_MAX_REQUEST_LEN = MAX_READ_SIZE + 61;  	
 
	 //pointer to the native class
	private long nativeReaderPointer = -1;
	
	public FloppyRedir(boolean phys) {
		physicalDevice = phys;
		protocol = new FloppyProtocol();
		
		// Direct buffers, which native code can reach without copying.
		packetReadBuffer = ByteBuffer.allocateDirect(FLOPPY_MAX_REQUEST_LEN);
		packetWriteBuffer = ByteBuffer.allocateDirect(FLOPPY_MAX_RESPONSE_LEN);
	}
	
	/** 
	* This function connects the floppy to the remote BMC
	* 
	* @param BMCName The name, ip address or hostname, of the remote BMC
	* @throws IOException if there was a network error
	*/
	private void floppyConnect(String BMCName) throws IOException {
		packetMaster = new PacketMaster(BMCName, PORT, false, protocol, false, "floppy");
		packetMaster.setupBuffers(packetReadBuffer, packetWriteBuffer);
		packetMaster.setBufferEndianness( ByteOrder.LITTLE_ENDIAN, ByteOrder.LITTLE_ENDIAN );
		packetMaster.connect();
			
	}
	
	/** This function closes connections used by the Floppy to communicate with the remote host */
	
	private void floppyDisconnect() {
		try {
			// Not open when the connect failed: there is nothing to close then
			if (packetMaster.isOpen())
				packetMaster.close();
		} catch (IOException e) {
			DebugOut.logCrit("floppy", "Error closing floppy connection: " + e.getMessage());
		}
	}
	
	/**
	 * Returns true at once if already running, and false only when the local floppy cannot be
	 * opened. Other failures throw.
	 */
	public boolean startRedirection(String BMCName,String floppyName,byte [] token) throws RedirectionException{

		
		if(running == true)
			return true;
		
		// Floppy redirection needs a 32-bit JRE
		if(System.getProperty("sun.arch.data.model").equals("64")){
			DebugOut.logCrit("floppy", "64-bits JDK detected" );
			throw new RedirectionException("Floppy redirection is not supported with the 64-bit" +
						  " Java Runtime Environment(JRE), please use the 32-bit JRE.");
		}
			
		// Open floppy connection on client side and remote host 
		try {
			// In nfs mode no local device is opened; the image path is sent to the remote side
			// instead.
			if(nfs == false){
				newFloppyReader(physicalDevice);
				
				// Open floppy device, if cannot, give up.
				if(!openFloppy(floppyName)) {
					DebugOut.logCrit("floppy", "Cannot open floppy!");
					deleteFloppyReader();
					return false;
				}
			}
			
			// Establish floppy network connection
			floppyConnect(BMCName);


			
			// A one-byte token means no auth packet is sent.
			if (token.length != 1){	
				// Send Auth Token to connect to the daemon
				packetMaster.sendPacket(new TokenAuthData(token));
			}
			
			// recv request from remote daemon
			IUSBSCSI request = recvRequest();
			
			// check opcode
			if(request.opcode != DEVICE_REDIRECTION_ACK){
				throw new RedirectionException("Got unexpected opcode: "+request.opcode);
			}
			
			// if conn_status = 0x03 then error -Floppy device is not Supported.
			if(request.connectionStatus == CONNECTION_NOTSUPPORTED){
				throw new RedirectionException("Floppy redirection is not supported by this Host");
			}
			
			// any other status than accepted means the connection was denied
			if(request.connectionStatus != CONNECTION_ACCEPTED){
				throw new RedirectionException("Floppy redirection has been established" +
						" by another running session.");
			}
	
		} catch (IOException e) {
			cleanResource();
			throw new RedirectionException(e.getMessage());
		} catch (RedirectionException e) {
			cleanResource();
			throw e;
		}
		// Send Remote Image Start Redir Command when redirecting a remote image; if that fails,
		// the session ends here
		if(nfs == true){
			try {
				SendRemoteImageRedir_Packet(floppyName);
			} catch (Exception e) {
				e.printStackTrace();
				cleanResource();
				throw new RedirectionException(e.getMessage());
			}
		}
		// Start capturing the floppy contents and send throught the packetMaster
		redirThread = new Thread(this);
		redirThread.start();
		
		running = true;
		return true;
	}
	
	public void stopRedirection(){		
		if(running){
			// Set the flag, wake the blocked receive, then join, so native resources are freed
			// only after run() has exited.
			stopRunning = true;
			try {
				packetMaster.wakeup();
				redirThread.join();
			} catch (InterruptedException e) {
				DebugOut.logWarn("floppy", "Interrupted while joining floppy thread");
			}
			running = false;
			stopRunning = false;
			cleanResource();
		}
	}
	
	private void cleanResource(){
		floppyDisconnect();
		closeFloppy();
		deleteFloppyReader();
	}
	
	/**
	 * Reads the request - with an option Data - sent by the remote host 
	 * @return The request - with an option Data - sent by the remote host 
	 */
	private IUSBSCSI recvRequest() throws IOException, RedirectionException{
		return (IUSBSCSI) packetMaster.receivePacket();
	}
	
	// Returns true, if floppy redirection is alive.
	public boolean isRedirActive(){
		return running;
	}
	
	public void run(){
		// Local variables to use
		IUSBSCSI response = null;
		int dataLen;
		
		// main busy loop between client and server
		while(!stopRunning){
			try{
				if(nfs == false){
					// Native code writes the response from the start of the buffer.
					packetWriteBuffer.rewind();
						// recv request from remote BMC
						IUSBSCSI reqObject = recvRequest();
						
						if (null == reqObject) {
							continue;
						}
						
						// Checked again after the blocking receive so that no command runs once a
						// stop has been requested.
						if(!stopRunning){
						// execute request
						dataLen = executeFloppySCSICmd(packetReadBuffer, packetWriteBuffer);
						
						 //resize buffer limit to match
						packetWriteBuffer.limit(dataLen);
						
						// build and send response
						if(response == null)
							response = new IUSBSCSI(packetWriteBuffer, true);
						else
							response.reset(packetWriteBuffer);
						
						packetMaster.sendPacket(response);
						}
				}else{
					// In nfs mode each iteration sends one continue packet until stopped.
					SendContinueImageRedir_Packet();
					if(!stopRunning)
						continue;
				}
				
			} catch (IOException e) {
				// Errors are reported and end the loop, as the connection is then closed or out of
				// step; stopRedirection still releases the resources.
				e.printStackTrace();
				if(errorCallback != null){
					errorCallback.handleError(e.getMessage());
				}
				break;
			} catch (RedirectionException e) {
				if(errorCallback != null){
					errorCallback.handleError(e.getMessage());
				}
				break;
			} 
		}
	}
	
	/**
	 * Gives list of the Floppy drivers.
	 * @return List of the Floppy drivers on success else null.
	 */
	public String[] getFloppyList(){
		if(physicalDevice == false){
			if(errorCallback != null)
				errorCallback.handleError("Cannot get Floppy list from ISO redir session");
			else 
				DebugOut.logCrit("floppy", "Cannot get Floppy list from ISO redir session");
			return null;
		}
		// Creates a native reader for the listing, and deletes it unless a session is running.
		newFloppyReader(true);
		String[] drives = listFloppyDrives();
		if(!running)
			deleteFloppyReader();
		return drives;
	}
	
	/**
	 * Gives the version of the floppy library
	 * @return floppy library version
	 */
	public String getLIBFLOPPYVersion(){
		// A running session's reader is not touched: freeing it would end the redirection.
		if(running)
			return getVersion();
		// A temporary reader exists only to query the version.
		newFloppyReader(false);
		String ver = getVersion();
		deleteFloppyReader();
		return ver;
	}
	
	public void addErrorCallback(ErrorCallback cb){
		errorCallback= cb;
	}
	
	public boolean isPhysicalDevice() {
		return physicalDevice;
	}

	public boolean isNfs() {
		return nfs;
	}

	public void setNfs(boolean nfs) {
		this.nfs = nfs;
	}

	// Native methods implemented in the floppy wrapper library
    /* used internally to create a new c++ floppy to handle redir. */
    private native void newFloppyReader(boolean physicaldevice);
    
    /* used internally to delete c++ floppy */
    private native void deleteFloppyReader();
    
    /* used to open the floppy */
    private native boolean openFloppy(String devstr);

    /* used to close the floppy */
    private native void closeFloppy();

    /* executes the SCSI command */
    private native int executeFloppySCSICmd(ByteBuffer request, ByteBuffer response);

    /* returns the list of floppy drives */
    private native String[] listFloppyDrives();
    
    /* returning library version */
    private native String getVersion();


	
	// Load library
	static {
		try {
			System.loadLibrary("javafloppywrapper");
		} catch (UnsatisfiedLinkError e) {
			DebugOut.logWarn( "floppy","Cannot find floppy wrapper library" );
			DebugOut.logWarn( "floppy","Error " + e.getMessage() );
		}
		// on 32-bit Linux, fall back to the gcc 3.4 build of the wrapper library if the default one does not work
		if (System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("i386")){
				FloppyRedir frdr = new FloppyRedir(false);
				if (!frdr.testFloppyLibrary()) {
					try {
						System.loadLibrary("javafloppywrapper-34");
					} catch (UnsatisfiedLinkError e) {
						DebugOut.logWarn("floppy", "Cannot find gcc34 floppy wrapper library");
						DebugOut.logWarn("floppy", "Error: "+e.getMessage());
					}
				}
				frdr = null; System.gc();
			}
	}
	
	private boolean testFloppyLibrary() {
		DebugOut.logDebug("floppy", "Creating new floppy reader (testFloppyLibrary)");
		try {
			// An UnsatisfiedLinkError here means the native method is unbound, which triggers the
			// fallback library load.
			newFloppyReader(false);
		} catch (UnsatisfiedLinkError ex) {
			DebugOut.logDebug("floppy", "it is bad floppy library");
			return false;
		}
		deleteFloppyReader();
		return true;
	}
	
	
	/**
	 * Send Start Remote Redired Command to DD and BMC
	 * @param ImagePath path of the image to redirect
	 * @throws IOException
	 * @throws RedirectionException
	 */
	
	public void SendRemoteImageRedir_Packet(String ImagePath) throws RedirectionException, IOException{
		
		// Layout is the header, then the opcode at byte 41, then the path from byte 61. For
		// example, a 10-byte path gives dataLen 39 and limit 71.
		int dataLen = 30 + ImagePath.getBytes().length - 1;
		packetWriteBuffer.clear();	
		packetWriteBuffer.limit(62 + ImagePath.getBytes().length - 1);
		IUSBHeader.createCDROMHeader(dataLen).write(packetWriteBuffer);
		packetWriteBuffer.position(41);
		
		// Add OpCode info
		packetWriteBuffer.put((byte)START_REMOTE_IMAGE_REDIRECTION);
		packetWriteBuffer.position(61);
		packetWriteBuffer.put(ImagePath.getBytes());
		// Rewind so the packet is read from byte 0.
		packetWriteBuffer.position(0);
		
		IUSBSCSI pkt = new IUSBSCSI(packetWriteBuffer, true);
		
		// Send failures are printed and passed on to the caller.
		try {
			packetMaster.sendPacket(pkt);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 
	}
	
		
	/**
	 * Send Start Continue Redired Command to DD and BMC
	 * @throws IOException
	 * @throws RedirectionException
	 */
	
	public void SendContinueImageRedir_Packet() throws RedirectionException, IOException{
		// Same layout as the remote image packet with an empty path: 30+0-1 = 29 and limit 62+0-1
		// = 61.
		int dataLen = 29;
		packetWriteBuffer.clear();	
		packetWriteBuffer.limit(61);
		IUSBHeader.createCDROMHeader(dataLen).write(packetWriteBuffer);
		
		packetWriteBuffer.position(41);
		
		// Add OpCode info
		packetWriteBuffer.put((byte)CONTINUE_REMOTE_IMAGE_REDIRECTION);
		packetWriteBuffer.position(0);
		
		IUSBSCSI pkt = new IUSBSCSI(packetWriteBuffer, true);
		
		try {
			packetMaster.sendPacket(pkt);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 
	}
}
