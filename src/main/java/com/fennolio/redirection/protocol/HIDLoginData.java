package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * Holds HID login data and knows how to write itself
 */
public final class HIDLoginData extends RedirPacket {

   /**
    * The username to send
    */
   public String username;
   
   /**
    * The hashed digest for the password to send
    */
   public byte[] digest;

   /**
    * The length of the password digest
    */
   private static final int DIGEST_LEN = 16;
   
   /**
    * The maximum length of the username <br>
    * The value of this field depends on the server type
    */
   private int maxUsernameLen;
   
   /**
    * The HID command number for this packet
    */
   private static final int COMMAND_NUM = 0x69;
   
   private int serverID = -1;
   private int serverVer = -1;
   private int dataLen = -1;
   
   /**
    * Construct a new HIDLoginData packet <br><br>
    * 
    * This class creates a HIDHeader itself
    * 
    * @param username The username to send
    * @param digest The hashed bytes to send for the password
    * @param serverID The server type
    * @param serverVer The server firmware version
    */
   public HIDLoginData(String username, byte[] digest, int serverID, int serverVer) {
      // Must run before the header is built, since it sets dataLen and maxUsernameLen and the
      // header takes dataLen. Server type 2 gives 16 + 16 = 32 bytes; type 1 or any unknown type
      // gives 16 + 32 = 48.
      getVariableLengths(serverID, serverVer);
      header = new HIDHeader(COMMAND_NUM, dataLen);
      this.username = username;
      this.digest = digest;
      
      this.serverID = serverID;
      this.serverVer = serverVer;
   }
   
   /**
    * Construct an empty HIDLoginData packet <br>
    * This instance can only be used to call {@link #readPacket(ByteBuffer) readPacket}
    * on a {@link ByteBuffer} that has been filled with data. Any
    * other call on this object will cause a null pointer exception.
    * @param header the header that was already read 
    */
   public HIDLoginData(HIDHeader header) {
      if (header == null)
         throw new NullPointerException("Null header not permitted in constructor");
      this.header = header;
      
   }
   
   /**
    * Helper method to calculate variable lengths
    */
   private void getVariableLengths(int serverID, int serverVer) {
      //initial length is 16 bytes (digest)
      dataLen = DIGEST_LEN;
      
      //based on server type, add other fields
      switch (serverID) {
      
      case 1:
         maxUsernameLen = 32;
         break;
         
      case 2:
      case 3:
      case 4:
         maxUsernameLen = 16;
         break;
         
      default:
         maxUsernameLen = 32;
         break;
      }
      
      //add username length
      dataLen += maxUsernameLen;
   }
   
   @Override
   public void writePacket(ByteBuffer buffer) {
      header.write(buffer);
      
      //username is zero padded or truncated to the fixed field length
      ByteBuffer userTemp = ByteBuffer.allocate(maxUsernameLen);
      // getBytes uses the platform default charset, so the limit counts bytes, not characters, and
      // truncation can split a multi-byte character.
      byte[] userBytes = username.getBytes();
      if (userBytes.length > userTemp.capacity())
         userTemp.put(userBytes, 0, userTemp.capacity());
      else
         userTemp.put(userBytes);
      // Rewinding makes the put below copy the whole field, zero padding included, so exactly
      // maxUsernameLen bytes go out whatever the username length.
      userTemp.position(0);
      
      buffer.put(userTemp);
      // The header length counts DIGEST_LEN bytes here, so digest is expected to hold 16 bytes.
      buffer.put(digest);
   
   }
   
   /**
    * Nothing follows the header for this command, so no bytes are consumed.
    */
   @Override
   public void readData(ByteBuffer buffer) {}
   
   @Override
   public void readPacket(ByteBuffer buffer) throws RedirectionException {
      header.read(buffer);
      readData(buffer);
   }
}
