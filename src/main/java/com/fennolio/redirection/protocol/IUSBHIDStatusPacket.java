package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.EncryptionException;
import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * This is a packet that should be returned from 
 * HID after every event that gets sent, including
 * start redirection. <br> <br>
 * 
 * If wanted you can check to make sure the status is 
 * 0 (all ok), but that reading isn't mandatory.
 */
public final class IUSBHIDStatusPacket extends RedirPacket {
   /**
    * The HID status returned from the server
    */
   public int hidStatus;

   /**
    * The length of the data portion of the packet
    */
   private static final int DATA_LEN = 2;
   
   /**
    * Start a new packet for reading
    */
   public IUSBHIDStatusPacket() {
      header = new IUSBHeader();
   }
   
   /**
    * Start a new packet for reading, with a pre-existing
    * header packet
    */
   public IUSBHIDStatusPacket(IUSBHeader header) {
      this.header = header;
   }
   
   @Override
   public void writePacket(ByteBuffer buffer) throws EncryptionException {
      // Only logs; nothing is put into the buffer.
      DebugOut.logWarn("hid", "This should not be read, only written");
   }

   @Override
   public void readData(ByteBuffer buffer) {
      // DATA_LEN 2: the first byte is skipped and the second is the status.
      buffer.get(); //the enc status
      // Masked to read 0 to 255; 0 means all ok, per the class note.
      hidStatus = buffer.get() & 0x000000ff;
   }
   
   @Override
   public void readPacket(ByteBuffer buffer) throws RedirectionException {
      header.read(buffer);
      readData(buffer);
   }

}
