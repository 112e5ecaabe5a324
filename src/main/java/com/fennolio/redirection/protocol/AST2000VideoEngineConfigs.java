/*
 * Holds eight one-byte video-engine settings that follow the header, in the same order for writing
 * and reading. Reading maps compression mode 1 to 2. Any failure while reading is rethrown as
 * BufferUnderflowException, which the dispatcher turns into a null result.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AST2000VideoEngineConfigs extends RedirPacket 
{
	/**
	 * Eight settings of one byte each.
	 */
	public static final int VIDEOENGINECONFIG_PKT_SIZE = 8;
	public byte differential_setting;
	public byte dct_quant_quality;
	public byte dct_quant_tbl_select;
	public byte sharp_mode_selection;
	public byte sharp_quant_quality;
	public byte sharp_quant_tbl_select;
	public byte compression_mode;
	public byte disable_hw_cursor;

	public AST2000VideoEngineConfigs () {}

	public AST2000VideoEngineConfigs (byte ds, byte dctqq, byte dctqts, byte sms, byte sqq, byte sqts, byte cm, byte dhc)
	{
		differential_setting   = ds; 
		dct_quant_quality      = dctqq; 
		dct_quant_tbl_select   = dctqts; 
		sharp_mode_selection   = sms; 
		sharp_quant_quality    = sqq; 
		sharp_quant_tbl_select = sqts; 
		compression_mode       = cm; 
		disable_hw_cursor      = dhc; 
	}

	public AST2000VideoEngineConfigs (AST2000IVTPHeader header) 
	{
		// All settings start at zero before the header is attached.
		this ((byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00);
		if (header == null)
		    throw new NullPointerException ("Null header not permitted in constructor");
		else 
		    this.header = header;
	}
    
	/**
	 * Emits the seven header bytes and then the eight settings. pktSize is whatever the caller put
	 * in the header.
	 */
	public void writePacket (ByteBuffer bb) 
	{
		header.write (bb);
		bb.put (differential_setting);
		bb.put (dct_quant_quality);
		bb.put (dct_quant_tbl_select);
		bb.put (sharp_mode_selection);
		bb.put (sharp_quant_quality);
		bb.put (sharp_quant_tbl_select);
		bb.put (compression_mode);
		bb.put (disable_hw_cursor);
	}
    
	public void readData (ByteBuffer bb) 
	{
		// Fields read before a failure keep their new values.
		try
		{
	    	differential_setting    = bb.get();
	    	dct_quant_quality       = bb.get();
	    	dct_quant_tbl_select    = bb.get();
	    	sharp_mode_selection    = bb.get();
	    	sharp_quant_quality     = bb.get();
	    	sharp_quant_tbl_select  = bb.get();
	    	compression_mode        = bb.get();
		// A received mode of 1 is stored as 2. Other values, such as 0, pass through unchanged.
		if( compression_mode == 1 )
		  compression_mode = 2;
	    	disable_hw_cursor       = bb.get();
		}
		catch(Exception e)
		{
	    		throw new BufferUnderflowException();
		}
	}
    
	/**
	 * Reads only the body. The header must already have been consumed.
	 */
	public void readPacket (ByteBuffer bb) throws RedirectionException 
	{
		readData (bb);
	}
    
	public final int size () 
	{
		return VIDEOENGINECONFIG_PKT_SIZE;
	}
}
