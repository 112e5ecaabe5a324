/*
 * Reads an AST2100 frame header from a ByteBuffer and exposes it as engine-info fields. set must
 * run first: it hands the same buffer to the video header and then to the image header.
 * IsValidSignature checks the signature bytes held in a static field of the video header class.
 * assignASPVariables copies the parsed image-header fields into one engine-info object that this
 * header keeps.
 */
package com.fennolio.redirection;

import com.fennolio.redirection.protocol.AST2100VideoHdr;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AST2100FrameHdr {
	public static final int HDR_SIZE = 19;
	private AST2100VideoHdr m_vidhdr_AST2100 = new AST2100VideoHdr();
	private AST2100ImgHdr m_aihdr_AST2100 = new AST2100ImgHdr();
	private AST2100VideoEngineInfo m_myVEI_AST2100 = new AST2100VideoEngineInfo();
	
    /**
     * The video header is read before the image header from the same buffer; swapping the calls
     * changes which bytes each one reads.
     */
    public void set(ByteBuffer buf){
		m_vidhdr_AST2100.set(buf);
		m_aihdr_AST2100.setASPVariables(buf);
	}
    public boolean IsValidSignature() {
		// The signature is a static field, so the most recent header parsed by any instance
		// decides the result.
		if(Arrays.equals("ASP-2000".getBytes(), AST2100VideoHdr.m_bSignature)){
			return true;
		}
		return false;
	}
    /**
     * Returns the same object on each call, so a result kept from an earlier frame is overwritten
     * by the next call.
     */
    public AST2100VideoEngineInfo assignASPVariables(){
  	  m_myVEI_AST2100.SourceModeInfo.X        		 				=		m_aihdr_AST2100.SourceMode_X;
	  m_myVEI_AST2100.SourceModeInfo.Y       		  				=		m_aihdr_AST2100.SourceMode_Y;
	  
	  m_myVEI_AST2100.DestinationModeInfo.X        				 	=		m_aihdr_AST2100.DestinationMode_X;
	  m_myVEI_AST2100.DestinationModeInfo.Y        					=		m_aihdr_AST2100.DestinationMode_Y;
	  
	  m_myVEI_AST2100.CompressData.CompressSize                     =      m_aihdr_AST2100.CompressData_CompressSize;
	  
	  m_myVEI_AST2100.FrameHeader.RC4Enable 						=      m_aihdr_AST2100.FrameHdr_RC4Enable;
	  m_myVEI_AST2100.FrameHeader.RC4Reset                          =      m_aihdr_AST2100.FrameHdr_RC4Reset; 
	 
	  m_myVEI_AST2100.FrameHeader.Mode420							=	   m_aihdr_AST2100.Mode420;
	  m_myVEI_AST2100.FrameHeader.JPEGScaleFactor                   =	   m_aihdr_AST2100.FrameHdr_JPEGScaleFactor;
	  m_myVEI_AST2100.FrameHeader.NumberOfMB	                    =      m_aihdr_AST2100.FrameHdr_NumberOfMB;
	  m_myVEI_AST2100.FrameHeader.AdvanceScaleFactor                =      m_aihdr_AST2100.FrameHdr_AdvanceScaleFactor ;
	  m_myVEI_AST2100.FrameHeader.JPEGTableSelector		            =      m_aihdr_AST2100.FrameHdr_JPEGTableSelector;
	  m_myVEI_AST2100.FrameHeader.AdvanceTableSelector              =      m_aihdr_AST2100.FrameHdr_AdvanceTableSelector;
	  m_myVEI_AST2100.FrameHeader.JPEGYUVTableMapping			    =      m_aihdr_AST2100.FrameHdr_JPEGYUVTableMapping;
	  m_myVEI_AST2100.FrameHeader.SharpModeSelection                =      m_aihdr_AST2100.FrameHdr_SharpModeSelection;
	  m_myVEI_AST2100.FrameHeader.CompressionMode                   =      m_aihdr_AST2100.FrameHdr_CompressionMode;
	  
	  m_myVEI_AST2100.INFData.DownScalingMethod                     =      m_aihdr_AST2100.InfData_DownScalingMethod;
      m_myVEI_AST2100.INFData.DifferentialSetting                   =      m_aihdr_AST2100.InfData_DifferentialSetting;
      m_myVEI_AST2100.INFData.AnalogDifferentialThreshold           =      m_aihdr_AST2100.InfData_AnalogDifferentialThreshold;
      m_myVEI_AST2100.INFData.DigitalDifferentialThreshold          =      m_aihdr_AST2100.InfData_DigitalDifferentialThreshold;
      m_myVEI_AST2100.INFData.AutoMode                              =      m_aihdr_AST2100.InfData_AutoMode;
      m_myVEI_AST2100.INFData.VQMode								=	   m_aihdr_AST2100.InfData_VQMode;
      
      return m_myVEI_AST2100;
    }

}
