package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * HID "Portcaps" packet. This includes the redirection port, the access mode,
 * the number of clients, and one reserved byte. If you ask for Portcaps then
 * read the numbers from the response.
 */
public final class HIDPortcaps extends RedirPacket {

   /**
    * The VMedia port
    */
   public int port;
   
   /**
    * The HID access mode
    */
   public int accessMode;
   
   /**
    * The number of clients
    */
   public long clients;
   
   /**
    * One reserved byte
    */
   public byte[] reserved = new byte[1];
   
   /**
    * The HID command number for this packet
    */
   private static final int COMMAND_NUM = 0x67;
   
   /**
    * The length of the data portion of the packet
    */
   private static final int DATA_LEN = 8;
   
   /**
    * <div style="background-color:#FFFFEE; border: 1px solid gray; padding:0.4em; " >
    * <b>NOTE:</b> After creating the packet, you are required to fill in the
    * {@link #port}, {@link #accessMode}, and {@link #clients} fields. <br> <br>
    * If you do not understand what this class is for then you probably
    * don't need to use it :)</div>
    * 
    * Creates a new, empty HIDPortcaps packet - used to get back data
    * from the server. <br><br>
    * 
    * This class creates a HIDHeader itself
    */
   public HIDPortcaps() {
      // All data fields start at zero and are sent that way unless set first.
      header = new HIDHeader(COMMAND_NUM, DATA_LEN);
   }

   /**
    * Construct an empty Portcaps packet <br>
    * This instance can only be used to call {@link #readPacket(ByteBuffer) readPacket}
    * on a {@link ByteBuffer} that has been filled with data. Any
    * other call on this object will cause a null pointer exception.
    * @param header the header that was already read 
    */
   public HIDPortcaps(HIDHeader header) {
      if (header == null)
         throw new NullPointerException("Null header not permitted in constructor");
      this.header = header;
   }
   
   @Override
   public void writePacket(ByteBuffer buffer) {
      header.write(buffer);
      // Data layout is 2 + 1 + 4 + 1 = 8 bytes, matching DATA_LEN.
      buffer.putShort((short) (port & 0xffff));
      buffer.put((byte) (accessMode & 0xff));
      // The int cast keeps the low 32 bits of clients.
      buffer.putInt((int) (clients & 0xffffffff));
      buffer.put(reserved);
   }

   @Override
   public void readData(ByteBuffer buffer) {
      // Port and access mode are masked to read unsigned, 0 to 65535 and 0 to 255.
      port = buffer.getShort() & 0xffff;
      accessMode = buffer.get() & 0xff;
      clients = buffer.getInt() & 0xffffffffL;
      // Consumes the reserved byte so the buffer ends past all 8 data bytes.
      buffer.get(reserved);
   }
   
   @Override
   public void readPacket(ByteBuffer buffer) throws RedirectionException {
      header.read(buffer);
      readData(buffer);
   }
}
