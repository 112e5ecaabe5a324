/*
 * Decodes an 86-byte image header from a ByteBuffer into package-visible fields. setASPVariables
 * reads every field in declaration order with relative gets, so the buffer's position must sit at
 * the header's first byte, and the buffer's byte order decides how multi-byte values are
 * assembled. The fields hold source and destination modes, frame and compression settings, and the
 * cursor position; no value is checked here.
 */
package com.fennolio.redirection;

import java.nio.ByteBuffer;

public class AST2100ImgHdr{

	/**
	 * Equals what setASPVariables consumes: 18 single bytes, 16 shorts (32 bytes) and 9 ints
	 * including the two reserved ones (36 bytes), so 18 + 32 + 36 = 86.
	 */
	public static final short ASP2000_IMG_HDR_SIZE   = 86;
	short iEngVersion;
	short wHeaderLen;
	short SourceMode_X;
	short SourceMode_Y;
	short SourceMode_ColorDepth;
	short SourceMode_RefreshRate;
	byte SourceMode_ModeIndex;
	short DestinationMode_X;
	short DestinationMode_Y;
	short DestinationMode_ColorDepth;
	short DestinationMode_RefreshRate;
	byte DestinationMode_ModeIndex;
	int FrameHdr_StartCode;
	int FrameHdr_FrameNumber;
	short FrameHdr_HSize;
	short FrameHdr_VSize;
	/**
	 * Sized for exactly the two ints that setASPVariables writes into slots 0 and 1.
	 */
	int[] FrameHdr_Reserved = new int[2];
	byte FrameHdr_CompressionMode;
	byte FrameHdr_JPEGScaleFactor;
	byte FrameHdr_JPEGTableSelector;
	byte FrameHdr_JPEGYUVTableMapping;	
	byte FrameHdr_SharpModeSelection;
	byte FrameHdr_AdvanceTableSelector;
	byte FrameHdr_AdvanceScaleFactor;
	int FrameHdr_NumberOfMB;
	byte FrameHdr_RC4Enable;
	byte FrameHdr_RC4Reset;
	byte Mode420;
	byte InfData_DownScalingMethod;
	byte InfData_DifferentialSetting;
	short InfData_AnalogDifferentialThreshold;
	short InfData_DigitalDifferentialThreshold;
	byte	InfData_ExternalSignalEnable;
	byte InfData_AutoMode;
	byte InfData_VQMode;
	
	int CompressData_SourceFrameSize;
	int CompressData_CompressSize;
	int CompressData_HDebug;
	int CompressData_VDebug;
	byte InputSignal;
	short Cursor_XPos;
	short Cursor_YPos;
	
	
	public void ASP2100ImgHdr()
	{
		
	}
	
	/**
	 * Each get advances the position, so on return the buffer sits 86 bytes further on. If fewer
	 * bytes remain, a BufferUnderflowException stops it partway, leaving earlier fields updated
	 * and later ones unchanged.
	 */
	public void setASPVariables(ByteBuffer bbASP2100)
	{
		this.iEngVersion = bbASP2100.getShort();
		this.wHeaderLen = bbASP2100.getShort();
		this.SourceMode_X = bbASP2100.getShort();
		this.SourceMode_Y = bbASP2100.getShort();
		this.SourceMode_ColorDepth = bbASP2100.getShort();
		this.SourceMode_RefreshRate = bbASP2100.getShort();
		this.SourceMode_ModeIndex = bbASP2100.get();
		this.DestinationMode_X = bbASP2100.getShort();
		this.DestinationMode_Y = bbASP2100.getShort();
		this.DestinationMode_ColorDepth = bbASP2100.getShort();
		this.DestinationMode_RefreshRate = bbASP2100.getShort();
		this.DestinationMode_ModeIndex = bbASP2100.get();
		// The frame header block starts 22 bytes in, after two shorts and two 9-byte mode blocks
		// of four shorts and one byte each.
		this.FrameHdr_StartCode = bbASP2100.getInt();
		this.FrameHdr_FrameNumber = bbASP2100.getInt();
		this.FrameHdr_HSize = bbASP2100.getShort();
		this.FrameHdr_VSize = bbASP2100.getShort();
		this.FrameHdr_Reserved[0] = bbASP2100.getInt();
		this.FrameHdr_Reserved[1] = bbASP2100.getInt();
		this.FrameHdr_CompressionMode = bbASP2100.get();
		this.FrameHdr_JPEGScaleFactor = bbASP2100.get();
		this.FrameHdr_JPEGTableSelector = bbASP2100.get();
		this.FrameHdr_JPEGYUVTableMapping = bbASP2100.get();
		this.FrameHdr_SharpModeSelection = bbASP2100.get();
		this.FrameHdr_AdvanceTableSelector = bbASP2100.get();
		this.FrameHdr_AdvanceScaleFactor = bbASP2100.get();
		this.FrameHdr_NumberOfMB = bbASP2100.getInt();
		this.FrameHdr_RC4Enable = bbASP2100.get();
		this.FrameHdr_RC4Reset = bbASP2100.get();
		this.Mode420 = bbASP2100.get();
		this.InfData_DownScalingMethod = bbASP2100.get();
		this.InfData_DifferentialSetting = bbASP2100.get();
		this.InfData_AnalogDifferentialThreshold = bbASP2100.getShort();
		this.InfData_DigitalDifferentialThreshold = bbASP2100.getShort();
		this.InfData_ExternalSignalEnable = bbASP2100.get();
		this.InfData_AutoMode = bbASP2100.get();
		this.InfData_VQMode = bbASP2100.get();
		this.CompressData_SourceFrameSize = bbASP2100.getInt();
		this.CompressData_CompressSize = bbASP2100.getInt();
		this.CompressData_HDebug = bbASP2100.getInt();
		this.CompressData_VDebug = bbASP2100.getInt();
	
		// The last five bytes, at offsets 81 to 85, hold the input signal byte and the cursor
		// coordinates as signed shorts.
		this.InputSignal = bbASP2100.get();
		this.Cursor_XPos = bbASP2100.getShort();
		this.Cursor_YPos = bbASP2100.getShort();
	}
}
