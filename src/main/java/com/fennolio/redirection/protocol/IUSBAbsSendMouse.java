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
 * absolute mode requests while the {@link IUSBRelSendMouse}
 * class should be used for relative mode requests.
 */
public final class IUSBAbsSendMouse extends RedirPacket {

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
    * The absolute x coordinate of the mouse
    */
   public int absX;
   
   /**
    * The absolute y coordinate of the mouse
    */
   public int absY;
   
   /**
    * The absolute x resolution
    */
   public int resX;
   
   /**
    * The absolute y resolution
    */
   public int resY;
   
   /**
    * Data validity flag, always set to <b>zero</b>
    */
   public int isValidData;
   
   /**
    * The length of the data portion of the packet
    */
   private static final int DATA_LEN = 13;
   
   /**
    * Send a new packet
    * @param eventType The type of event to simulate
    * @param dx The relative x movement
    * @param dy The relative y movement
    * @param absX The x position of the real mouse on the real screen
    * @param absY The y position of the real mouse on the real screen
    * @param resX The screen's actual x size
    * @param resY The screen's actual y size
    */
   public IUSBAbsSendMouse(int eventType, int dx, int dy, int absX, int absY, int resX, int resY) {
      // DATA_LEN 13 = length byte + event + dx + dy (4 bytes) + four 16-bit values (8 bytes) +
      // validity byte (1 byte).
      header = IUSBHeader.createMouseHeader(DATA_LEN);
      // The length byte counts only what follows it: 13 - 1 = 12.
      dataLen = DATA_LEN - 1;
      this.eventType = eventType;
      this.dx = dx;
      this.dy = dy;
      this.absX = absX;
      this.absY = absY;
      this.resX = resX;
      this.resY = resY;
      this.isValidData = 0;
   }

   
   @Override
   public void readData(ByteBuffer buffer) {
      // Only logs; the buffer is not advanced.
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
         
         // The header was changed above before any write: reserved[0] = 1 flags encryption, and
         // its length becomes the cipher output size for the 12 data bytes plus 1. The plain
         // packet is built here in a buffer of header plus 13 bytes, then encrypted into the
         // caller's buffer.
         rawBuf = ByteBuffer.allocate(this.header.headerLen + DATA_LEN);
         // A new ByteBuffer is big-endian by default, so the order must be set for the 16-bit
         // fields to go out little-endian.
         rawBuf.order(ByteOrder.LITTLE_ENDIAN); //have to override the mismatch
      } else
         rawBuf = buffer;
         
      header.write(rawBuf);
      rawBuf.put((byte) (dataLen & 0x000000ff));
      rawBuf.put((byte) (eventType & 0x000000ff));
      // Only the low byte of dx and dy is sent: dx = -1 goes out as 0xff, and dx = 300 as 44.
      rawBuf.put((byte) (dx & 0x000000ff));
      rawBuf.put((byte) (dy & 0x000000ff));
      // Coordinates and resolutions are cut to 16 bits, so values above 65535 wrap.
      rawBuf.putShort((short) (absX & 0x0000ffff));
      rawBuf.putShort((short) (absY & 0x0000ffff));
      rawBuf.putShort((short) (resX & 0x0000ffff));
      rawBuf.putShort((short) (resY & 0x0000ffff));
      rawBuf.put((byte) (isValidData & 0x000000ff));

      // Unencrypted, everything was written straight into the caller's buffer and nothing more is
      // needed.
      if (!encrypted)
         return;
      
      //flip data buffer, leaving room for the enc status
      rawBuf.flip();
      
      //encrypt the data
      encryptData(rawBuf, buffer, 1);
   }
}
