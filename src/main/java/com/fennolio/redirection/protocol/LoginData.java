package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

/**
 * Holds login data and knows how to write itself
 */
public final class LoginData extends RedirPacket {

   /**
    * The username to send
    */
   public String userName;
   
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
    * The IVTP command
    */
   public static final int COMMAND_NUM = 0x2;
   
   private int serverID = -1;
   private int serverVer = -1;
   private int dataLen = -1;
   
   /**
    * Construct a new LoginData packet <br><br>
    * 
    * This class creates its header itself
    * 
    * @param userName The username to send
    * @param digest The hashed bytes of the password to send
    * @param serverID The server type
    * @param serverVer The server firmware version
    */
   public LoginData(String userName, byte[] digest, int serverID, int serverVer) {
      // Must run before the header is built, since dataLen goes into it. Server types 2, 3 and 4
      // give 16 + 16 = 32 bytes; type 1 or any unknown type gives 16 + 32 = 48.
      getVariableLengths(serverID, serverVer);
      // Server types 3 and 4 take an AST2000IVTPHeader with a byte command. Every other type,
      // unknown ones included, takes a VideoHeader.
      if (serverID != 3 && serverID != 4)
         header = new VideoHeader(COMMAND_NUM, dataLen);
      else
         header = new AST2000IVTPHeader((byte) COMMAND_NUM, dataLen, (short) 0x0);
      
      this.userName = userName;
      this.digest = digest;
      
      this.serverID = serverID;
      this.serverVer = serverVer;
   }
   
   /**
    * Construct an empty LoginData packet <br>
    * This instance can only be used to call {@link #readPacket(ByteBuffer) readPacket}
    * on a {@link ByteBuffer} that has been filled with data. Any
    * other call on this object will cause a null pointer exception.
    * @param header the header that was already read 
    */
   public LoginData(VideoHeader header) {
      if (header == null)
         throw new NullPointerException("Null header not permitted in constructor");
      this.header = header;
      
      // Copied from the header so the field lengths below follow the same server type as the
      // received packet.
      serverID = header.serverID;
      serverVer = header.serverVer;
      
      // Sets maxUsernameLen and dataLen, though readData reads nothing back.
      getVariableLengths(serverID, serverVer);
   }
   
   /**
    * Construct an empty LoginData packet <br>
    * This instance can only be used to call {@link #readPacket(ByteBuffer) readPacket}
    * on a {@link ByteBuffer} that has been filled with data. Any
    * other call on this object will cause a null pointer exception.
    * @param header the header that was already read 
    */
   public LoginData(AST2000IVTPHeader header) {
      if (header == null)
         throw new NullPointerException("Null header not permitted in constructor");
      this.header = header;
      
      serverID = header.serverID;
      serverVer = header.serverVer;
      
      getVariableLengths(serverID, serverVer);
   }
   
   /**
    * Helper method to calculate variable lengths
    * @param serverID The server ID (one of {@link RedirProtocol RedirProtocol} constants)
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
      // Default charset bytes: the field limit counts bytes, so a multi-byte character can be cut
      // in half.
      byte[] userBytes = userName.getBytes();
      if (userBytes.length > userTemp.capacity())
         userTemp.put(userBytes, 0, userTemp.capacity());
      else
         userTemp.put(userBytes);
      // Rewind so the whole fixed field, zero padding included, is copied out.
      userTemp.position(0);
      
      buffer.put(userTemp);
      // The header length assumes 16 digest bytes.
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
