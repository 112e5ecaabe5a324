package com.fennolio.redirection;

public class AST2000VideoEngineInfo
{
	public short					iEngVersion;

	public XMS_BUFFER			VideoCompressBuffer;
	public XMS_BUFFER			VideoOutputBuffer;
	public VIDEO_MODE_INFO		SourceModeInfo;
	public VIDEO_MODE_INFO		DestinationModeInfo;
	public FRAME_HEADER			FrameHeader;
	public INF_DATA				INFData;
	public COMPRESS_DATA		CompressData;
	
	
	public AST2000VideoEngineInfo() {
		VideoCompressBuffer=new XMS_BUFFER();
		VideoOutputBuffer=new XMS_BUFFER();
		SourceModeInfo=new VIDEO_MODE_INFO();
		DestinationModeInfo=new VIDEO_MODE_INFO();
		FrameHeader=new FRAME_HEADER();
		INFData=new INF_DATA();
		CompressData=new COMPRESS_DATA();
	}
	
	
	class XMS_BUFFER
	{
		public int                  handle;
		public int           virtual_address;
		public int          physical_address;
		public int                      size;
	}

	class VIDEO_MODE_INFO
	{
		public short X;                   //-- Width In Pixels
		public short Y;                   //-- Height In Pixels
		public short ColorDepth;          //-- 16,24,32 Etc..
		public short RefreshRate;         //-- Refresh Rate
		public byte ModeIndex;            //-- BIOS Mode Index
	};

	class FRAME_HEADER
	{
		public int StartCode;        // Start Code
		public int FrameNumber;      // Frame Number
		public short HSize;          // Horizontal resolution of the coded frame
		public short VSize;          // Vertical resolution of the coded frame
		public int[] Reserved = {0,0};         // Reserved
		public byte CompressionMode;
		public byte JPEGScaleFactor; // JPEG Scale Factor
		public byte JPEGTableSelector; // JPEG Table Selector
		public byte JPEGYUVTableMapping; // JPEG Table Selectors for YUV
		public byte SharpModeSelection;  // Sharp Mode Selection
		public byte AdvanceTableSelector; // AC Table Selection for JPEG
		public byte AdvanceScaleFactor; // Advance Scale Factor
		public int NumberOfMB;        // Number of Macroblocks for the coded frame
		public byte RC4Enable;       // RC4 Enable
		public byte RC4Reset;        // RC4 Reset
	};

	class INF_DATA
	{
		public byte  DownScalingMethod;        // Down Scaling Method
		public byte  DifferentialSetting;      // Differential Setting
		public short AnalogDifferentialThreshold;  // Analog Differential Threshold
		public short DigitalDifferentialThreshold; // Digital Differential Threshold
		public byte ExternalSignalEnable;      // Enable External Signal mode
		public byte AutoMode;          // Enable Auto Mode for Video engine
	};

	class COMPRESS_DATA
	{
		public int  SourceFrameSize;
		public int  CompressSize;
		public int  HDebug;                // Horizontal block number - Debug Purpose
		public int  VDebug;                // Vertical block number   - Debug Purpose
	};

}
