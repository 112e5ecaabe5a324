package com.fennolio.redirection;

import com.fennolio.redirection.protocol.TakeScreen;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class DecodeD4Ln16  extends Decoder
{
    private short[] rawBuffer;
    private ShortBuffer decodedBuffer;


    public DecodeD4Ln16(int width, int height, int compression)
    {
        rawBuffer = new short[width * height];
        decodedBuffer = ShortBuffer.wrap(rawBuffer);
        changeBox = null;
    }

    public short[] getRawBuffer()
    {
        return rawBuffer;
    }

    public void decode(TakeScreen fb) throws DecodingException
    {
        ByteBuffer encodedBuffer = fb.rleData;

        int p = encodedBuffer.limit();
        int q = decodedBuffer.capacity();

        // The bounds start at the bottom-right pixel of a 1024x768 frame before any change is
        // recorded.
        X2=1023;
        X1=1023;
        Y2=767;
        Y1=767;

        // init X1, Y1, X2, Y2, foundFirst here
        foundFirst = false;
        // control word, sign-extended into a long
        long value;
        
        // Use lowest order bit as a flag for if xor or not
        boolean xor = (fb.isXored & 1) == 1;

        // unencoded buffer
        if (fb.isXored == 0)
        {
            decodedBuffer.clear();
            // Raw frames hold 1024x768 16-bit pixels (1572864 bytes). The two pixels in each
            // 32-bit word are swapped on copy, the same order the RLE paths use.
            for (int i=0; i<(1024*768); i += 2)
            {
                // copy pixels
                decodedBuffer.put(i, encodedBuffer.getShort(2*i+2));
                decodedBuffer.put(i+1, encodedBuffer.getShort(2*i));
            }

            // We could just return here but let's stay consistent with other decoders
            changeBox = new Rectangle(0,0,1024,768);
            return;
        }
        else if (fb.isXored == 1)
        {
            DebugOut.logCrit("video", "Unencoded xor buffer - unhandled");
            throw new DecodingException("Unencoded xor buffer is not handled");
        }

        short colora, colorb;

        // Reaching here means isXored is neither 0 nor 1, so the data is RLE. It is walked
        // backwards in 32-bit control words while pixels are filled from the end of the frame.
        do
        {
            p = p - 4;
            // [32bit]: repeat flag in the top bit, count in the rest
            value = encodedBuffer.getInt(p) & 0xFFFFFFFF;

            // Figure out if this is a run or a repeat
            // top bit set   -> repeat
            // top bit clear -> run
            boolean repeat = (value & 0x80000000) == 0x80000000;

            // Get run length
            value &= ~(0x80000000);

            // This is a repeat, so grab colors
            if (repeat)
            {
                // Get first and second color
                p-=4;
                colora = encodedBuffer.getShort(p);
                colorb = encodedBuffer.getShort(p+2);

                // Each repeat unit writes the colour pair once, two pixels per unit.
                if ((q - value*2) < 0) 
                {
                    DebugOut.logWarn("video", "Data length mismatch in repeats");
                    throw new DecodingException("Invalid RLE data in packet");
                }
                if (xor)
                {
                    for (int i=0; i<value; i++)
                    {
                        q--; 
                        updateChangeBox(q, colora);
                        // Xor frames combine with the previous frame still in the buffer, so
                        // decodedBuffer must keep its contents between calls.
                        decodedBuffer.put(q, (short) (decodedBuffer.get(q) ^ colora));
                        q--; 
                        updateChangeBox(q, colorb);
                        decodedBuffer.put(q, (short) (decodedBuffer.get(q) ^ colorb));
                    }
                }
                else
                {
                    for (int i=0; i<value; i++)
                    {
                        q--; 
                        decodedBuffer.put(q, colora);
                        q--; 
                        decodedBuffer.put(q, colorb);
                    }
                }
            }
            // else parse a run
            else
            {
                // A run of n units needs 2n output pixels and 4n input bytes before p.
                if (((q - value*2) < 0) || ((p - value*4) < 0))
                {
                    DebugOut.logWarn("video", "Data length mismatch in data run");
                    throw new DecodingException("Invalid RLE data in packet");
                }
                if (xor)
                {
                    for (int i=0; i<value; i++)
                    {
                        q--; 
                        p-=4;
                        colora = encodedBuffer.getShort(p);
                        updateChangeBox(q, colora);
                        decodedBuffer.put(q, (short) (decodedBuffer.get(q) ^ colora));
                        q--; 
                        colorb = encodedBuffer.getShort(p+2);
                        updateChangeBox(q, colorb);
                        decodedBuffer.put(q, (short) (decodedBuffer.get(q) ^ colorb));
                    }
                }
                else
                {
                    for (int i=0; i<value; i++)
                    {
                        q--; 
                        p-=4;
                        decodedBuffer.put(q, encodedBuffer.getShort(p));
                        q--; 
                        decodedBuffer.put(q, encodedBuffer.getShort(p+2));
                    }
                }
            }
        }
        while (p > 0 && q > 0);

        // Create changebox is xored, else create one that covers the whole screen
        if (xor)
        {
            // Xor changes are merged into any box left from an earlier decode. A plain frame
            // always reports the whole 1024x768 screen.
            if (null == changeBox)
                changeBox = new Rectangle(X1, Y1, 
                        X2-X1+1, Y2-Y1+1);
            else
                changeBox.add(new Rectangle(X1, Y1, 
                            X2-X1+1, Y2-Y1+1));
        }
        else
        {
            changeBox = new Rectangle(0, 0, 1024, 768);
        }
    }
}
