package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirProtocolException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A class to make it easier to create/read HID packets <br><br>
 * 
 * If you are writing code that needs to strip HID packets from
 * {@link ByteBuffer}s, this class takes care of creating the
 * packet itself. It peeks ahead in the buffer to determine whether
 * the packet will be a HID or IUSB, then reads the packet
 * header and instantiates the correct packet class. <br><br>
 * 
 * In the constructor, you specify the server type and
 * version. The info is needed to properly read the packets. <br> <br>
 * 
 * This class is immutable
 */
public class HIDProtocol extends RedirProtocol {
   /**
    * Set only in the constructor and handed to each HID header before it is read, since packets
    * are parsed per server type and version.
    */
   private int serverID;
   private int serverVer;
   
   /**
    * Command: {@value}
    */
   public static final int HID_START_REDIRECTION   = 100;
   
   /**
    * Command: {@value}
    */
   public static final int HID_DEVCAPS             = 102;
   
   /**
    * Command: {@value}
    */
   public static final int HID_PORTCAPS            = 103;
   
   /**
    * Command: {@value}
    */
   public static final int HID_CHALLENGE           = 104;
   
   /**
    * Command: {@value}
    */
   public static final int HID_LOGIN               = 105;
   
   /**
    * Command: {@value}
    */
   public static final int HID_ENCRYPTION_CHALLENGE=  107;
   
   /**
    * Command: {@value}
    */
   public static final int HID_MOUSE_MODE          = 111;
   
   /**
    * Command: {@value}
    */
   public static final int HID_RESCMD_MOUSE_MODE   = 112;
   
   /**
    * Command: {@value}
    */
   public static final int HID_TOKEN               = 115;
   
   /**
    * Success: {@value}
    */
   public static final int HID_ESUCCESS                = 0x00;
   
   /**
    * Maximum connected clients has been reached: {@value}
    */
   public static final int HID_EMAX_CONN_LIMIT_REACHED = 0x0501;
   
   /**
    * Server ports are busy: {@value}
    */
   public static final int HID_ESERVER_PORTS_BUSY      = 0x0502;
   
   /**
    * Device allows access: {@value}
    */
   public static final int HID_EDEV_ALLOW_ACCESS       = 0x0503;
   
   /**
    * Device does not allow access: {@value}
    */
   public static final int HID_EDEV_DENY_ACCESS        = 0x0504;
   
   /**
    * No device was found: {@value}
    */
   public static final int HID_ENODEV_FOUND            = 0x0505;
   
   /**
    * Invalid command: {@value}
    */
   public static final int HID_EINVALID_CMD            = 0x0506;
   
   /**
    * KBC output buffer is full: {@value}
    */
   public static final int HID_EKBC_OBUF_FULL          = 0x0507;
   
   /**
    * KBC input buffer is full: {@value}
    */
   public static final int HID_EKBC_IBUF_FULL          = 0x0508;
   
   /**
    * Port initialization in progress: {@value}
    */
   public static final int HID_EPOR_INIT               = 0x0509;
   
   /**
    * KBD is not responding in POR: {@value}
    */
   public static final int HID_EPOR_KBD_NORESP         = 0x050a;
   
   /**
    * There was an absolute change in KBD in POR: {@value}
    */
   public static final int HID_EPOR_KBD_ABS            = 0x050b;
   
   /**
    * HID failed to send keyboard low data: {@value}
    */
   public static final int HID_EKBD_LOW                = 0x050c;
   
   /**
    * HID failed to send mouse low data: {@value}
    */
   public static final int HID_EMOUSE_LOW              = 0x050d;
   
   /**
    * HID failed to send keyboard high data: {@value}
    */
   public static final int HID_EKBD_HIGH               = 0x050e;
   
   /**
    * HID failed to send mouse high data: {@value}
    */
   public static final int HID_EMOUSE_HIGH             = 0x050f;
   
   /**
    * LEDS changed at the remote host: {@value}
    */
   public static final int HID_ELED_CHANGED            = 0x0510;
   
   /**
    * KBD function for resync failed because of invalid data mode: {@value}
    */
   public static final int HID_EMOUSE_DATA_ERROR       = 0x0511;
   
   /**
    * KBD function for resynce failed because of invalid KBD mode: {@value}
    */
   public static final int HID_EKBD_DATA_ERROR         = 0x0512;
   
   /**
    * SIMPLE_BI_DIR_UART_READ output buffer size less than requested: {@value}
    */
   public static final int HID_EOUTBUF_SIZE_LESS       = 0x0513;
   
   /**
    * Intelligent UART read when UART is not in intelligent mode: {@value}
    */
   public static final int HID_EUART_READ              = 0x0514;
   
   /**
    * Simple UART tunneling needs authentication: {@value}
    */
   public static final int HID_EAUTH                   = 0x0515;
   
   /**
    * No Such Session: {@value}
    */
   public static final int HID_ENOSESSION              = 0x0516;
   
   /**
    * Invalid Session: {@value}
    */
   public static final int HID_EINVALIDSESSION         = 0x0517;
   
   /**
    * Short data Response. Retry Again: {@value}
    */
   public static final int HID_EAGAIN                  = 0x0518;
   
   /**
    * Device Protocol Error: {@value}
    */
   public static final int HID_EDEVPROTOCOL            = 0x0519;
   
   /**
    * Invalid Configuration: {@value}
    */
   public static final int HID_EINVALID_CFG            = 0x051a;
   
   /**
    * Create a new HIDProtocol instance
    * @param serverID As defined in {@link RedirProtocol}, use the
    * constant corresponding to the type of server you'll be connecting to 
    * @param serverVer As defined in {@link RedirProtocol}, use the
    * constant corresponding to the server firmware version
    */
   public HIDProtocol(int serverID, int serverVer) {
      this.serverID = serverID;
      this.serverVer = serverVer;
   }
   
   /**
    * Returns null when the buffer holds too little for a full packet, and throws
    * RedirProtocolException on an unknown signature or HID command.
    */
   @Override
   public RedirPacket getPacket(ByteBuffer inputBuffer) throws RedirProtocolException, BufferUnderflowException {
     
      //create holding spots
      byte[] signatureArray = new byte[8];
      String headerSignature;
      RedirPacket packet = null;
      
      //have to peek at the header signature
      try {
         // A relative bulk get transfers nothing when fewer than 8 bytes remain, so on null the
         // position is unchanged and the caller can retry once more data has arrived.
         inputBuffer.get(signatureArray);
      } catch (BufferUnderflowException e) {
         return null;
      }
      // Both known signatures are 8 ASCII bytes padded with spaces, so the comparisons below must
      // keep the trailing spaces.
      headerSignature = new String(signatureArray);
      // Step back over the signature so the header read below starts at its first byte.
      inputBuffer.position(inputBuffer.position() - 8);

      //find out if we have an IUSB or HID packet
      if (headerSignature.equals("IUSB    ")) {
         
         IUSBHeader header = new IUSBHeader();
         //read the header
         try {
            header.read(inputBuffer);
         } catch (BufferUnderflowException e) {
            return null;
         }
         
         //choose the correct type
         packet = new IUSBHIDStatusPacket(header);
         
      } else if (headerSignature.equals("HIDCMD  ")) {
         HIDHeader header = new HIDHeader();
         // Set before read so the header is parsed for this server type and version.
         header.serverID = serverID;
         header.serverVer = serverVer;
         
         //read the header
         try {
            header.read(inputBuffer);
            
            //choose the correct type
            switch (header.command) {
            
            case HID_START_REDIRECTION:
               packet = new HIDStartRedirection(header);
               break;
            case HID_DEVCAPS:
               packet = new HIDDevcaps(header);
               break;
            case HID_PORTCAPS:
               packet = new HIDPortcaps(header);
               break;
            case HID_CHALLENGE:
               packet = new HIDChallengeData(header);
               break;
            case HID_LOGIN:
               packet = new HIDLoginData(header);
               break;
            case HID_MOUSE_MODE:
            case HID_RESCMD_MOUSE_MODE:
               packet = new HIDMouseMode(header);
               break;
            case HID_TOKEN:
               packet = new HIDTokenData(header);
               break;
            case HID_ENCRYPTION_CHALLENGE:
               packet = new HIDEncryptionChallenge(header);
               break;
            // Commands not listed above raise an exception instead of returning null, so an
            // unknown command stops parsing rather than waiting for more data.
            default: 
               throw new RedirProtocolException("Unknown HID packet type: " + header.command);
            }
         } catch (BufferUnderflowException e) {
            // Null in any of these branches means the buffer does not yet hold the whole packet.
            return null;
         }
         
      } else
         throw new RedirProtocolException("Unknown packet header signature encountered");
      
      //now we have the header only, read the data
      try {
         // packet is never null here, as every branch above sets it, returns or throws. Data is
         // read only when the header status is 0; otherwise the packet comes back with its header
         // alone and its data fields at their defaults.
         if (packet.header.status == 0)
            packet.readData(inputBuffer);
         return packet;
      } catch (BufferUnderflowException e) {
         return null;
      }
   }
}
