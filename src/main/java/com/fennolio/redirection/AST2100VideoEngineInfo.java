package com.fennolio.redirection;

/**
 * This class is meant for getting the information about the Video Engine.
 *
 */
public class AST2100VideoEngineInfo
{
	/**Engine version*/
	public short iEngVersion;
	/**Compressed video buffer*/
	public XMS_BUFFER VideoCompressBuffer = new XMS_BUFFER();
	/**Video output buffer*/
	public XMS_BUFFER VideoOutputBuffer = new XMS_BUFFER();
	/**Source information*/
	public VIDEO_MODE_INFO SourceModeInfo = new VIDEO_MODE_INFO();
	/**Destination information*/
	public VIDEO_MODE_INFO DestinationModeInfo = new VIDEO_MODE_INFO();
	/**Frame header*/
	public FRAME_HEADER FrameHeader = new FRAME_HEADER();
	/**INF data*/
	public INF_DATA INFData = new INF_DATA();
	/**Compress data*/
	public COMPRESS_DATA CompressData = new COMPRESS_DATA();
	
	class XMS_BUFFER
	{
		/**Handle of element*/
		public int handle;
		/**Size of element*/
		public int size;
		/**Physical address of element*/
		public int physical_address;
		/**Virtual address of element*/
		public int virtual_address;
	}
	
	class VIDEO_MODE_INFO
	{
		/**X size of element*/
		public short X;
		/**Y size of element*/
		public short Y;
		/**Depth of color of element*/
		public short ColorDepth;
		/**Refresh rate*/
		public short RefreshRate;
		/**Index mode of element*/
		public byte ModeIndex;
	}
	
	class FRAME_HEADER
	{
		/**Start code*/
		public int StartCode;
		/**Frame number*/
		public int FrameNumber;
		/**Horizontal size*/
		public short HSize;
		/**Vertical size*/
		public short VSize;
		/**Default 0*/
		public int[] Reserved = {0, 0};
		/**Compression mode*/
		public byte CompressionMode;
		/**Scale factor for JPEG table*/
		public byte JPEGScaleFactor;
		/**Table selector*/
		public byte JPEGTableSelector;
		/**Mapping of YUV and table index*/
		public byte JPEGYUVTableMapping;
		/**Sharp mode*/
		public byte SharpModeSelection;
		/**Advanced table for DCT*/
		public byte AdvanceTableSelector;
		/**Advance table scaling factor*/
		public byte AdvanceScaleFactor;
		/**Number of MB in frame*/
		public int NumberOfMB;
		/**Enable RC4 encryption*/
		public byte RC4Enable;
		/**RC4 encryption table reset*/
		public byte RC4Reset;
		/**Color subsampling mode*/
		public byte Mode420;

	}
	
	class INF_DATA
	{
		/**Down scaling Method*/
		public byte DownScalingMethod;
		/**Different frame function enable or disable*/
		public byte DifferentialSetting;
		/**Analog differential threshold*/
		public short AnalogDifferentialThreshold;
		/**Digital differential threshold*/
		public short DigitalDifferentialThreshold;
		/**External signal enable*/
		public byte ExternalSignalEnable;
		/**Auto mode*/
		public byte AutoMode;
		/**VQ mode*/
		public byte VQMode;
	}

	class COMPRESS_DATA
	{
		/**Source frame size*/
		public int SourceFrameSize;
		/**Compress frame size*/
		public int CompressSize;
		/**Horizontal debug purpose*/
		public int HDebug;
		/**Vertical debug purpose*/
		public int VDebug;
	}
}
