package com.fennolio.redirection;

import com.fennolio.redirection.protocol.TokenServices;

import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class is used to maintain redirection services for a host.
 * Attempt to provide single interface for encapsulating functionality to 
 * start, maintain, and stop the various redirection sessions (i.e. mouse, 
 * keyboard, video, etc..) as needed.  It should eliminate the application code
 * requiring knowledge of specific redirection classes needed to perform any
 * redirection services.  The application code can be left to manage
 * redirection threads spawned from here by simply issuing requests to this
 * class object.
 */
public class RedirSession {
	
	/// String               - Login credentials and server hostname or IP address to connect
	private String username, password, host;
	/// VideoRedir           - Video redirection thread for this server
	public VideoRedir videoSession;
	/// KeymouseRedir        - Mouse Keyboard redirection thread for this server
	public KeymouseRedir hidSession;
        /**
         * Created on first use by startCDROMRedir or getCDROMList, and set back to null by
         * stopCDROMRedir, so a later start builds a new instance.
         */
        public CDROMRedir cdromSession;
        public FloppyRedir floppySession;
	/**
	 * One token service per host, shared by the video, HID, CD-ROM and floppy sessions.
	 */
	private TokenServices tokenSession;
	/// boolean              - Flag indicating that login was good.
	private boolean loginGood = false;
	/// boolean              - Flag indicating whether to use login only once
	private boolean oneTime = false;
	/// boolean              - Flag indicating whether login have
	///                      - been used.  Works with oneTime to enforce
	///                      - single login.
	private boolean loginUsed = false;
	
	private boolean isG3 = true;
	private boolean restartedSession = false;
	//For AST2000 display resolution changes
	private boolean sourceResolutionChange = false; 
	private boolean ast2000AllowScalingFlag = false;
        private boolean aspectRatio = true;
	private JScrollPane ast2000DisplayScrollPanel;
	private int srcwidth	= 1024;
	private int srcheight	= 768;
	
	/// int                  - Max size of username field
	public static final int SZ_USERNAME = 32;
	/// int                  - Max size of password field
	public static final int SZ_PASSWORD = 32;
		
	/**
	 * <p>Constructor that initializes redirection object for specific server.
	 * </p><p>Creates new VideoRedir object associated with this server.
	 * No redirection is started until {@link #startRedirection()} is invoked.
	 * </p>
	 * @param   host    String   name or IP address of host for all redirection services.
	 * @param   user    String   Username to login to host for all redirection services.
	 * @param   pass    String   Password to login to host for all redirection services.
	 */
	public RedirSession( String host, String user,String pass) {
		this.host = host;
		this.username = user;
		this.password = pass;
		this.oneTime = false;
		this.sourceResolutionChange = false;
		this.ast2000AllowScalingFlag=false;
		isG3=true;
		
		// The token service must exist before VideoRedir, which takes it; the later HID and media
		// sessions reuse this same instance.
		tokenSession = new TokenServices(host);
		videoSession = new VideoRedir(tokenSession);
				
		// Built in every constructor, so the getter only returns null if the setter replaced it.
		// Minimum size is 400x300, preferred 800x600, and scroll bars show only when the view is
		// larger than the pane.
		ast2000DisplayScrollPanel = new JScrollPane();
		ast2000DisplayScrollPanel.setMinimumSize(new java.awt.Dimension(400, 300));
		ast2000DisplayScrollPanel.setPreferredSize(new java.awt.Dimension(800, 600));
		ast2000DisplayScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		ast2000DisplayScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);		
	}
		
	/**
	 * Same as the first constructor but with a chosen one-time flag; the flags not assigned here
	 * keep their field initializer values.
	 */
	public RedirSession(String host,String username, String password, 
			boolean useLoginOnce) {
		this.host = host;
		this.username = username;
		this.password = password;
		this.oneTime = useLoginOnce;
		
		tokenSession = new TokenServices(host);
		videoSession = new VideoRedir(tokenSession);
				
		ast2000DisplayScrollPanel = new JScrollPane();
		ast2000DisplayScrollPanel.setMinimumSize(new java.awt.Dimension(400, 300));
		ast2000DisplayScrollPanel.setPreferredSize(new java.awt.Dimension(800, 600));
		ast2000DisplayScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		ast2000DisplayScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	}
		
	/**
	 * Username and password stay null here until setLoginData succeeds, and startRedirection
	 * passes them on as they are.
	 */
	public RedirSession( String host) {
		this.host = host;
		
		tokenSession = new TokenServices(host);
		videoSession = new VideoRedir(tokenSession);
				
		ast2000DisplayScrollPanel = new JScrollPane();
		ast2000DisplayScrollPanel.setMinimumSize(new java.awt.Dimension(400, 300));
		ast2000DisplayScrollPanel.setPreferredSize(new java.awt.Dimension(800, 600));
		ast2000DisplayScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		ast2000DisplayScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	}
	/**
	 * <p>Retrieves hostname or IP address associated with this redirection 
	 * session.</p>
	 * @return name or IP address of this host
	 */
	public String getHost() { return host; }
	
	/**
	 * <p>Updates redirection session with login information to server.
	 * The information is used at the next start request.</p>
	 * @param user Username for server
	 * @param pass Password for server
	 * @return false if username or password is too long
	 */
	public boolean setLoginData(String user, String pass) {
		return setLoginData(user,pass,false);		
	}

	/**
	 * <p>Updates redirection session with login information to server.
	 * The information is used at the next start request.</p>
	 * @param user Username for server
	 * @param pass Password for server
	 * @param oneTime boolean allow login to be used only once  
	 * @return false if username or password is too long
	 */
	public boolean setLoginData(String user, String pass, boolean oneTime) {
		// oneTime and loginUsed change even when the lengths are rejected, so a refused call still
		// resets the used state.
		this.oneTime = oneTime;
		loginUsed = false;
		
		//make sure username and password meets length requirement.
		if (	(user.length() <= RedirSession.SZ_USERNAME) &&
				(pass.length() <= RedirSession.SZ_PASSWORD) ) {
			this.username  = user;
			this.password = pass;
			return true;
		} else {
			return false;	
		}
	}

	/**
	 * Only video starts here; HID and media sessions need their own start calls once video is
	 * active.
	 */
	public void startRedirection() {
		videoSession.startRedirection(host, username, password);
		//Initial login failed, meaning invalid user name / password
		if (videoSession.getRedirectionState() != VideoRedir.STATE_REDIRECTION_ACTIVE) {
			loginGood = false;
		}
	}

	public void stopRedirection() {
		videoSession.stopRedirection();
	}

	public boolean isRedirActive() {
		if (videoSession != null) 
			return videoSession.isRedirActive();
		else
			return false;
	}
	
	
	/**
	 * This method is used to know whether the current video redirection 
	 * is initialized but still not started.
	 * @return boolean indicating whether video redirection is initializing
	 */
	public boolean isRedirStarting() {
		if (videoSession != null) 
			return videoSession.isRedirStarting();
		else
			return false;
	}
	
	public boolean isLoginGood() { return loginGood; }
	public boolean isLoginOneTime() { return oneTime; }
	public boolean isLoginUsed() { return loginUsed; }
	
	/**
	 * Set the desired video parameters for the remote redirection sessions.
	 * Since video redirection is the master of all the redirection services 
	 * it must be started with video parameters that meet user request.
	 * @param colorsPerPixel int count of colors per pixel
	 * @param compress boolean request to compress video display image
	 * @return boolean indicating whether the video parameters were changed.
	 */
	public boolean setVideoParams(int colorsPerPixel, boolean compress) {
		if (videoSession != null) {
			return videoSession.setVideoParams(colorsPerPixel,compress);
		} else {
			return false;
		}
	}
	
	/**
	 * This method is used to start the HID redirection for the current server.
	 * Video redirection must already be active.
	 * 
	 * With serial video redirection the HID session is attached to the video
	 * packet master, otherwise it logs in to the server on its own.
	 * @param isAbsolute boolean set mouse mode to USB absolute or relative
	 * @throws RedirectionException if video redirection is not active or login fails
	 */
	public void startHIDRedir(boolean isAbsolute) throws RedirectionException {
		// HID depends on the video session for its packet master or for the server ID and version,
		// so video must be active first.
		if (videoSession == null || !videoSession.isRedirActive()) {
			throw new RedirectionException(
					"HID redirection request before video redir started");
		}
		
		// Built only once, so isAbsolute takes effect on the first call only.
		if (hidSession == null) {
			hidSession = new KeymouseRedir(isAbsolute,true,tokenSession);
		}
		
		//if these are set keyboard and mouse will be encrypted
		if ( videoSession.isSerial() && 
			 videoSession.getEncryptionKey() != null) 
		{
			hidSession.setEncryptionKey(videoSession.getEncryptionKey());
			hidSession.setHidCipher(videoSession.getHidCipher());
		}
				
		try {
			if (!hidSession.isRedirActive()) {
				if(videoSession.isSerial()) {
					hidSession.attachRedirection(videoSession.packetMaster);
				} else {
					hidSession.startRedirection(host, username, password, 
								videoSession.getServerID(),
								videoSession.getServerVer());
				}
			}
		} catch (LoginFailureException e) {
			// A failed login uses up a one-time login but leaves a reusable one unused.
			loginUsed = oneTime;
			loginGood = false;
			throw e;
		}
		// Also reached when HID was already active, which marks the login used and good without a
		// new login.
		loginUsed = true;	
		loginGood = true;	
	}
	
	public void stopHIDRedir() {
		if (hidSession != null) {
			hidSession.stopRedirection();
		}
	}
	

	public String getLIBCDROMVersion() {
		String version = null;
		try {
			// With no session, a temporary CDROMRedir(false) is made only to read the version and
			// then dropped, so the call leaves no session behind.
			if (cdromSession == null) {
				cdromSession = new CDROMRedir(false);
				
				version = cdromSession.getLIBCDROMVersion();
				cdromSession = null;
				System.gc();
			} else {
				version = cdromSession.getLIBCDROMVersion();
			}
		} catch (java.lang.UnsatisfiedLinkError e) {
			version = "Not present";
		}
		
		return version;
	}
	
	public boolean startCDROMRedir(String driveName, boolean isJNI) throws RedirectionException {
		
		// isJNI applies only when no session exists; an existing one, including one made by
		// getCDROMList, is reused as it was built.
		if(cdromSession == null)
			cdromSession = new CDROMRedir(isJNI);
		
		if (!cdromSession.isRedirActive()) {
			// A new token is fetched for every start.
			byte[] token = tokenSession.getRedirectionToken(); 
			return cdromSession.startRedirection(host, driveName,token);
		}
		
		return true; //Already started
	}
	
	public void stopCDROMRedir() {
		if (cdromSession != null) {
			cdromSession.stopRedirection();
			// Clearing the field lets the next start or list call build a session with its own
			// isJNI choice.
			cdromSession = null;
			System.gc();
		}
	}
	
	public String[] getCDROMList() throws RedirectionException {
		// The session made here stays in the field, so a later startCDROMRedir reuses this
		// JNI-mode instance.
		if(cdromSession == null)
			cdromSession = new CDROMRedir(true);
		
		return cdromSession.getCDROMList();
		
	}
	
	// Floppy Methods

	public String getLIBFLOPPYVersion() {
		String version = null;
		try {
			// Same pattern as getLIBCDROMVersion: a temporary session is used and dropped when
			// none exists.
			if (floppySession == null) {
				floppySession = new FloppyRedir(false);
				
				version = floppySession.getLIBFLOPPYVersion();
				floppySession = null;
				System.gc();
			} else {
				version = floppySession.getLIBFLOPPYVersion();
			}
		} catch (java.lang.UnsatisfiedLinkError e) {
			version = "Not present";
		}
		
		return version;
	}

	public boolean startFloppyRedir(String driveName, boolean isJNI) throws RedirectionException {
		
		// isJNI applies only when no session exists, including one made by getFloppyList.
		if(floppySession == null)
			floppySession = new FloppyRedir(isJNI);
		
		if (!floppySession.isRedirActive()) {
			byte[] token = tokenSession.getRedirectionToken(); 
			return floppySession.startRedirection(host, driveName,token);
		}
		
		return true; //Already started
	}
	
	public void stopFloppyRedir() {
		if (floppySession != null) {
			floppySession.stopRedirection();
			floppySession = null;
			System.gc();
		}
	}
	
	public String[] getFloppyList() {
		// The JNI-mode session made here is kept and reused by startFloppyRedir.
		if(floppySession == null)
			floppySession = new FloppyRedir(true);
		
		return floppySession.getFloppyList();
		
	}

        
	/**
	 * Both come from the video session and are passed to the HID login in startHIDRedir.
	 */
	public int getServerID() { return videoSession.getServerID(); }
	public int getServerVer() { return videoSession.getServerVer(); }
		
	/**
	 * This method should be used when another Redir is maintaining the login.
	 * @param used
	 */
	public void setLoginUsed(boolean used) {
		loginUsed = used;
	}

	public void setLoginGood(boolean good) {
		loginGood = good;	
	}


/**
 * Reads the blades an XML string lists: its text values, in order, give each blade's colour
 * depth, host name, user name and password. Input that is not well-formed gives the blades read
 * up to the fault.
 */
public static ArrayList<BladeInfo> getBladelist(String xmlString) {
	final int READ_BPP=0;
	final int READ_HOSTNAME=1;
	final int READ_USERNAME=2;
	final int READ_PASSWORD=3;
	int state = READ_BPP;
	
	int colorDepth=0;
	String hostname=null, username=null, password = null;
	ArrayList<BladeInfo> bladeList = new ArrayList<BladeInfo>();
	try {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xmlString));
		while (reader.hasNext()) {
			if (reader.next() != XMLStreamConstants.CHARACTERS || reader.isWhiteSpace())
				continue;
			String text = reader.getText().trim();
			switch (state) {
			case READ_BPP: colorDepth = Integer.parseInt(text); state = READ_HOSTNAME; break;
			case READ_HOSTNAME: hostname = text; state = READ_USERNAME; break;
			case READ_USERNAME: username = text; state = READ_PASSWORD; break;
			case READ_PASSWORD: password = text; state = READ_BPP;
				bladeList.add(new BladeInfo(colorDepth, hostname, username, password));
			}
		}
	} catch (XMLStreamException e) {
		DebugOut.logWarn("session", "Blade list: " + e.getMessage());
	}
	return bladeList; 
}

	public boolean isG3() {
		return isG3;
	}

	public void setG3(boolean isG3) {
		this.isG3 = isG3;
	}

	public boolean issourceResolutionChange() {
		return sourceResolutionChange;
	}

	public void setsourceResolutionChange(boolean resolutionChanged) {
		this.sourceResolutionChange = resolutionChanged;
	}

	public boolean isAst2000AllowScalingFlag() {
		return ast2000AllowScalingFlag;
	}

	public void setAst2000AllowScalingFlag(boolean ast2000AllowScalingFlag) {
		this.ast2000AllowScalingFlag = ast2000AllowScalingFlag;
	}

	public int getSrcheight() {
		return srcheight;
	}

	public void setSrcheight(int srcheight) {
		this.srcheight = srcheight;
	}

	public int getSrcwidth() {
		return srcwidth;
	}

	public void setSrcwidth(int srcwidth) {
		this.srcwidth = srcwidth;
	}

	public JScrollPane getAst2000DisplayScrollPanel() {
		return ast2000DisplayScrollPanel;
	}

	public void setAst2000DisplayScrollPanel(JScrollPane ast2000DisplayScrollPanel) {
		this.ast2000DisplayScrollPanel = ast2000DisplayScrollPanel;
	}

	public boolean isAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(boolean aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public boolean getRestartedSession() {
		return restartedSession;
	}

	public void setRestartedSession(boolean isRestartedSession) {
		this.restartedSession = isRestartedSession;
	}
}
