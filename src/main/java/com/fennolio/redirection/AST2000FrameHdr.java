/*
 * Decodes one frame header from a ByteBuffer by passing the buffer first to a video header and
 * then to an image header, and copies selected image-header values into a video-engine info
 * object. Both set calls read from the same buffer position, so their order decides which bytes
 * each part sees. IsValidSignature checks a signature array held statically on AST2000VideoHdr, so
 * its result does not depend on this instance's fields.
 */
package com.fennolio.redirection;

import com.fennolio.redirection.protocol.AST2000VideoHdr;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AST2000FrameHdr {
	public static final int HDR_SIZE = 19;
	private AST2000VideoHdr m_vidhdr;
	private AST2000ImgHdr m_aihdr;
	private AST2000VideoEngineInfo m_myVEI;


	public AST2000FrameHdr()
	{
		m_vidhdr = new AST2000VideoHdr();
		m_aihdr = new AST2000ImgHdr();
		m_myVEI = new AST2000VideoEngineInfo();
	}
	
	/**
	 * The video header gets the buffer first, and the image header then reads its 84 bytes from
	 * wherever that call left the position.
	 */
	public void set(ByteBuffer buf)
	{
		m_vidhdr.set(buf);
		m_aihdr.setASPVariables(buf);
	}
	
	public boolean IsValidSignature()
	{
		String strSignature = "ASP-2000";
		// The text is encoded with the platform default charset, and Arrays.equals compares length
		// as well as every byte.
		byte[] bSignature = strSignature.getBytes();
		if(Arrays.equals(bSignature, AST2000VideoHdr.m_bSignature))
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	/**
	 * The same engine-info object is filled and returned on every call, so a caller holding an
	 * earlier result sees it change. Only mode sizes, compressed size, frame-header codec fields
	 * and INF settings are copied.
	 */
	public AST2000VideoEngineInfo assignASPVariables()
	{
		m_myVEI.SourceModeInfo.X = m_aihdr.SourceMode_X;
		m_myVEI.SourceModeInfo.Y = m_aihdr.SourceMode_Y;
		m_myVEI.DestinationModeInfo.X = m_aihdr.DestinationMode_X;
		m_myVEI.DestinationModeInfo.Y = m_aihdr.DestinationMode_Y;
		
		m_myVEI.CompressData.CompressSize = m_aihdr.CompressData_CompressSize;
		
		m_myVEI.FrameHeader.RC4Enable = m_aihdr.FrameHdr_RC4Enable;
		m_myVEI.FrameHeader.RC4Reset = m_aihdr.FrameHdr_RC4Reset;
		m_myVEI.FrameHeader.JPEGScaleFactor = m_aihdr.FrameHdr_JPEGScaleFactor;
		m_myVEI.FrameHeader.NumberOfMB = m_aihdr.FrameHdr_NumberOfMB;
		m_myVEI.FrameHeader.AdvanceScaleFactor = m_aihdr.FrameHdr_AdvanceScaleFactor;
		m_myVEI.FrameHeader.JPEGTableSelector = m_aihdr.FrameHdr_JPEGTableSelector;
		m_myVEI.FrameHeader.AdvanceTableSelector = m_aihdr.FrameHdr_AdvanceTableSelector;
		m_myVEI.FrameHeader.JPEGYUVTableMapping = m_aihdr.FrameHdr_JPEGYUVTableMapping;
		m_myVEI.FrameHeader.SharpModeSelection = m_aihdr.FrameHdr_SharpModeSelection;
		m_myVEI.FrameHeader.CompressionMode = m_aihdr.FrameHdr_CompressionMode;
		
		m_myVEI.INFData.DownScalingMethod = m_aihdr.InfData_DownScalingMethod;
		m_myVEI.INFData.DifferentialSetting = m_aihdr.InfData_DifferentialSetting;
		m_myVEI.INFData.AnalogDifferentialThreshold = m_aihdr.InfData_AnalogDifferentialThreshold;
		m_myVEI.INFData.DigitalDifferentialThreshold = m_aihdr.InfData_DigitalDifferentialThreshold;
		m_myVEI.INFData.AutoMode = m_aihdr.InfData_AutoMode;
		return m_myVEI;
	}
}
