package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Represents a packet of the configuration of the video sub-engine.
 */
public class AST2100VideoEngineConfigs extends RedirPacket
{
	
	// payload of the packet
	public byte	differential_setting, dct_quant_quality,
					dct_quant_tbl_select, sharp_mode_selection,
					sharp_quant_quality, sharp_quant_tbl_select,
					compression_mode, disable_hw_cursor, RC4Enable, RC4Reset;

	/**
	 * Ten one-byte fields; the header is not counted.
	 */
	public static final int	VIDEOENGINECONFIG_PKT_SIZE	= 10;

	/**
	 * empty constructor
	 */
	public AST2100VideoEngineConfigs()
	{
	}

	/**
	 * constructor initializes fields with args
	 */
	public AST2100VideoEngineConfigs(byte ds, byte dctqq, byte dctqts, byte sms,
					byte sqq, byte sqts, byte cm, byte dhc, byte rc4Enable,
					byte rc4Reset)
	{
		differential_setting = ds;
		dct_quant_quality = dctqq;
		dct_quant_tbl_select = dctqts;
		sharp_mode_selection = sms;
		sharp_quant_quality = sqq;
		sharp_quant_tbl_select = sqts;
		compression_mode = cm;
		disable_hw_cursor = dhc;
		RC4Enable = rc4Enable;
		RC4Reset = rc4Reset;
	}

	public AST2100VideoEngineConfigs(AST2000IVTPHeader header)
	{
		// Zero all ten payload bytes before storing the header.
		this((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
						(byte) 0, (byte) 0, (byte) 0, (byte) 0);
		if (header == null)
		{
			throw new NullPointerException(
							"Null header not permitted in constructor");
		}
		this.header = header;
	}

	@Override
	public void writePacket(ByteBuffer buffer)
	{
		// write packet into buffer
		header.write(buffer);
		// This order must match readData byte for byte; change both together.
		buffer.put(differential_setting);
		buffer.put(dct_quant_quality);
		buffer.put(dct_quant_tbl_select);
		buffer.put(sharp_mode_selection);
		buffer.put(sharp_quant_quality);
		buffer.put(sharp_quant_tbl_select);
		buffer.put(compression_mode);
		buffer.put(disable_hw_cursor);
		buffer.put(RC4Enable);
		buffer.put(RC4Reset);

	}
	/**
	 * Reads the raw data into the newly constructed AST2100VideoEngineConfigs
	 * packet
	 * 
	 * @param bb
	 *            the buffer to read from, positioned at the packet data
	 */
	@Override
	public void readData(ByteBuffer bb)
	{
		// Fields read before a failure keep their new values.
		try
		{
			differential_setting = bb.get();
			dct_quant_quality = bb.get();
			dct_quant_tbl_select = bb.get();
			sharp_mode_selection = bb.get();
			sharp_quant_quality = bb.get();
			sharp_quant_tbl_select = bb.get();
			compression_mode = bb.get();
			// A received compression mode of 1 is stored as 2; other values are kept as received.
			if (compression_mode == 1)
			{
				compression_mode = 2;
			}
			disable_hw_cursor = bb.get();
			RC4Enable = bb.get();
			RC4Reset = bb.get();
		}
		catch (Exception e)
		{
			// Any failure while reading is rethrown as BufferUnderflowException, and the original
			// cause is dropped.
			throw new BufferUnderflowException();
		}
	}

	/**
	 * Reads the raw data into the newly constructed AST2100VideoEngineConfigs
	 * packet
	 * 
	 * @param buffer
	 *            the buffer to read from, positioned at the packet data
	 * @throws RedirectionException
	 *             invalid buffer format
	 */
	@Override
	public void readPacket(ByteBuffer buffer) throws RedirectionException
	{
		// The header is not read here, so the buffer must already be at the payload.
		readData(buffer);
	}


	public final int size()
	{
		return VIDEOENGINECONFIG_PKT_SIZE;
	}
}
