package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * Holds relative/absolute data and knows how to write itself
 */
public final class HIDMouseMode extends RedirPacket {

   /**
    * Tell the server to use absolute positioning mode
    */
   public static final int MODE_ABSOLUTE = 0;
   
   /**
    * Tell the server to use relative positioning mode
    */
   public static final int MODE_RELATIVE = 1;
   
   /**
    * The positioning mode requested. One of:
    * <li>{@link #MODE_ABSOLUTE}</li>
    * <li>{@link #MODE_RELATIVE}</li>
    */
   public int mode;

   /**
    * 
    * The HID status returned from the server
    * 
    */
   public int hidStatus;
   
   /**
    * The HID command number for this packet
    */
   private static final int COMMAND_NUM = 0x6f;

   /**
    * The length of the data portion of the packet
    */
   private static final int DATA_LEN = 1;
   
   /**
    * Construct a new HID mouse mode request packet <br><br>
    * 
    * This class creates a HIDHeader itself
    * 
    * @param mode The mode to request, one of:<br>
    * <li>{@link #MODE_ABSOLUTE}</li>
    * <li>{@link #MODE_RELATIVE}</li> 
    */
   public HIDMouseMode(int mode) {
      // DATA_LEN of 1 is the single mode byte written below.
      header = new HIDHeader(COMMAND_NUM, DATA_LEN);
      this.mode = mode;
   }
   
   /**
    * Construct an empty MouseMode packet <br>
    * This instance can only be used to call {@link #readPacket(ByteBuffer) readPacket}
    * on a {@link ByteBuffer} that has been filled with data. Any
    * other call on this object will cause a null pointer exception.
    * @param header the header that was already read 
    */
   public HIDMouseMode(HIDHeader header) {
      if (header == null)
         throw new NullPointerException("Null header not permitted in constructor");
      this.header = header;
   }
   
   @Override
   public void writePacket(ByteBuffer buffer) {
      header.write(buffer);
      // Only the low byte goes out; MODE_ABSOLUTE and MODE_RELATIVE both fit in it.
      buffer.put((byte) (mode & 0xff));
   }

   @Override
   public void readData(ByteBuffer buffer) {
      // Masked so the status reads as 0 to 255 rather than as a negative byte.
      hidStatus = buffer.get() & 0xff;
   }
   
   @Override
   public void readPacket(ByteBuffer buffer) throws RedirectionException {
      header.read(buffer);
      // The status is read before the command check, so a reply with an unexpected command still
      // fills hidStatus and is only logged, never rejected. The expected reply is 0x6f + 1 = 0x70,
      // which is HID_RESCMD_MOUSE_MODE.
      readData(buffer);
      
      //the response carries the next command number
      if (header.command != HIDMouseMode.COMMAND_NUM + 1)
         DebugOut.logWarn("hid", "Got unexpected command number " + 
         header.command);
   }
}
