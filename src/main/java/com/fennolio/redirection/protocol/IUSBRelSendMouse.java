package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.EncryptionException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Send this object to HID to move the simulated mouse. <br>
 * Pass on all the data from the real mouse. <br><br>
 * 
 * When redirecting a mouse, this type should be used for 
 * relative mode requests while the {@link IUSBAbsSendMouse}
 * class should be used for absolute mode requests.
 */
public class IUSBRelSendMouse extends RedirPacket {
   
   /**
    * The length of the data payload
    */
   public int dataLen;
   
   /**
    * The type of event to simulate
    */
   public int eventType;
   
   /**
    * The relative x movement (only the low byte is sent)
    */
   public int dx;
   
   /**
    * The relative y movement (only the low byte is sent)
    */
   public int dy;
   
   /**
    * The length of the data portion of the packet
    */
   private static final int DATA_LEN = 4;
   
   /**
    * Send a new packet
    * @param eventType The type of event to simulate
    * @param dx The relative x movement
    * @param dy The relative y movement
    */
   public IUSBRelSendMouse(int eventType, int dx, int dy) {
      // DATA_LEN 4 = length byte + event + dx + dy.
      header = IUSBHeader.createMouseHeader(DATA_LEN);
      // The length byte counts only what follows it: 4 - 1 = 3.
      dataLen = DATA_LEN - 1;
      this.eventType = eventType;
      this.dx = dx;
      this.dy = dy;
   }

   
   @Override
   public void readData(ByteBuffer buffer) {
      // Only logs; nothing is consumed.
      DebugOut.logWarn("hid", "This should not be read, only written");
   }
   
   @Override
   public void readPacket(ByteBuffer buffer) {
      DebugOut.logWarn("hid", "This should not be read, only written");
   }

   @Override
   public void writePacket(ByteBuffer buffer) throws EncryptionException {
      ByteBuffer rawBuf = null;
      
      //leave room at the beginning of the array for the changed size and data enc status
      if (encrypted) {
         ((IUSBHeader) header).reserved[0] = 0x01;
         ((IUSBHeader) header).dataPacketLen = packetCipher.getOutputSize(dataLen) + 1;
      
         // Encrypted packets are built in a separate header-plus-4-byte buffer after the header
         // got the encryption flag and cipher-sized length, then encrypted into the caller's
         // buffer.
         rawBuf = ByteBuffer.allocate(this.header.headerLen + DATA_LEN);
         // New buffers are big-endian by default, so the order is set explicitly to little-endian.
         rawBuf.order(ByteOrder.LITTLE_ENDIAN); //have to override the mismatch
      } else
         rawBuf = buffer;
         
      header.write(rawBuf);
      rawBuf.put((byte) (dataLen & 0x000000ff));
      rawBuf.put((byte) (eventType & 0x000000ff));
      // Only the low byte is sent. A move of -3 goes out as 0xfd, so movements outside -128 to 127
      // wrap.
      rawBuf.put((byte) (dx & 0x000000ff));
      rawBuf.put((byte) (dy & 0x000000ff));

      // Unencrypted bytes already sit in the caller's buffer.
      if (!encrypted)
         return;
      
      //flip data buffer, leaving room for the enc status
      rawBuf.flip();
      
      //encrypt the data
      encryptData(rawBuf, buffer, 1);
   }
}
