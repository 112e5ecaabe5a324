/*
 * Holds the payload of a video scalar-filter packet: four int filter values, one short method
 * value and two short destination resolutions. These are set through the field constructor or the
 * setters, and writePacket serializes them after the header. Reading consumes nothing, so a packet
 * built from a header keeps every payload field at zero. size reports a fixed 22 bytes, which is
 * the payload alone.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public class AST2000VideoScalarFilter extends RedirPacket
{
	private int			filt1, filt2, filt3, filt4;
	private short		scalar_method;
	private short		dest_resx, dest_resy;

	/**
	 * Counts only the bytes written after the header: 4 ints of 4 bytes (16) plus 3 shorts of 2
	 * bytes (6) gives 22.
	 */
	public static final int		VIDEOSCALARFILTER_PKT_SIZE	= 22;

	public AST2000VideoScalarFilter(AST2000IVTPHeader header)
	{
		if (header == null)
		{
			throw new NullPointerException(
							"Null header not permitted in constructor");
		}
		this.header = header;
	}

	public AST2000VideoScalarFilter(int f1, int f2, int f3, int f4,
					short scalarm, short destresx, short destresy)
	{
		filt1 = f1;
		filt2 = f2;
		filt3 = f3;
		filt4 = f4;
		scalar_method = scalarm;
		dest_resx = destresx;
		dest_resy = destresy;
	}

	@Override
	public void writePacket(ByteBuffer buffer)
	{
		// write packet into buffer
		header.write(buffer);
		// This field order is the wire layout. Byte order is whatever order the caller set on the
		// buffer.
		buffer.putInt(filt1);
		buffer.putInt(filt2);
		buffer.putInt(filt3);
		buffer.putInt(filt4);
		buffer.putShort(scalar_method);
		buffer.putShort(dest_resx);
		buffer.putShort(dest_resy);
	}


	@Override
	public void readData(ByteBuffer bb)
	{
		// Nothing is read for this packet
	}


	@Override
	public void readPacket(ByteBuffer buffer) throws RedirectionException
	{
		// The header is not read here and readData is empty, so the buffer position is left
		// unchanged.
		readData(buffer);
	}


	public final int size()
	{
		return VIDEOSCALARFILTER_PKT_SIZE;
	}


	public short getDest_resx()
	{
		return dest_resx;
	}


	public void setDest_resx(short dest_resx)
	{
		this.dest_resx = dest_resx;
	}


	public short getDest_resy()
	{
		return dest_resy;
	}


	public void setDest_resy(short dest_resy)
	{
		this.dest_resy = dest_resy;
	}


	public int getFilt1()
	{
		return filt1;
	}


	public void setFilt1(int filt1)
	{
		this.filt1 = filt1;
	}


	public int getFilt2()
	{
		return filt2;
	}


	public void setFilt2(int filt2)
	{
		this.filt2 = filt2;
	}


	public int getFilt3()
	{
		return filt3;
	}


	public void setFilt3(int filt3)
	{
		this.filt3 = filt3;
	}


	public int getFilt4()
	{
		return filt4;
	}


	public void setFilt4(int filt4)
	{
		this.filt4 = filt4;
	}


	public short getScalar_method()
	{
		return scalar_method;
	}


	public void setScalar_method(short scalar_method)
	{
		this.scalar_method = scalar_method;
	}
}
