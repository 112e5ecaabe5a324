package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * Holds HID token login data and knows how to write itself
 */
public final class HIDTokenData extends RedirPacket {

   /**
    * The token to send
    */
   private byte[] token;
   
   /**
    * The username to send
    */
   private String username;

   /**
    * The length of the data portion of the packet
    */
   private static final int DATA_LEN = 32 + 4;
   
   /**
    * The HID command number for this packet
    */
   private static final int COMMAND_NUM = 0x73;
   
   private int serverID = -1;
   private int serverVer = -1;
   
   /**
    * Construct a new HIDTokenData packet <br><br>
    * 
    * This class creates a HIDHeader itself
    * 
    * @param token The token to send
    * @param username The username to send
    */
   public HIDTokenData(byte[] token, String username) {
      // The header announces 36 bytes. After the 16-byte username field, token must be 20 bytes
      // for the lengths to agree.
      header = new HIDHeader(COMMAND_NUM, DATA_LEN);
      
      this.token = token;
      this.username = username;
   }

   /**
    * Construct an empty HIDTokenData packet <br>
    * This instance can only be used to call {@link #readPacket(ByteBuffer) readPacket}
    * on a {@link ByteBuffer} that has been filled with data. Any
    * other call on this object will cause a null pointer exception.
    * @param header the header that was already read 
    */
   public HIDTokenData(HIDHeader header) {
      if (header == null)
         throw new NullPointerException("Null header not permitted in constructor");
      this.header = header;
      
   }
   
   @Override
   public void writePacket(ByteBuffer buffer) {
      header.write(buffer);
      
      //username is zero padded or truncated to 16 bytes
      ByteBuffer userTemp = ByteBuffer.allocate(16);
      // Default charset bytes, so the 16-byte limit counts bytes, not characters.
      byte[] userBytes = username.getBytes();
      if (userBytes.length > userTemp.capacity())
         userTemp.put(userBytes, 0, 16);
      else
         userTemp.put(userBytes);
      // Rewind so all 16 bytes, zero padding included, are copied out.
      userTemp.position(0);
      
      buffer.put(userTemp);
      buffer.put(token);
   
   }
   
   /**
    * Token login has no data to read back; nothing is consumed.
    */
   @Override
   public void readData(ByteBuffer buffer) {}
   
   @Override
   public void readPacket(ByteBuffer buffer) throws RedirectionException {
      header.read(buffer);
      readData(buffer);
   }
}
