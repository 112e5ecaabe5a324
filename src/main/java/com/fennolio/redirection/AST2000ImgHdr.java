/*
 * Holds an 84-byte image header decoded field by field from a ByteBuffer. setASPVariables reads
 * every field in declaration order with relative gets, so the buffer position advances by exactly
 * ASP2000_IMG_HDR_SIZE, and the buffer's byte order decides how multi-byte fields are assembled.
 * The fields are package-private so the frame header in the same package can copy them directly.
 */
package com.fennolio.redirection;

import java.nio.ByteBuffer;

public class AST2000ImgHdr {

	public void ASP2000ImgHdr()
	{}
	
	/**
	 * This matches what setASPVariables consumes: 4 bytes of version and length, two 9-byte mode
	 * blocks, 33 bytes of frame header, 8 of INF data, 16 of compress data and 5 of signal and
	 * cursor, which gives 4+18+33+8+16+5=84.
	 */
	public static final short ASP2000_IMG_HDR_SIZE = 84;
	
	//0x00
	short iEngVersion;
	short wHeaderLen;
	
	//Source Mode
	short SourceMode_X;
	short SourceMode_Y;
	short SourceMode_ColorDepth;
	short SourceMode_RefreshRate;
	byte SourceMode_ModeIndex;
	
	//Destination Mode
	short DestinationMode_X;
	short DestinationMode_Y;
	short DestinationMode_ColorDepth;
	short DestinationMode_RefreshRate;
	byte DestinationMode_ModeIndex;
		
	//Frame Header
	int FrameHdr_StartCode;
	int FrameHdr_FrameNumber;
	short FrameHdr_HSize;
	short FrameHdr_VSize;
	/**
	 * The two reserved ints take 8 bytes and are read so that the fields after them start at the
	 * right offsets.
	 */
	int[] FrameHdr_Reserved = new int[2];
	byte FrameHdr_CompressionMode;
	byte FrameHdr_JPEGScaleFactor;
	byte FrameHdr_JPEGTableSelector;
	byte FrameHdr_JPEGYUVTableMapping;
	byte FrameHdr_SharpModeSelection;
	byte FrameHdr_AdvanceTableSelector;
	byte FrameHdr_AdvanceScaleFactor;
	/**
	 * This 4-byte int starts at offset 49, right after seven single-byte fields, because the
	 * layout has no padding or alignment.
	 */
	int FrameHdr_NumberOfMB;
	byte FrameHdr_RC4Enable;
	byte FrameHdr_RC4Reset;
	
	//INF Data
	byte InfData_DownScalingMethod;
	byte InfData_DifferentialSetting;
	short InfData_AnalogDifferentialThreshold;
	short InfData_DigitalDifferentialThreshold;
	byte InfData_ExternalSignalEnable;
	byte InfData_AutoMode;
	
	//Compress data
	int CompressData_SourceFrameSize;
	int CompressData_CompressSize;
	int CompressData_HDebug;
	int CompressData_VDebug;
	
	//External Signal
	byte InputSignal;
	short Cursor_XPos;
	short Cursor_YPos;
			
	/**
	 * The method reads from the current position without checking how many bytes remain. With
	 * fewer than 84 left, a get throws BufferUnderflowException partway, and the earlier fields
	 * already hold new values. Every field is a signed Java type, so a byte of 0xFF reads as -1
	 * and a 16-bit size above 32767 comes back negative.
	 */
	public void setASPVariables(ByteBuffer bbASP2000)
	{
		iEngVersion = bbASP2000.getShort();
		wHeaderLen = bbASP2000.getShort();
		SourceMode_X = bbASP2000.getShort();
		SourceMode_Y = bbASP2000.getShort();
		SourceMode_ColorDepth = bbASP2000.getShort();
		SourceMode_RefreshRate = bbASP2000.getShort();
		SourceMode_ModeIndex = bbASP2000.get();
		DestinationMode_X = bbASP2000.getShort();
		DestinationMode_Y = bbASP2000.getShort();
		DestinationMode_ColorDepth = bbASP2000.getShort();
		DestinationMode_RefreshRate = bbASP2000.getShort();
		DestinationMode_ModeIndex = bbASP2000.get();
		FrameHdr_StartCode = bbASP2000.getInt();
		FrameHdr_FrameNumber = bbASP2000.getInt();
		FrameHdr_HSize = bbASP2000.getShort();
		FrameHdr_VSize = bbASP2000.getShort();
		FrameHdr_Reserved[0] = bbASP2000.getInt();
		FrameHdr_Reserved[1] = bbASP2000.getInt();
		FrameHdr_CompressionMode = bbASP2000.get();
		FrameHdr_JPEGScaleFactor = bbASP2000.get();
		FrameHdr_JPEGTableSelector = bbASP2000.get();
		FrameHdr_JPEGYUVTableMapping = bbASP2000.get();
		FrameHdr_SharpModeSelection = bbASP2000.get();
		FrameHdr_AdvanceTableSelector = bbASP2000.get();
		FrameHdr_AdvanceScaleFactor = bbASP2000.get();
		FrameHdr_NumberOfMB = bbASP2000.getInt();
		FrameHdr_RC4Enable = bbASP2000.get();
		FrameHdr_RC4Reset = bbASP2000.get();
		InfData_DownScalingMethod = bbASP2000.get();
		InfData_DifferentialSetting = bbASP2000.get();
		InfData_AnalogDifferentialThreshold = bbASP2000.getShort();
		InfData_DigitalDifferentialThreshold = bbASP2000.getShort();
		InfData_ExternalSignalEnable = bbASP2000.get();
		InfData_AutoMode = bbASP2000.get();
		CompressData_SourceFrameSize = bbASP2000.getInt();
		CompressData_CompressSize = bbASP2000.getInt();
		CompressData_HDebug = bbASP2000.getInt();
		CompressData_VDebug = bbASP2000.getInt();
		InputSignal = bbASP2000.get();
		Cursor_XPos = bbASP2000.getShort();
		Cursor_YPos = bbASP2000.getShort();
	}
}
