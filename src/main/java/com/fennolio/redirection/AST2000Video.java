/*
 * Decodes incoming video frames into a shared RGB byte buffer owned by the decoder and draws a
 * 64x64 software cursor over it. onNewFrame parses the header, resizes the buffer through
 * onResolutionChange when source or destination size changes, unpacks the payload into
 * little-endian ints for the decoder, and redraws the last cursor if one was drawn. onMouseCursor
 * stores new pattern data and calls DrawCursor. DrawCursor restores the pixels saved under the
 * previous cursor rectangle, saves those under the new one, then blends the pattern in. It skips
 * the restore on the first draw and right after a resize.
 */
package com.fennolio.redirection;

import com.fennolio.redirection.protocol.AST2000CursorData;
import com.fennolio.redirection.protocol.AST2000CursorHdr;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class AST2000Video {
	private AST2000FrameHdr m_frameHdr;
	public AST2000Decoder m_decode;
	private AST2000VideoEngineInfo m_myVEI;
	private VideoCallbacks videoCallbacks;
	
	/**
	 * Start at -1 so a first frame reporting real non-negative sizes counts as a size change and
	 * allocates the buffer.
	 */
	private int prevsrcwidth=-1,prevsrcheight=-1,prevdestwidth=-1,prevdestheight=-1;
	/**
	 * SetOrigCursor and resize handling reuse these to redraw from the packet's own coordinates
	 * instead of already scaled ones.
	 */
	private short origxpos, origypos; // unscaled cursor position from the last packet
	private byte[] CursorColorData     = new byte [3];
	private int       CursorData;
	private int       Alpha;
	private byte      ANDBit;
	private byte      XORBit;
	byte[] m_pImageBuffer;
	private boolean m_firstTime;
	private Rectangle m_currCursorRect, m_prevCursorRect;
	public byte[] m_prevCursorFrame;
	/**
	 * Static, so shared by every instance; once a cursor packet has been drawn, later frames
	 * redraw the cursor on top of new content.
	 */
	public static boolean prevremotecurpkt=false;
	public boolean m_bIsValidMouseReader = false;
	public boolean hdcursor = false;
	public boolean sendScaling = true;
	public int activeClients = 0;
	public boolean firstTime = false;
	public boolean destChange = false;
	private AST2000CursorData astcurdata;
	/**
	 * 8*1024 bytes hold 4096 shorts, one per pixel of the 64x64 cursor pattern.
	 */
	private static int PATSIZE = 8*1024;
	private short[] m_pattern = new short [(PATSIZE/2)];
	private int sizeChanged;
	private boolean isResolutionChange = false;

	public AST2000Video() {
		m_firstTime = true;
		m_frameHdr  = new AST2000FrameHdr();
		m_decode = new AST2000Decoder(this);
	}

	/**
	 * Returns -1 after showing a dialog if the signature is invalid, 2 if the size changed while
	 * source and destination widths differ and the destination size is new, 1 for any other size
	 * change, and 0 otherwise.
	 */
	public int onNewFrame(ByteBuffer frameByteBuf) throws DecodingException {
		boolean resized = false;
		destChange = false;
		sizeChanged = 0;
		m_frameHdr.set(frameByteBuf);
		// The header has been consumed by set; the remaining bytes are the compressed payload,
		// copied out before the signature check.
		byte[] remainBuff = new byte[frameByteBuf.remaining()];
		frameByteBuf.get(remainBuff);
		if(!m_frameHdr.IsValidSignature()){
			JOptionPane.showMessageDialog(null, "InValid Signature");
			return -1;
		}
		m_myVEI = m_frameHdr.assignASPVariables();
		
		// Any of the four dimensions differing from the previous frame triggers reallocation, so
		// changing only the destination also resizes the buffer to the source size.
		if(prevsrcwidth!=m_myVEI.SourceModeInfo.X || prevsrcheight!=m_myVEI.SourceModeInfo.Y || prevdestwidth!=m_myVEI.DestinationModeInfo.X || prevdestheight!=m_myVEI.DestinationModeInfo.Y){
			
			// Reallocate the frame buffer whenever the source or destination resolution changes.
			{
				if(m_myVEI.SourceModeInfo.X != m_myVEI.DestinationModeInfo.X){
					if(prevdestwidth==m_myVEI.DestinationModeInfo.X && prevdestheight==m_myVEI.DestinationModeInfo.Y){
						onResolutionChange(m_myVEI.SourceModeInfo.X, m_myVEI.SourceModeInfo.Y);
					}else{
						destChange = true;
						onResolutionChange(m_myVEI.SourceModeInfo.X, m_myVEI.SourceModeInfo.Y);
					}
				}else if(m_myVEI.SourceModeInfo.X==m_myVEI.DestinationModeInfo.X){
					onResolutionChange(m_myVEI.SourceModeInfo.X, m_myVEI.SourceModeInfo.Y);
				}
			}
			prevdestwidth = m_myVEI.DestinationModeInfo.X;
			prevdestheight = m_myVEI.DestinationModeInfo.Y;
			prevsrcwidth=m_myVEI.SourceModeInfo.X;
			prevsrcheight=m_myVEI.SourceModeInfo.Y;
			resized = true;
			sizeChanged = 1;
		}

		// The decoder tables are initialised on every frame, before decode.
		m_decode.init_jpg_table();
		int[] uiRecvdBuffer = MakeIntArray(remainBuff);
		try{
			m_decode.decode(m_myVEI, uiRecvdBuffer);
		}catch(DecodingException e){
			throw new DecodingException(" AST2000 Decoding failed");
		}
		// Redraws the cursor over the decoded frame only while the mouse reader is valid and a
		// cursor packet has been drawn before.
		if(m_bIsValidMouseReader && prevremotecurpkt)
		{
			if(astcurdata != null)
			{
				if(resized) { // DrawCursor scales the unscaled position again for the new resolution
					astcurdata.getM_cursorHdrprev().xpos = origxpos;
					astcurdata.getM_cursorHdrprev().ypos = origypos;
				}
				DrawCursor(astcurdata, resized);
			}
		}
		if(sizeChanged == 1 && !destChange)
			return 1;
		else if(sizeChanged == 1 && destChange )
			return 2;
		else
			return 0;
	}

	/**
	 * Pads the byte array with zeros to a multiple of four and packs each group of four bytes
	 * little-endian, e.g. {01,02,03,04,05} becomes 8 bytes and yields 0x04030201 and 0x00000005;
	 * an empty array yields an empty int array.
	 */
	public int[] MakeIntArray(byte[] barr)
	{
		int pos =0;
		byte[] btemp;
		if(barr.length % 4 == 3)
		{
			btemp = new byte[barr.length+1];
			System.arraycopy(barr, 0, btemp, 0, barr.length);
			btemp[(btemp.length)-1] = 0;
		}
		else if(barr.length % 4 == 2)
		{
			btemp = new byte[barr.length+2];
			System.arraycopy(barr, 0, btemp, 0, barr.length);
			btemp[(btemp.length)-2] = 0;
			btemp[(btemp.length)-1] = 0;
		}
		else if(barr.length % 4 == 1)
		{
			btemp = new byte[barr.length+3];
			System.arraycopy(barr, 0, btemp, 0, barr.length);
			btemp[(btemp.length)-3] = 0;
			btemp[(btemp.length)-2] = 0;
			btemp[(btemp.length)-1] = 0;
		}
		else{
			btemp = new byte[barr.length];
			System.arraycopy(barr, 0, btemp, 0, barr.length);
		}
		int[] iarr = new int[btemp.length/4];
		for(int i=0;i<((btemp.length)/4);i++)
		{

			// The |= assignments rely on the new int array starting at zero; byte pos is the least
			// significant.
			iarr[i] |= (btemp[pos+3]&0xFF) << 24;
			iarr[i] |= (btemp[pos+2]&0xFF) << 16;
			iarr[i] |= (btemp[pos+1]&0xFF) << 8;
			iarr[i] |= (btemp[pos+0]&0xFF) << 0;
			pos+=4;
		}

		return iarr;

	}

	/**
	 * Must be called after m_myVEI is set, because it publishes that frame's source size to the
	 * mouse processor's static limits. It repoints m_pImageBuffer only when a cursor is active;
	 * otherwise onMouseCursor does so. The flag makes the next DrawCursor skip restoring pixels
	 * saved from the old buffer.
	 */
	public int onResolutionChange(int width, int height){
		m_decode.setBuf(width, height);
		if(m_bIsValidMouseReader) {
			m_pImageBuffer = m_decode.m_alovicaBuf;
		}
		USBAbsMouseProcessor.AST2000_DIRABS_MAX_BITMAP_WIDTH = m_myVEI.SourceModeInfo.X;
		USBAbsMouseProcessor.AST2000_DIRABS_MAX_BITMAP_HEIGHT = m_myVEI.SourceModeInfo.Y;
		isResolutionChange = true;
		System.gc();
		return 1;
	}

	
	/**
	 * The cursor rectangles and the 64*64*3 save area are allocated while m_firstTime is set,
	 * which only DrawCursor clears.
	 */
	public void onMouseCursor(AST2000CursorData astcurdata) {
		m_bIsValidMouseReader = true;
		if(m_firstTime){
			m_prevCursorRect=new Rectangle(0,0,0,0);
			m_currCursorRect=new Rectangle(0,0,64,64);
			m_prevCursorFrame = new byte[64*64*3];
		}
		
		if(astcurdata.isChangePattern()){
			m_pattern = astcurdata.getPattern();
		}
		
		m_pImageBuffer = m_decode.m_alovicaBuf;
		// Draws with position scaling when x is left of the source width or y is above the source
		// height.
		if((astcurdata.getM_cursorHdrprev().xpos < prevsrcwidth) || astcurdata.getM_cursorHdrprev().ypos < prevsrcheight){
			DrawCursor(astcurdata,true);
			prevremotecurpkt = true;
		}
		
	}

	/**
	 * With scalePosition the packet position is remembered unscaled, then multiplied by
	 * destination/source, e.g. x 512 with 1024 source and 800 destination becomes 400. On the
	 * first draw the ratio is forced to 1. The header is changed in place, so calling again with
	 * true scales it a second time.
	 */
	public void DrawCursor(AST2000CursorData astcur, boolean scalePosition) {

		this.astcurdata = astcur;
		int offset = 0;
		int srcWidth = prevsrcwidth;
		int srcHeight = prevsrcheight;

		int destWidth = prevdestwidth;
		int destHeight = prevdestheight;
		double scalingRatioWidth = 1;
		double scalingRatioHeight = 1;
		
		scalingRatioWidth = (double)destWidth/srcWidth;
		scalingRatioHeight = (double)destHeight/srcHeight;
		if(m_firstTime) {
			scalingRatioWidth=1;
			scalingRatioHeight=1;
		}

		AST2000CursorHdr prevcurloc = astcurdata.getM_cursorHdrprev();
		{
			if(scalePosition)
			{
				origxpos = prevcurloc.xpos;
				origypos = prevcurloc.ypos;
				prevcurloc.xpos = (short)(prevcurloc.xpos*scalingRatioWidth);
				prevcurloc.ypos = (short)(prevcurloc.ypos*scalingRatioHeight);
			}
		}
		if(prevcurloc.ypos>1200)
			prevcurloc.ypos = 0;
		// Returns before touching any buffer if the position, pattern offsets, pattern size or
		// buffer sizes don't fit the frame.
		if(!isCursorInFrame(prevcurloc, srcWidth, srcHeight))
			return;
		// The saved pixels belong to the old rectangle and buffer on the first draw or after a
		// resize, so the restore is skipped then.
		if(!m_firstTime && !isResolutionChange){
			RestoreScreenContent(m_prevCursorRect);
			m_decode.updateChangeBox(m_prevCursorRect);
		}else {
			m_firstTime=false;
			isResolutionChange = false;
		}
		m_currCursorRect.setLocation(prevcurloc.xpos,prevcurloc.ypos);
		// Clips the rectangle at the right and bottom edges, e.g. width 1024 and x 1000 give a
		// 24-pixel wide rectangle.
		int cursorWidth  = srcWidth -prevcurloc.xpos<64?srcWidth -prevcurloc.xpos:64;
		int cursorHeight = srcHeight-prevcurloc.ypos<64?srcHeight-prevcurloc.ypos:64;

		m_currCursorRect.setSize(cursorWidth,cursorHeight);
		SaveScreenContent(m_currCursorRect);
		m_prevCursorRect.setBounds(m_currCursorRect);
		// xoffset and yoffset skip that many pattern columns and rows, so 64-offset of them are
		// drawn starting at the position.
		for(int row=0;row<64-prevcurloc.yoffset;row++) {
			if(row+prevcurloc.ypos < srcHeight) {
				for(int col=0;col<64-prevcurloc.xoffset;col++) {
					if(col+prevcurloc.xpos < srcWidth)
				{
						// Three bytes per pixel, rows srcWidth pixels apart.
						offset          = (((row+prevcurloc.ypos)*(srcWidth))+(col+prevcurloc.xpos))*3;
						CursorData      = m_pattern[(row+prevcurloc.yoffset)*64+(col+prevcurloc.xoffset)];
						// The low three 4-bit fields are each moved into the high nibble of a
						// byte, e.g. 0x0ABC gives 0xA0, 0xB0, 0xC0; field 0 goes to byte offset+2,
						// so the buffer stores them in reverse order.
						CursorColorData[0] = (byte)((CursorData&0x0F00)>>4);
						CursorColorData[1] = (byte)((CursorData&0x00F0)   );
						CursorColorData[2] = (byte)((CursorData&0x000F)<<4);
						if(prevcurloc.cursorType==1) {    // color
							// The top nibble is alpha from 0 (keep pixel) to 15 (pattern colour):
							// alpha 5, pixel 144 and colour 240 give 10*144/15 + 5*240/15 = 96 +
							// 80 = 176.
							Alpha     =(CursorData&0xF000)>>12;
							m_pImageBuffer[offset+2] = (byte)(((15-Alpha)*(m_pImageBuffer[offset+2]&0xFF)/15)+(Alpha*(CursorColorData[0]&0xFF)/15));
							m_pImageBuffer[offset+1] = (byte)(((15-Alpha)*(m_pImageBuffer[offset+1]&0xFF)/15)+(Alpha*(CursorColorData[1]&0xFF)/15));
							m_pImageBuffer[offset  ] = (byte)(((15-Alpha)*(m_pImageBuffer[offset  ]&0xFF)/15)+(Alpha*(CursorColorData[2]&0xFF)/15));
						} else { // monochrome
							// Bit 15 clear paints the colour opaquely; bits 15 and 14 both set
							// invert the pixel.
							ANDBit=(byte)((CursorData&0x8000)>>15);
							XORBit=(byte)((CursorData&0x4000)>>14);
							if(ANDBit==0) {
								m_pImageBuffer[offset+2] = CursorColorData[0];
								m_pImageBuffer[offset+1] = CursorColorData[1];
								m_pImageBuffer[offset+0] = CursorColorData[2];
							}
							else{
								if(XORBit!=0) {
									m_pImageBuffer[offset+2] = (byte)~m_pImageBuffer[offset+2];
									m_pImageBuffer[offset+1] = (byte)~m_pImageBuffer[offset+1];
									m_pImageBuffer[offset+0] = (byte)~m_pImageBuffer[offset+0];
								}
								// else transparent
							}
						}
					}
				}
			}
		}
		// Marks the new cursor area as changed, after the old area was marked when it was
		// restored.
		m_decode.updateChangeBox(m_currCursorRect);
	}

	/**
	 * Redraws the cursor at the unscaled position kept from the last scaling. It restores the
	 * previous rectangle unconditionally, so onMouseCursor must have created the rectangles and
	 * save area first.
	 */
	public void SetOrigCursor(AST2000CursorData astcur) {
		this.astcurdata = astcur;
		int offset = 0;
		int srcWidth = prevsrcwidth;
		int srcHeight = prevsrcheight;
		AST2000CursorHdr prevcurloc = astcurdata.getM_cursorHdrprev();
		prevcurloc.xpos = origxpos;
		prevcurloc.ypos = origypos;

		if(prevcurloc.ypos>1200)
			prevcurloc.ypos = 0;
		
		RestoreScreenContent(m_prevCursorRect);
		m_decode.updateChangeBox(m_prevCursorRect);
		if(!isCursorInFrame(prevcurloc, srcWidth, srcHeight))
			return;
		m_currCursorRect.setLocation(prevcurloc.xpos,prevcurloc.ypos);
		int cursorWidth  = srcWidth -prevcurloc.xpos<64?srcWidth -prevcurloc.xpos:64;
		int cursorHeight = srcHeight-prevcurloc.ypos<64?srcHeight-prevcurloc.ypos:64;

		m_currCursorRect.setSize(cursorWidth,cursorHeight);
		SaveScreenContent(m_currCursorRect);
		m_prevCursorRect.setBounds(m_currCursorRect);
		for(int row=0;row<64-prevcurloc.yoffset;row++) {
			if(row+prevcurloc.ypos < srcHeight) {
				for(int col=0;col<64-prevcurloc.xoffset;col++) {
					if(col+prevcurloc.xpos < srcWidth)
				{
						offset          = (((row+prevcurloc.ypos)*(srcWidth))+(col+prevcurloc.xpos))*3;
						CursorData      = m_pattern[(row+prevcurloc.yoffset)*64+(col+prevcurloc.xoffset)];
						CursorColorData[0] = (byte)((CursorData&0x0F00)>>4);
						CursorColorData[1] = (byte)((CursorData&0x00F0)   );
						CursorColorData[2] = (byte)((CursorData&0x000F)<<4);
						if(prevcurloc.cursorType==1) {    // color
							Alpha     =(CursorData&0xF000)>>12;
							m_pImageBuffer[offset+2] = (byte)(((15-Alpha)*(m_pImageBuffer[offset+2]&0xFF)/15)+(Alpha*(CursorColorData[0]&0xFF)/15));
							m_pImageBuffer[offset+1] = (byte)(((15-Alpha)*(m_pImageBuffer[offset+1]&0xFF)/15)+(Alpha*(CursorColorData[1]&0xFF)/15));
							m_pImageBuffer[offset  ] = (byte)(((15-Alpha)*(m_pImageBuffer[offset  ]&0xFF)/15)+(Alpha*(CursorColorData[2]&0xFF)/15));
						} else { // monochrome
							ANDBit=(byte)((CursorData&0x8000)>>15);
							XORBit=(byte)((CursorData&0x4000)>>14);
							if(ANDBit==0) {
								m_pImageBuffer[offset+2] = CursorColorData[0];
								m_pImageBuffer[offset+1] = CursorColorData[1];
								m_pImageBuffer[offset+0] = CursorColorData[2];
							}
							else{
								if(XORBit!=0) {
									m_pImageBuffer[offset+2] = (byte)~m_pImageBuffer[offset+2];
									m_pImageBuffer[offset+1] = (byte)~m_pImageBuffer[offset+1];
									m_pImageBuffer[offset+0] = (byte)~m_pImageBuffer[offset+0];
								}
								// else transparent
							}
						}
					}
				}
			}
		}
		m_decode.updateChangeBox(m_currCursorRect);
	
	}
	
	/**
	 * Frame size is computed as a long so a large width times height cannot overflow before it is
	 * compared with the buffer lengths.
	 */
	private boolean isCursorInFrame(AST2000CursorHdr loc, int srcWidth, int srcHeight) {
		if(loc.xpos < 0 || loc.ypos < 0 || loc.xpos >= srcWidth || loc.ypos >= srcHeight)
			return false;
		if(loc.xoffset < 0 || loc.xoffset >= 64 || loc.yoffset < 0 || loc.yoffset >= 64)
			return false;
		if(m_pattern == null || m_pattern.length < 64*64)
			return false;
		long frameSize = (long)srcWidth * srcHeight * 3;
		byte[] frame = m_decode.m_alovicaBuf;
		return frame != null && m_pImageBuffer != null
				&& frameSize <= frame.length && frameSize <= m_pImageBuffer.length;
	}

	/**
	 * Clearing the flag also stops onNewFrame from redrawing the cursor.
	 */
	public void HideCursor() {

		if(m_bIsValidMouseReader)
		{
			RestoreScreenContent(m_prevCursorRect);
			m_decode.updateChangeBox(m_prevCursorRect);
			m_bIsValidMouseReader = false;
		}
	}
	
	/**
	 * Updates the saved copy so a later restore writes this pixel instead of the stale one. Rows
	 * are packed at the rectangle's width, e.g. rectangle (100,50) 64 wide and point (102,51) give
	 * (1*64+2)*3 = 198.
	 */
	public void SetPointInSavedScreen(int x, int y, byte r, byte g, byte b)
	{
		if(m_prevCursorRect.contains(x,y))
		{
			int offset =  (((y-m_prevCursorRect.y)*(m_prevCursorRect.width))+(x-m_prevCursorRect.x))*3;
			m_prevCursorFrame[offset]     = r;
			m_prevCursorFrame[offset+1]   = g;
			m_prevCursorFrame[offset+2]   = b;
		}
	}

	/**
	 * Copies the rectangle out of the frame (row stride prevsrcwidth) into m_prevCursorFrame
	 * packed row by row. The 64*64*3 capacity limits the rectangle to 64x64.
	 */
	public void SaveScreenContent(Rectangle r)
	{
		int offset=0;
		int index =0;
		for(int i=0;i<r.height;i++)
		{
			for(int j=0;j<r.width;j++)
			{
				offset = (((i+r.y)*(prevsrcwidth))+(j+r.x))*3;
				m_prevCursorFrame[index++] = m_decode.m_alovicaBuf[offset];
				m_prevCursorFrame[index++] = m_decode.m_alovicaBuf[offset+1];
				m_prevCursorFrame[index++] = m_decode.m_alovicaBuf[offset+2];
			}
		}
		m_prevCursorRect.setBounds(r);
	}
	
	/**
	 * Exact inverse of SaveScreenContent; the rectangle must be the one last saved, or pixels land
	 * in the wrong place.
	 */
	public void RestoreScreenContent(Rectangle r)
	{
		int offset=0;
		int index =0;
		for(int i=0;i<r.height;i++)
		{
			for(int j=0;j<r.width;j++)
			{
				offset = (((i+r.y)*(prevsrcwidth))+(j+r.x))*3;
				m_decode.m_alovicaBuf[offset]   = m_prevCursorFrame[index++];
				m_decode.m_alovicaBuf[offset+1] = m_prevCursorFrame[index++];
				m_decode.m_alovicaBuf[offset+2] = m_prevCursorFrame[index++];
			}
		}
	}

	/**
	 * Blanks the whole frame buffer; the cursor's saved pixels are left as they are.
	 */
	public void onBlankScreen(){
		Arrays.fill(m_decode.m_alovicaBuf, (byte)0);
	}

	public void stopRedirection(){
		Arrays.fill(m_decode.m_alovicaBuf, (byte)0);
	}


	public void setVideoCallbacks(VideoCallbacks vcb){
		this.videoCallbacks = vcb;
	}

	public int getPrevsrcheight() {
		return prevsrcheight;
	}

	public int getPrevsrcwidth() {
		return prevsrcwidth;
	}

	public VideoCallbacks getVideoCallbacks() {
		return videoCallbacks;
	}

	public int getPrevdestheight() {
		return prevdestheight;
	}

	public void setPrevdestheight(int prevdestheight) {
		this.prevdestheight = prevdestheight;
	}

	public int getPrevdestwidth() {
		return prevdestwidth;
	}

	public void setPrevdestwidth(int prevdestwidth) {
		this.prevdestwidth = prevdestwidth;
	}

}
