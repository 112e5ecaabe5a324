package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Specifies the constants for the Video Redirection protocol, and can return (depending on the
 * setting of rleBuffer) specialized versions of TakeScreen which handles the RLE buffer.
 */
public class VideoProtocol extends RedirProtocol {

    /** Used for packets which contain video data. This buffer is passed to take screen for storage. */
    public ByteBuffer rleBuffer;

    /** Request a redirection authentication challenge. */
    public static final int VIDEOD_CHALLENGE = 0x1;
    /** Log in to redirection services. */
    public static final int VIDEOD_LOGIN = 0x2;
    /** Start client video redirection. */
    public static final int VIDEOD_START_REDIRECTION = 0x3;
    /** Take a screen update. */
    public static final int VIDEOD_TAKE_SCREEN = 0x4;
    /** Stop the redirection. */
    public static final int VIDEOD_STOP_REDIRECTION = 0x5;

    /** Get device capabilities. */
    public static final int VIDEOD_GET_DEV_CAPS = 0x6;
    /** Get port specific capabilities of the device. */
    public static final int VIDEOD_GET_PORT_CAPS = 0x7;
    /** Get a list of clients already logged in. */
    public static final int VIDEOD_ACTIVE_CLIENTS = 0x8;

    /** Get the palette info. */
    public static final int VIDEOD_PALETTE_INFO = 0xA;

    /** Pause the redirection. */
    public static final int VIDEOD_PAUSE_REDIRECTION = 0x11;
    /** Resume the redirection. */
    public static final int VIDEOD_RESUME_REDIRECTION = 0x12;

    /** Get console output from server. */
    public static final int SERIALD_CONSOLE_OUTPUT = 0x13;
    /** Send a character to the server. */
    public static final int SERIALD_KEYPRESS = 0x14;
    /** Request a writelock for the session. */
    public static final int SERIALD_TAKE_WRITELOCK = 0x15;
    /** Get current writelock status and owner for the session. */
    public static final int SERIALD_WRITELOCK_STATUS = 0x16;
    /** Send a SRToken to the server. */
    public static final int VIDEOD_SR_TOKEN = 0x17;
    /** Serial encryption challenge. */
    public static final int SERIALD_ENCRYPT_CHALLENGE = 0x18;

    /** Authentication error. */
    public static final int VIDEOD_EAUTH = 0x80A;
    /** Invalid redirection mode error. */
    public static final int VIDEOD_EINVALID_REDR_MODE = 0x80B;
    /** Maximum connection limit error. */
    public static final int VIDEOD_EMAX_CONN_LIMIT = 0x80C;
    /** Invalid configuration error. */
    public static final int VIDEOD_EINVALID_CFG = 0x80D;

    /**
     * Creates a new VideoProtocol object, storing the given ByteBuffer into the local variable
     * rleBuffer.
     * 
     * @param rleBuffer
     *            a ByteBuffer for holding data from the server
     */
    public VideoProtocol(ByteBuffer rleBuffer) {
        this.rleBuffer = rleBuffer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fennolio.redirection.protocol.RedirProtocol#getPacket(java.nio.ByteBuffer)
     */
    @Override
    public RedirPacket getPacket(ByteBuffer inputBuffer)
            throws RedirProtocolException {
        VideoHeader header = new VideoHeader();
        RedirPacket packet;
        try {
            header.read(inputBuffer);

            // Select the correct packet
            switch (header.command) {
            case VIDEOD_CHALLENGE:
                packet = new ChallengeData(header);
                break;

            case VIDEOD_LOGIN:
                packet = new LoginData(header);
                break;

            case VIDEOD_START_REDIRECTION:
                packet = new StartRedirection(header);
                break;

            case VIDEOD_TAKE_SCREEN:
                packet = new TakeScreen(header, rleBuffer, false);
                break;

            case VIDEOD_STOP_REDIRECTION:
                throw new RedirProtocolException(
                        "Got unexpected response to stop redirection command");

            case VIDEOD_GET_DEV_CAPS:
                packet = new DeviceCapabilities(header);
                break;

            case VIDEOD_GET_PORT_CAPS:
                packet = new PortCapabilities(header);
                break;

            case VIDEOD_ACTIVE_CLIENTS:
                packet = new ActiveClients(header);
                break;

            case VIDEOD_PALETTE_INFO:
                packet = new PaletteInfo(header);
                break;

            case SERIALD_CONSOLE_OUTPUT:
                packet = new ConsoleOutput(header, rleBuffer);
                break;

            case SERIALD_WRITELOCK_STATUS:
                packet = new SerialWritelockStatus(header);
                break;

            case VIDEOD_SR_TOKEN:
                packet = new TokenAuthData(header);
                break;
            case SERIALD_ENCRYPT_CHALLENGE:{
            	packet = new SerialEncryptionChallenge(header);
            	break;
            }
            default:
                throw new RedirProtocolException(
                        "Unknown video packet type: " + header.command);
            }

            // Finally read the data into the returned packet
            packet.readData(inputBuffer);
            return packet;
        }
        catch (BufferUnderflowException e) {
            return null;
        }
    }

}
