package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * Send this object to HID to start redirection.
 */
public final class HIDStartRedirection extends RedirPacket {

   /**
    * The VMedia port
    */
   public int port;
   
   /**
    * Whether the device is in absolute mode
    */
   public boolean absoluteMode;
   
   /**
    * One reserved byte
    */
   public byte[] reserved = new byte[1];
   
   /**
    * The HID command number for this packet
    */
   private static final int COMMAND_NUM = 0x64;
   
   /**
    * The length of the data portion of the packet
    */
   private static final int DATA_LEN = 4;
   
   /**
    * Construct a new packet <br><br>
    * 
    * This class creates a HIDHeader itself
    * 
    * @param port The VMedia port 
    * @param absoluteMode set true if you are using absolute mode mouse drivers, false otherwise
    */
   public HIDStartRedirection(int port, boolean absoluteMode) {
      // DATA_LEN 4 = 2-byte port + 1 mode byte + 1 reserved byte.
      header = new HIDHeader(COMMAND_NUM, DATA_LEN);
      this.port = port;
      this.absoluteMode = absoluteMode;
   }

   
   /**
    * Construct an empty StartRedirection packet <br>
    * This instance can only be used to call {@link #readPacket(ByteBuffer) readPacket}
    * on a {@link ByteBuffer} that has been filled with data. Any
    * other call on this object will cause a null pointer exception.
    * @param header the header that was already read 
    */
   public HIDStartRedirection(HIDHeader header) {
      if (header == null)
         throw new NullPointerException("Null header not permitted in constructor");
      this.header = header;
   }
   
   @Override
   public void writePacket(ByteBuffer buffer) {
      header.write(buffer);
      // Only the low 16 bits of port are sent; they read back unsigned as 0 to 65535.
      buffer.putShort((short) (port & 0xffff));
      //0 means absolute mode, 1 relative
      if (absoluteMode)
         buffer.put((byte) 0);
      else 
         buffer.put((byte) 1);
      buffer.put(reserved);
   }

   @Override
   public void readData(ByteBuffer buffer) {
      port = buffer.getShort() & 0xffff;
      // Any nonzero mode byte reads back as relative. The write uses 0 for absolute and 1 for
      // relative, the same values as HIDMouseMode's modes.
      absoluteMode = buffer.get() == 0;
      // Consumes the reserved byte so all 4 data bytes are read.
      buffer.get(reserved);     
   }
   
   @Override
   public void readPacket(ByteBuffer buffer) throws RedirectionException {
      header.read(buffer);
      readData(buffer);
   }
}
