package com.fennolio.redirection;

import com.fennolio.redirection.protocol.AST2000CursorData;
import com.fennolio.redirection.protocol.AST2000CursorHdr;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

/**
 * The packet related to AST2100 server is handled by this class which is the
 * main class to handle the video frame and mouse cursor.
 * 
 */

public class AST2100Video
{

	private AST2100FrameHdr m_frameHdr;
	public AST2100Decoder m_decode;
	private AST2100VideoEngineInfo m_myVEI;
	private VideoCallbacks videoCallbacks;

	private int prevsrcwidth = -1;
	private int prevsrcheight = -1;
	private int prevdestwidth = -1;
	private int prevdestheight = -1;
	private short origxpos, origypos;
	private byte compressionMode;
	private byte rc4enable;
	private byte rc4reset;
	private byte[] CursorColorData = new byte[3];
	private int CursorData;
	private int Alpha;
	private byte ANDBit;
	private byte XORBit;
	byte[] m_pImageBuffer;
	private boolean m_firstTime;
	private Rectangle m_currCursorRect, m_prevCursorRect;
	public byte[] m_prevCursorFrame;
	public static boolean prevremotecurpkt = false;
	/** boolean flag check for cursor data */
	public boolean m_bIsValidMouseReader = false;
	/** boolean flag check for hd cursor data */
	public boolean hdcursor = false;
	public boolean sendScaling = true;
	public int activeClients = 0;
	public boolean firstTime = false;
	public boolean destChange = false;
	private AST2000CursorData astcurdata;
	/** default cursor pattern size */
	private static int PATSIZE = (64 * 64 * 2);
	/** default cursor pattern buffer */
	private short[] m_pattern = new short[PATSIZE / 2];
	private int sizeChanged;
	private boolean isResolutionChange = false;
	SecretKeySpec m_secretKey = null;
	Cipher m_cipher = null;
	String m_RC4Key = null;
	boolean m_RC4Flag;
	int m_serverID;
	public static final int ID_AST2100 = 4;

	/**
	 * AST2100Video constructor
	 */
	public AST2100Video()
	{
		m_firstTime = true;
		m_frameHdr = new AST2100FrameHdr();
		m_decode = new AST2100Decoder(this);
		m_RC4Flag = true; // RC4 obfuscation enable
	}

	/**
	 * Checks for the receiving video frame from the server and send the
	 * frame to decode.
	 * 
	 * @param frameByteBuf
	 *            as ByteBuffer
	 * @return frame details as int
	 */
	public int onNewFrame(ByteBuffer frameByteBuf) throws DecodingException
	{
		// boolean flag check for resolution change
		boolean resized = false;
		destChange = false;
		sizeChanged = 0;
		m_frameHdr.set(frameByteBuf);
		byte[] remainBuff = new byte[frameByteBuf.remaining()];
		frameByteBuf.get(remainBuff);

		if (!m_frameHdr.IsValidSignature())
		{
			JOptionPane.showMessageDialog(null, "InValid Signature");
			// return constant for success as 1 and failure as
			// -1.
			return -1;
		}

		m_myVEI = m_frameHdr.assignASPVariables();

		compressionMode = m_myVEI.FrameHeader.CompressionMode;
		rc4enable = m_myVEI.FrameHeader.RC4Enable;
		rc4reset = m_myVEI.FrameHeader.RC4Reset;
		if (prevsrcwidth != m_myVEI.SourceModeInfo.X
				|| prevsrcheight != m_myVEI.SourceModeInfo.Y
				|| prevdestwidth != m_myVEI.DestinationModeInfo.X
				|| prevdestheight != m_myVEI.DestinationModeInfo.Y)
		{
			if (m_myVEI.SourceModeInfo.X != m_myVEI.DestinationModeInfo.X)
			{
				if ((prevdestwidth == m_myVEI.DestinationModeInfo.X)
						&& (prevdestheight == m_myVEI.DestinationModeInfo.Y))
				{
					this.onResolutionChange(
							m_myVEI.SourceModeInfo.X,
							m_myVEI.SourceModeInfo.Y);
				}
				else
				{
					destChange = true;
					this.onResolutionChange(
							m_myVEI.SourceModeInfo.X,
							m_myVEI.SourceModeInfo.Y);
				}
			}
			else
			{
				if (m_myVEI.SourceModeInfo.X == m_myVEI.DestinationModeInfo.X)
				{
					this.onResolutionChange(
							m_myVEI.SourceModeInfo.X,
							m_myVEI.SourceModeInfo.Y);
				}
			}

			prevdestwidth = m_myVEI.DestinationModeInfo.X;
			prevdestheight = m_myVEI.DestinationModeInfo.Y;

			prevsrcwidth = m_myVEI.SourceModeInfo.X;
			prevsrcheight = m_myVEI.SourceModeInfo.Y;

			resized = true;

			// return constant for resolution change as 1.
			sizeChanged = 1;
		}
		m_decode.init_jpg_table();
		if (m_myVEI.FrameHeader.RC4Enable == 1)
		{
			if (m_myVEI.FrameHeader.RC4Reset == 1)
			{
				DebugOut.logDebug("video", " RC4 KEY GENERATED ");
				if (m_RC4Key == null)
					throw new DecodingException("Failed to set RC4 key");
				m_decode.Keys_Expansion(this.m_RC4Key.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
				m_decode.DecodeRC4_setup(
						m_decode.m_DecodeKeys,
						m_myVEI);
				if (m_myVEI.FrameHeader.RC4Reset == 0)
				{
					m_decode.DecodeRC4State = true;
				}
			}

			remainBuff = m_decode
					.RC4_crypt(remainBuff, remainBuff.length);

		}
		{
			// Converting byte array to int type.
			int[] uiRecvdBuffer = MakeIntArray(remainBuff);
			try
			{
				// Start Decoding Video Frame
				m_decode.decode(m_myVEI, uiRecvdBuffer);
			}
			catch (DecodingException e)
			{
				throw new DecodingException(" AST2000 Decoding failed");
			}
		}
		// Draw the mouse pointer
		if (m_bIsValidMouseReader)
		{
			if (prevremotecurpkt && this.astcurdata != null)
			{
				if (resized) // DrawCursor scales the unscaled position again for the new resolution
				{
					astcurdata.getM_cursorHdrprev().xpos = origxpos;
					astcurdata.getM_cursorHdrprev().ypos = origypos;
				}
				DrawCursor(astcurdata, resized);
			}
		}
		// If resolution has changed.
		if (sizeChanged == 1 && !destChange)
		{
			return 1;
		}
		else if (sizeChanged == 1 && destChange)
			return 2;
		else
		{
			/** no resolution change, returning constant as 0. */
			return 0;
		}

	}

	/**
	 * The function cast the Byte Array as Int Array.
	 * 
	 * @param barr
	 *            as byte
	 * @return cast details as int[]
	 */
	public int[] MakeIntArray(byte[] barr)
	{
		int pos = 0;
		byte[] btemp;
		if (barr.length % 4 == 3)
		{
			btemp = new byte[barr.length + 1];
			System.arraycopy(barr, 0, btemp, 0, barr.length);
			btemp[btemp.length - 1] = 0;
		}
		else if (barr.length % 4 == 2)
		{
			btemp = new byte[barr.length + 2];
			System.arraycopy(barr, 0, btemp, 0, barr.length);
			btemp[btemp.length - 2] = 0;
			btemp[btemp.length - 1] = 0;
		}
		else if (barr.length % 4 == 1)
		{
			btemp = new byte[barr.length + 3];
			System.arraycopy(barr, 0, btemp, 0, barr.length);
			btemp[btemp.length - 3] = 0;
			btemp[btemp.length - 2] = 0;
			btemp[btemp.length - 1] = 0;
		}
		else
		{
			btemp = new byte[barr.length];
			System.arraycopy(barr, 0, btemp, 0, barr.length);
		}

		int[] iarr = new int[btemp.length / 4];
		for (int i = 0; i < btemp.length / 4; i++)
		{
			iarr[i] = ((btemp[pos + 3] & 0xff) << 24);
			iarr[i] |= ((btemp[pos + 2] & 0xff) << 16);
			iarr[i] |= ((btemp[pos + 1] & 0xff) << 8);
			iarr[i] |= ((btemp[pos + 0] & 0xff) << 0);
			pos += 4;
		}
		return iarr;
	}

	/**
	 * Initiate new image buffer for new Resolution.
	 * 
	 * @param width
	 *            as int
	 * @param height
	 *            as int
	 * @return refresh method as int
	 */
	public int onResolutionChange(int width, int height)
	{

		m_decode.setBuf(width, height);
		if (m_bIsValidMouseReader)
		{
			m_pImageBuffer = m_decode.m_alovicaBuf;
		}
		USBAbsMouseProcessor.AST2000_DIRABS_MAX_BITMAP_WIDTH = (m_myVEI.SourceModeInfo.X);
		USBAbsMouseProcessor.AST2000_DIRABS_MAX_BITMAP_HEIGHT = (m_myVEI.SourceModeInfo.Y);
		this.isResolutionChange = true;
		System.gc();
		return 1;
	}

	/**
	 * Draw the remote mouse after checking the mouse position.
	 * 
	 * @param astcurdata
	 *            as AST2000CursorData
	 */
	public void onMouseCursor(AST2000CursorData astcurdata)
	{
		m_bIsValidMouseReader = true;
		if (m_firstTime)
		{
			m_prevCursorRect = new Rectangle(0, 0, 0, 0);
			m_currCursorRect = new Rectangle(0, 0, 64, 64);
			m_prevCursorFrame = new byte[64 * 64 * 3];
		}
		if (astcurdata.isChangePattern())
		{
			m_pattern = astcurdata.getPattern();
		}
		m_pImageBuffer = m_decode.m_alovicaBuf;

		if (astcurdata.getM_cursorHdrprev().xpos < this.prevsrcwidth
				|| astcurdata.getM_cursorHdrprev().ypos < this.prevsrcheight)
		{
			DrawCursor(astcurdata, true);
			prevremotecurpkt = true;
		}
	}

	/**
	 * The function used to draw the cursor position in the screen.
	 * 
	 * @param astcur
	 *            as AST2000CursorData
	 * @param scalePosition
	 *            as boolean
	 */
	public void DrawCursor(AST2000CursorData astcur, boolean scalePosition)
	{
		astcurdata = astcur;
		int offset = 0;
		int srcWidth = prevsrcwidth;
		int srcHeight = prevsrcheight;
		int destWidth = prevdestwidth;
		int destHeight = prevdestheight;
		double scalingRatioWidth = 1.0;
		double scalingRatioHeight = 1.0;
		scalingRatioWidth = (double)destWidth / (double)srcWidth;
		scalingRatioHeight = (double)destHeight / (double)srcHeight;

		if (m_firstTime)
		{
			scalingRatioWidth = 1.0;
			scalingRatioHeight = 1.0;
		}
		AST2000CursorHdr prevcurloc = astcurdata.getM_cursorHdrprev();
		if (scalePosition)
		{
			origxpos = prevcurloc.xpos;
			origypos = prevcurloc.ypos;

			prevcurloc.xpos = (short)(prevcurloc.xpos * scalingRatioWidth);
			prevcurloc.ypos = (short)(prevcurloc.ypos * scalingRatioHeight);
		}
		if (prevcurloc.ypos > 1200)
			prevcurloc.ypos = 0;

		// RestoreScreenContent the old mouse cursor image after setting it to
		// new position
		if (m_firstTime || isResolutionChange)
		{
			m_firstTime = false;
			isResolutionChange = false;
		}
		else
		{
			RestoreScreenContent(m_prevCursorRect);
			m_decode.updateChangeBox(m_prevCursorRect);
		}
		m_currCursorRect.setLocation(prevcurloc.xpos, prevcurloc.ypos);
		int cursorWidth = (srcWidth - prevcurloc.xpos) < 64 ? (srcWidth - prevcurloc.xpos) : 64;
		int cursorHeight = (srcHeight - prevcurloc.ypos) < 64 ? (srcHeight - prevcurloc.ypos) : 64;
		m_currCursorRect.setSize(cursorWidth, cursorHeight);
		SaveScreenContent(m_currCursorRect);
		m_prevCursorRect.setBounds(m_currCursorRect);

		for (int row = 0; row < (64 - prevcurloc.yoffset); row++)
		{
			if (row + prevcurloc.ypos < srcHeight)
			{
				for (int col = 0; col < (64 - prevcurloc.xoffset); col++)
				{
					if (col + prevcurloc.xpos < srcWidth)
					{
						offset =
								((((row + prevcurloc.ypos) * srcWidth) + (col + prevcurloc.xpos)) * 3);
						int patternIndex = (row + prevcurloc.yoffset) * 64 + (col + prevcurloc.xoffset);
						if (offset < 0 || offset + 2 >= m_pImageBuffer.length
								|| patternIndex < 0 || patternIndex >= m_pattern.length)
						{
							continue;
						}

						CursorData =
								m_pattern[patternIndex];
						CursorColorData[0] = (byte)((CursorData & 0xF00) >> 4);
						CursorColorData[1] = (byte)(CursorData & 0xF0);
						CursorColorData[2] = (byte)((CursorData & 0xF) << 4);
						if (prevcurloc.cursorType == 1)
						{
							Alpha = (CursorData & 0xF000) >> 12;
							m_pImageBuffer[offset + 2] =
									(byte)((15 - Alpha) * (m_pImageBuffer[offset + 2] & 0xFF) / 15 + Alpha
											* (CursorColorData[0] & 0xFF) / 15);
							m_pImageBuffer[offset + 1] =
									(byte)((15 - Alpha) * (m_pImageBuffer[offset + 1] & 0xFF) / 15 + Alpha
											* (CursorColorData[1] & 0xFF) / 15);
							m_pImageBuffer[offset] =
									(byte)((15 - Alpha) * (m_pImageBuffer[offset] & 0xFF) / 15 + Alpha * (CursorColorData[2] & 0xFF) / 15);
						}
						else
						{
							ANDBit = (byte)((CursorData & 0x8000) >> 15);
							XORBit = (byte)((CursorData & 0x4000) >> 14);
							if (ANDBit == 0)
							{
								m_pImageBuffer[offset + 2] = CursorColorData[0];
								m_pImageBuffer[offset + 1] = CursorColorData[1];
								m_pImageBuffer[offset + 0] = CursorColorData[2];
							}
							else if (XORBit != 0)
							{
								m_pImageBuffer[offset + 2] =
										(byte)~m_pImageBuffer[offset + 2];
								m_pImageBuffer[offset + 1] =
										(byte)~m_pImageBuffer[offset + 1];
								m_pImageBuffer[offset] =
										(byte)~m_pImageBuffer[offset];
							}
						}
					}
				}
			}
		}
		m_decode.updateChangeBox(m_currCursorRect);
	}

	/**
	 * Restores the original cursor
	 * 
	 * @param astcur
	 *            as AST2000CursorData
	 */

	public void SetOrigCursor(AST2000CursorData astcur)
	{
		astcurdata = astcur;
		int offset = 0;
		int srcWidth = prevsrcwidth;
		int srcHeight = prevsrcheight;

		AST2000CursorHdr prevcurloc = astcurdata.getM_cursorHdrprev();

		prevcurloc.xpos = origxpos;
		prevcurloc.ypos = origypos;

		if (prevcurloc.ypos > 1200)
			prevcurloc.ypos = 0;

		RestoreScreenContent(m_prevCursorRect);
		m_decode.updateChangeBox(m_prevCursorRect);

		m_currCursorRect.setLocation(prevcurloc.xpos, prevcurloc.ypos);
		int cursorWidth = (srcWidth - prevcurloc.xpos) < 64 ? (srcWidth - prevcurloc.xpos) : 64;
		int cursorHeight = (srcHeight - prevcurloc.ypos) < 64 ? (srcHeight - prevcurloc.ypos) : 64;
		m_currCursorRect.setSize(cursorWidth, cursorHeight);
		SaveScreenContent(m_currCursorRect);
		m_prevCursorRect.setBounds(m_currCursorRect);

		for (int row = 0; row < (64 - prevcurloc.yoffset); row++)
		{
			if (row + prevcurloc.ypos < srcHeight)
			{
				for (int col = 0; col < (64 - prevcurloc.xoffset); col++)
				{
					if (col + prevcurloc.xpos < srcWidth)
					{
						offset =
								((((row + prevcurloc.ypos) * srcWidth) + (col + prevcurloc.xpos)) * 3);
						int patternIndex = (row + prevcurloc.yoffset) * 64 + (col + prevcurloc.xoffset);
						if (offset < 0 || offset + 2 >= m_pImageBuffer.length
								|| patternIndex < 0 || patternIndex >= m_pattern.length)
						{
							continue;
						}

						CursorData =
								m_pattern[patternIndex];
						CursorColorData[0] = (byte)((CursorData & 0xF00) >> 4);
						CursorColorData[1] = (byte)(CursorData & 0xF0);
						CursorColorData[2] = (byte)((CursorData & 0xF) << 4);
						if (prevcurloc.cursorType == 1)
						{
							Alpha = (CursorData & 0xF000) >> 12;
							m_pImageBuffer[offset + 2] =
									(byte)((15 - Alpha) * (m_pImageBuffer[offset + 2] & 0xFF) / 15 + Alpha
											* (CursorColorData[0] & 0xFF) / 15);
							m_pImageBuffer[offset + 1] =
									(byte)((15 - Alpha) * (m_pImageBuffer[offset + 1] & 0xFF) / 15 + Alpha
											* (CursorColorData[1] & 0xFF) / 15);
							m_pImageBuffer[offset] =
									(byte)((15 - Alpha) * (m_pImageBuffer[offset] & 0xFF) / 15 + Alpha * (CursorColorData[2] & 0xFF) / 15);
						}
						else
						{
							ANDBit = (byte)((CursorData & 0x8000) >> 15);
							XORBit = (byte)((CursorData & 0x4000) >> 14);
							if (ANDBit == 0)
							{
								m_pImageBuffer[offset + 2] = CursorColorData[0];
								m_pImageBuffer[offset + 1] = CursorColorData[1];
								m_pImageBuffer[offset + 0] = CursorColorData[2];
							}
							else if (XORBit != 0)
							{
								m_pImageBuffer[offset + 2] =
										(byte)~m_pImageBuffer[offset + 2];
								m_pImageBuffer[offset + 1] =
										(byte)~m_pImageBuffer[offset + 1];
								m_pImageBuffer[offset] =
										(byte)~m_pImageBuffer[offset];
							}
						}
					}
				}
			}
		}
		m_decode.updateChangeBox(m_currCursorRect);
	}

	/**
	 * If the cursor is hidden , set the flag to false.
	 */
	public void HideCursor()
	{
		if (m_bIsValidMouseReader)
		{
			RestoreScreenContent(m_prevCursorRect);
			m_decode.updateChangeBox(m_prevCursorRect);
			m_bIsValidMouseReader = false;
		}

	}

	/**
	 * Set mouse pixels.
	 * 
	 * @param x
	 *            as int
	 * @param y
	 *            as int
	 * @param r
	 *            as byte.
	 * @param g
	 *            as byte
	 * @param b
	 *            as byte.
	 */
	public void SetPointInSavedScreen(int x, int y, byte r, byte g, byte b)
	{
		if (m_prevCursorRect.contains(x, y))
		{
			int offset =
					((((y - m_prevCursorRect.y) * m_prevCursorRect.width) + (x - m_prevCursorRect.x)) * 3);
			m_prevCursorFrame[offset] = r;
			m_prevCursorFrame[offset + 1] = g;
			m_prevCursorFrame[offset + 2] = b;
		}
	}

	/**
	 * Preserved the old mouse cursor image to the previous cursor frame.
	 * 
	 * @param r
	 *            as Rectangle
	 */
	public void SaveScreenContent(Rectangle r)
	{
		int offset = 0;
		int index = 0;
		for (int i = 0; i < r.height; i++)
		{
			for (int j = 0; j < r.width; j++)
			{
				offset = (((i + r.y) * prevsrcwidth) + (j + r.x)) * 3;
				if (offset < 0 || offset + 2 >= m_decode.m_alovicaBuf.length
						|| index + 2 >= m_prevCursorFrame.length)
				{
					index += 3;
					continue;
				}

				m_prevCursorFrame[index++] = m_decode.m_alovicaBuf[offset];
				m_prevCursorFrame[index++] = m_decode.m_alovicaBuf[offset + 1];
				m_prevCursorFrame[index++] = m_decode.m_alovicaBuf[offset + 2];

			}
		}
		m_prevCursorRect.setBounds(r);
	}

	/**
	 * Restore the old mouse cursor image if the frame changes in the screen.
	 * 
	 * @param r
	 *            as Rectangle
	 */
	public void RestoreScreenContent(Rectangle r)
	{
		int offset = 0;
		int index = 0;
		for (int i = 0; i < r.height; i++)
		{
			for (int j = 0; j < r.width; j++)
			{
				offset = (((i + r.y) * prevsrcwidth) + (j + r.x)) * 3;
				if (offset < 0 || offset + 2 >= m_decode.m_alovicaBuf.length
						|| index + 2 >= m_prevCursorFrame.length)
				{
					index += 3;
					continue;
				}
				m_decode.m_alovicaBuf[offset] = m_prevCursorFrame[index++];
				m_decode.m_alovicaBuf[offset + 1] = m_prevCursorFrame[index++];
				m_decode.m_alovicaBuf[offset + 2] = m_prevCursorFrame[index++];
			}
		}
	}

	/**
	 * Blank the screen if the option is selected.
	 */
	public void onBlankScreen()
	{
		Arrays.fill(this.m_decode.m_alovicaBuf, (byte)0);
	}

	/**
	 * Clears the screen buffer and resets the RC4 decode state.
	 */
	public void stopRedirection()
	{
		Arrays.fill(this.m_decode.m_alovicaBuf, (byte)0);
		m_decode.DecodeRC4State = false;
	}

	/**
	 * Sets the redirection callback interface.
	 * 
	 * @param vcb
	 *            as VideoCallbacks
	 */
	public void setVideoCallbacks(VideoCallbacks vcb)
	{
		videoCallbacks = vcb;
	}

	/**
	 * Gets the video height.
	 * 
	 * @return previous source height as int
	 */
	public int getPrevsrcheight()
	{
		return prevsrcheight;
	}

	/**
	 * Gets the video width.
	 * 
	 * @return previous source width as int
	 */
	public int getPrevsrcwidth()
	{
		return prevsrcwidth;
	}

	/**
	 * Gets the redirection callback interface.
	 * 
	 * @return video callback as VideoCallbacks
	 */
	public VideoCallbacks getVideoCallbacks()
	{
		return videoCallbacks;
	}

	/**
	 * Gets the video destination height.
	 * 
	 * @return previous destination height as int
	 */
	public int getPrevdestheight()
	{
		return prevdestheight;
	}

	/**
	 * Sets the previous destination height to the variable.
	 * 
	 * @param prevdestheight
	 *            as int
	 */
	public void setPrevdestheight(int prevdestheight)
	{
		this.prevdestheight = prevdestheight;
	}

	/**
	 * Gets the video destination width.
	 * 
	 * @return previous destination width as int
	 */
	public int getPrevdestwidth()
	{
		return prevdestwidth;
	}

	/**
	 * Sets the previous destination width to the variable.
	 * 
	 * @param prevdestwidth
	 *            as int
	 */
	public void setPrevdestwidth(int prevdestwidth)
	{
		this.prevdestwidth = prevdestwidth;
	}

	/**
	 * Decrypts the buffer with the Java RC4 API.
	 * 
	 * @param remainBuff
	 *            as byte[]
	 * @return remaining buffer as byte[]
	 */
	public byte[] JavaAPI_RC4Encryption(byte[] remainBuff)
	{
		byte[] encryptedMessage = null;
		if (!m_decode.DecodeRC4State)
		{
			this.m_secretKey =
					new SecretKeySpec(m_decode.DecodeKeys, "RC4");
			try
			{
				m_cipher = Cipher.getInstance("RC4");
				m_cipher.init(Cipher.DECRYPT_MODE, m_secretKey);
				if (m_myVEI.FrameHeader.RC4Reset == 0)
				{
					m_decode.DecodeRC4State = true;
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchPaddingException e)
			{
				e.printStackTrace();
			}
			catch (InvalidKeyException e)
			{
				e.printStackTrace();
			}
		}
		encryptedMessage = new byte[m_cipher.getOutputSize(remainBuff.length)];
		// update, not doFinal: doFinal resets the cipher, and each frame would restart the key stream
		encryptedMessage = m_cipher.update(remainBuff, 0, remainBuff.length);
		return encryptedMessage;
	}

	/**
	 * Sets the RC4 Key to the variable.
	 * 
	 * @param RC4Key
	 *            as String.
	 */
	public void setRC4Key(String RC4Key)
	{
		this.m_RC4Key = RC4Key;
	}

	/**
	 * Gets the RC4 Key.
	 * 
	 * @return RC4 Key as String.
	 */
	public String getRC4Key()
	{
		return m_RC4Key;
	}

	/**
	 * Sets the RC4 Flag.
	 * 
	 * @param flag
	 *            as boolean.
	 */
	public void setRC4Flag(boolean flag)
	{
		m_RC4Flag = flag;
	}

	/**
	 * Sets the server id.
	 * 
	 * @param serverID
	 *            as int.
	 */
	public void setServerID(int serverID)
	{
		this.m_serverID = serverID;
	}

	/**
	 * Gets the compression mode.
	 * 
	 * @return compression moder as byte.
	 */
	public byte getCompressionMode()
	{
		return compressionMode;
	}

	/**
	 * Gets the RC4 reset.
	 * 
	 * @return RC4 reset as byte.
	 */
	public byte getRC4Reset()
	{
		return rc4reset;
	}

	/**
	 * Gets the RC4 Enabled.
	 * 
	 * @return RC4 enabled as byte.
	 */
	public byte getRC4Enable()
	{
		return rc4enable;
	}

	/**
	 * Verifies the RC4 is enable or not.
	 * 
	 * @return true or false.
	 */
	public boolean isRC4Enable()
	{
		if (this.m_RC4Flag && this.m_serverID == ID_AST2100)
		{
			return true;
		}
		else
			return false;
	}
}
