package com.fennolio.redirection.protocol;

import com.fennolio.redirection.DebugOut;
import com.fennolio.redirection.EncryptionException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Send this object to HID to press keys on the simulated keyboard.
 */
public final class IUSBSendKey extends RedirPacket {

   /**
    * The length of the data payload
    */
   public int dataLen;
   
   /**
    * The modifier bits<br>
    * Only the low byte is sent
    */
   public int modifiers;
   
   /**
    * A reserved byte, set to 1 for a key break
    */
   public int reserved;
   
   /**
    * The keys
    */
   public byte[] keys;
   
   /**
    * The length of the data portion of the packet
    */
   private static final int DATA_LEN = 9;

   /**
    * Send a key press.
    * 
    * @param key The key you want to send
    * @param modifiers The modifier bits that can alter the meaning of the key
    */
   public IUSBSendKey(byte key, int modifiers) {
      // DATA_LEN 9 = length byte + modifiers + reserved + 6 key slots.
      header = IUSBHeader.createKeyboardHeader(DATA_LEN);
      // The length byte counts only what follows it: 9 - 1 = 8.
      dataLen = DATA_LEN - 1;
      // The other five slots stay zero, so only one key is sent.
      keys = new byte[6];
      keys[0] = key;
      this.modifiers = modifiers;
   }
   
   /**
    * Send a key press.
    * 
    * @param keys The array of keys you want to send
    * @param modifiers The modifier bits that can alter the meaning of the keys
    */
   public IUSBSendKey(byte[] keys, int modifiers) {
      header = IUSBHeader.createKeyboardHeader(DATA_LEN);
      dataLen = DATA_LEN - 1;
      // The array is written whole. It must hold exactly 6 bytes for the 9-byte length to be
      // right, and in the encrypted path a longer array overflows rawBuf.
      this.keys = keys;
      this.modifiers = modifiers;
   }
   
   /**
    * Send a key press, optionally marked as a key break.
    * 
    * @param keys The array of keys you want to send 
    * @param modifiers The modifier bits that can alter the meaning of the keys
    * @param keybreak Whether to mark the packet as a key break
    */
   public IUSBSendKey(byte[] keys, int modifiers, boolean keybreak) {
      header = IUSBHeader.createKeyboardHeader(DATA_LEN);
      dataLen = DATA_LEN - 1;
      this.keys = keys;
      this.modifiers = modifiers;
      
      // reserved stays 0 unless this is a key break.
      if (keybreak)
         this.reserved = 1;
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
   
         // Encrypted packets are built in a header-plus-9-byte buffer after the header got its
         // flag and cipher-sized length, then encrypted into the caller's buffer.
         rawBuf = ByteBuffer.allocate(this.header.headerLen + DATA_LEN);
         rawBuf.order(ByteOrder.LITTLE_ENDIAN); //have to override the mismatch
      } else
         rawBuf = buffer;
      
      header.write(rawBuf);
      rawBuf.put((byte) (dataLen & 0x000000ff));
      // Only the low byte of modifiers is sent.
      rawBuf.put((byte) (modifiers & 0x000000ff));
      rawBuf.put((byte) (reserved & 0x000000ff));
      rawBuf.put(keys);
      
      if (!encrypted)
         return;
      
      //flip data buffer, leaving room for the enc status
      rawBuf.flip();
      
      //encrypt the data
      encryptData(rawBuf, buffer, 1);
      
   }
}
