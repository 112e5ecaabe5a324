/*
 * Turns incoming bytes into packet objects. getPacket reads a header, picks a packet class by its
 * type byte, and lets that packet read its body from the same buffer. One fragment buffer is
 * handed to every video-fragment packet, so a frame accumulates across calls. A short buffer
 * yields null, and an unknown type throws.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AST2000KVMProtocol extends RedirProtocol 
{
	/**
	 * Shared by every fragment packet this object creates. Its capacity bounds the accepted
	 * fragment size.
	 */
	public ByteBuffer fragData;
	
	public static final int 
			MAX_AVICA_PARAMS 		= 8,
			MAX_USERNAME_LEN 		= 32,
			STD_DIGEST_LEN			= 16,
			MAX_CHALLENGE_LEN		= 32;
	
	/**
	 * Compared against header.type in getPacket. Only some of these codes have a case there.
	 */
	public static final byte 
		ADVISER_GET_CHALLENGE					= 0x01,
		ADVISER_LOGIN							= 0x02,
		ADVISER_INVALIDCMD						= 0x03,
		DUMMY_LOGIN								= 0x04,
		ADVISER_VIDEO_FRAGMENT					= 0x05,
		ADVISER_SET_BANDWIDTH					= 0x07,
		ADVISER_SET_QUALITY_LEVEL				= 0x08,
		ADVISER_SET_CUSTOM_QUALITY				= 0x09,
		ADVISER_SET_FPS							= 0x0A,
		ADVISER_ADJUST_COLOR_GAIN				= 0x0B,
		ADVISER_REFRESH_VIDEO_SCREEN			= 0x0C,
		ADVISER_PAUSE_REDIRECTION				= 0x0D,
		ADVISER_RESUME_REDIRECTION				= 0x0E,
		ADVISER_BLANK_SCREEN					= 0x0F,
		ADVISER_GET_COLOR_GAIN					= 0x10,
		ADVISER_DEFAULT_COLOR_GAIN				= 0x11,
		ADVISER_SHIFT_IMAGE_LEFT				= 0x12,
		ADVISER_SHIFT_IMAGE_RIGHT				= 0x13,
		ADVISER_SHIFT_IMAGE_UP					= 0x14,
		ADVISER_SHIFT_IMAGE_DOWN				= 0x15,
		ADVISER_AUTO_CALIBRATE					= 0x16,
		ADVISER_GET_COLOR_GAIN_RESPONSE			= 0x17,
		ADVISER_SET_COMPRESSION_TYPE			= 0x18,
		ADVISER_STOP_SESSION_IMMEDIATE			= 0x19,
		ADVISER_ENABLE_ENCRYPTION				= 0x1A,
		ADVISER_DISABLE_ENCRYPTION				= 0x1B,
		ADVISER_ENCRYPTION_KEY					= 0x1C,
		ADVISER_ENCRYPTION_STATUS				= 0x1D,
		ADVISER_INITIAL_ENCRYPTION_STATUS		= 0x1E,
		ADVISER_BW_DETECT_REQ					= 0x1F,
		ADVISER_BW_DETECT_RES					= 0x20,
		ADVISER_GET_USB_MOUSE_MODE				= 0x21,
		ADVISER_VALIDATE_VIDEO_SESSION			= 0x22,
		ADVISER_VALIDATE_VIDEO_SESSION_RESPONSE	= 0x23,
		ADVISER_VALIDATE_CDROM_SESSION			= 0x24,
		ADVISER_VALIDATE_CDROM_SESSION_RESPONSE	= 0x25,
		ADVISER_VALIDATE_FLOPPY_SESSION			= 0x26,
		ADVISER_VALIDATE_FLOPPY_SESSION_RESPONSE= 0x27,
		ADVISER_AST2K_SET_VIDEO_ENGINE_CONFIGS	= 0x28,
		ADVISER_AST2K_GET_VIDEO_ENGINE_CONFIGS	= 0x29,
		ADVISER_AST2K_ADD_NEW_MOUSE_CURSOR      = 0x30,
		ADVISER_MAX_NUM_SESSION			= 0x31,
		ADVISER_SET_SCALAR_PARAM		= 0x32,
		ADVISER_NUM_ACTIVE_CLIENTS		= 0x33,
		ADVISER_SERVER_INFO				= 0x34,
		ADVISER_HID_PKT					= 0x39,
		ADVISER_SR_TOKEN				= 0x3A;	

	public static final int	ADVISER_CLIENT = 0x1, ADVISER_SERVER = 0x0;
	
 	/**
 	 * CAPTURE_ODD_FRAME equals CAPTURE_FRAME_BIT, so an even frame is that bit clear.
 	 */
 	public static final short
		CAPTURE_FRAME_BIT 			= 0x0001,
		CAPTURE_EVEN_FRAME 			= 0x0000,
		CAPTURE_ODD_FRAME 			= 0x0001,
		CAPTURE_CLEAR_BUFFER		= 0x0002,
    	INIT_QLZW					= 0x0004,
    	ENCRYPTION_ENABLED			= (short)0xFF;

	public static final byte 
		SESSION_TOKEN_LEN 			= 0x10,
		HASH_SIZE          			= 0x10;

	/**
	 * These flags are static and mutable, so every instance sees the same values.
	 */
	public static boolean WRITE_COMPRESSED_DATA_TO_FILE = false;
	public static boolean CONVERT_TO_RGB = false;  //If this flag set, the video will be rendered in RGB color space.
	public static int  VIRTADD = 0x0;
	public static boolean ORIGINAL = false;// This is checked to get the original image... 
	/*Gamma correction applied to the decoded image data.
	GAMMA1_GAMMA2_SEPERATE separates the color component values that get the first gamma factor from those that get the second.
	The two subsequent parameters are the actual gamma factors.
	*/
	public static final double GAMMA1_GAMMA2_SEPERATE = 128.0;
	public static final double GAMMA1PARAMETER = 1.0;
	public static final double GAMMA2PARAMETER = 1.0;


	/**
	 * A null fragData makes every video-fragment packet fail validation.
	 */
	public AST2000KVMProtocol(ByteBuffer fragData) 
	{
		this.fragData = fragData;
	}
	
	public RedirPacket getPacket (ByteBuffer inputBuffer) throws RedirProtocolException 
	{

		AST2000IVTPHeader	header;
		RedirPacket packet = null;
		// A fresh header is made on each call, so no header state carries over between packets.
		header	= new AST2000IVTPHeader();

		try 
		{			
			// An underflow here is caught below and gives null.
			header.read (inputBuffer);

			DebugOut.logDebug("video", "type = " + header.type);
			switch (header.type) 
			{			
			case AST2000KVMProtocol.ADVISER_GET_CHALLENGE:
				DebugOut.logDebug("video", "Receive Get Challenge\n");
				packet = new ChallengeData (header);
				// The header is already consumed, so the packet reads only its body through
				// readData rather than readPacket.
				packet.readData (inputBuffer);
				break;
				
			case AST2000KVMProtocol.ADVISER_LOGIN:
				DebugOut.logDebug ("video", "Receive login\n");
				packet = new LoginData (header);
				packet.readData (inputBuffer);
				break;
			
			case AST2000KVMProtocol.ADVISER_VIDEO_FRAGMENT:
				DebugOut.logDebug ("video", "Inside Video Fragment");
				// pktSize of at least 4 keeps fragSize at 2 or more, so the limit initialize
				// computes (frameIx + fragSize - 2) never falls below frameIx. The capacity test
				// rejects, for example, pktSize 65540 against a 65536-byte buffer, because 65538
				// exceeds 65536.
				if (fragData == null || header.pktSize < 4 ||
						header.pktSize - 2 > fragData.capacity ())
					throw new RedirProtocolException
						("Invalid video fragment size: " + header.pktSize);
				packet = new AST2000FragData (header,fragData);

				packet.readData (inputBuffer);
				break;
			
			case AST2000KVMProtocol.ADVISER_BW_DETECT_RES:
				// No body is consumed and packet stays null, so the caller sees the same null as
				// for an incomplete packet.
				break;

			case AST2000KVMProtocol.ADVISER_NUM_ACTIVE_CLIENTS:
				DebugOut.logDebug ("video", "Active Clients Packet\n");
				packet = new AST2000ActiveClients (header);
				packet.readData (inputBuffer);
				break;

			case AST2000KVMProtocol.ADVISER_BLANK_SCREEN:
				DebugOut.logDebug ("video", "Blank Screen Recieved");
				packet = new AST2000BlankScreen(header);
				packet.readData(inputBuffer);
				break;

			case AST2000KVMProtocol.ADVISER_AST2K_ADD_NEW_MOUSE_CURSOR:
				DebugOut.logDebug ("video", "Hardware Cursor");
				// The cursor packet sizes its pattern from header.pktSize.
				packet = new AST2000CursorData (header);
				packet.readData(inputBuffer);
				break;

			case AST2000KVMProtocol.ADVISER_GET_USB_MOUSE_MODE:
				DebugOut.logDebug ("video", "Get Mouse Mode Response");
				packet = new AST2000MouseModeRequestData(header);
				packet.readData(inputBuffer);
				break;

			case AST2000KVMProtocol.ADVISER_AST2K_GET_VIDEO_ENGINE_CONFIGS:
				DebugOut.logDebug("video", "Inside Get Video Engine Configs");
				packet = new AST2000VideoEngineConfigs(header); 
				packet.readData(inputBuffer);
				break;

			case AST2000KVMProtocol.ADVISER_SERVER_INFO:
				DebugOut.logDebug("video","Inside Server Info Information");
				packet = new AST2000ServerInfo(header);
				packet.readData(inputBuffer);		
				break;

			case AST2000KVMProtocol.ADVISER_SR_TOKEN:
				packet = new TokenAuthData(header);
				packet.readData(inputBuffer);
				break;

			// header.command equals header.type here because read copies it.
			default:
				throw new RedirProtocolException
					("Unknown video packet type: " + header.command);
			}
		} 
		catch (BufferUnderflowException e) 
		{
			// not a fatal error per se
			return null; 
		}
		// May be null for the bandwidth-detect response.
		return packet;
	}
}
