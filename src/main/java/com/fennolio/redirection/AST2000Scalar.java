/*
 * Builds a 16-phase table of fixed-point coefficients for resampling pixels from one size to
 * another. CalculateFilterParam asks createweighting for 4-tap weights. For each sub-pixel phase,
 * createweighting samples one of four kernels at the tap offsets, scales the samples to sum to 32
 * and rounds them to integers. The table lives in the instance's WeightMat and is shared across
 * calls.
 */
package com.fennolio.redirection;

public class AST2000Scalar {

	/**
	 * Rows are the 16 phases and columns are the taps, and a 4-tap table leaves columns 4 to 7 at
	 * zero.
	 */
	int[][] WeightMat;
	int DownScalingMethod ;
	
	public AST2000Scalar()
	{
		WeightMat =  new int[16][8];// matrix (16, 8)
		DownScalingMethod = 0; // 0: sinc, 1: raised cosine, 2: cubic, 3: bicubic
	}
	
	/**
	 * This is cubic convolution with a=-0.5: cubic01(0)=1, cubic01(±1)=0, cubic01(0.5)=0.5625, and
	 * the value is zero beyond |x|=2.
	 */
	double cubic01(double x)
	{
		if (Math.abs(x) <= 1.0)
			return 1.5*Math.abs(x*x*x) - 2.5*x*x + 1.0;
		if ((Math.abs(x) > 1.0) && (Math.abs(x) <= 2.0))
			return -0.5*Math.abs(x*x*x) + 2.5*x*x - 4.0*Math.abs(x) + 2.0;
		
		return 0.0;
	}
	
	double PFunction(double x)
	{
		double a;
		if(x<=0.0)
			a=0.0;
		else
			a=x;
		
		return a;
	}
	
	/**
	 * This is a cubic B-spline written with truncated powers, where PFunction clips each cube at
	 * zero: Bicubic(0)=(8-4)/6=2/3 and Bicubic(1)=(27-32+6)/6=1/6.
	 */
	double Bicubic(double x)
	{
		double t1,t2,t3,t4;
		t1=Math.pow((x+2.0), 3.0);
		t2=Math.pow((x+1.0), 3.0);
		t3=Math.pow(x, 3.0);
		t4=Math.pow((x-1.0), 3.0);
        
		return (1.0/6.0)*(PFunction(t1)-4.0*PFunction(t2)+6.0*PFunction(t3)-4.0*PFunction(t4));
	}
	
	double sinc(double x)
	{
		double pi;
		pi=3.14159265358979;
		
		if (x==0.0)
			return 1.0;
		else
			return (Math.sin(pi*x)/(pi*x));
	}
	
	
	double rcos(double x)
	{
		double pi,r;
		pi=3.14159265358979;
		r=0.5;
		
		// Roll-off r is 0.5, so the middle branch catches x=±1, where 1-4r²x² is zero, and returns
		// 0.25·sin(π), which is about zero.
		if (x==0.0)
			return 1.0;
		else if ( (x==(-1.0/(2.0*r))) ||  (x==(1.0/(2.0*r)) ))
			return (r/2.0*Math.sin(pi/(2.0*r)));
		else
			return ((Math.sin(pi*x)/(pi*x))*(Math.cos(r*pi*x))/(1.0-4.0*r*r*x*x));
	}
	
	/**
	 * Rounds half away from zero using only the first decimal digit. a is the truncated integer
	 * times ten and b is the value times ten truncated, so b-a is that digit carrying the value's
	 * sign. For 2.6, a=20 and b=26 give 3, and for -2.6 the result is -3. Only NaN fails both sign
	 * tests and returns 1.
	 */
	int round1(double in)
	{
		int a,b;
		a=(int) in*10;
		b=(int) (in*10.0);
        
		if (in>=0.0)//for positive
			{
			  if ((b-a)<5)
			   return (a/10);
			  else if ( (b-a)>=5)
			   return ((a/10)+1);
			}
			else if (in<0.0)//for negative
			{
			  if ( (b-a)>-5)
			     return (a/10);
			  else if ( (b-a)<=-5)
			     return ((a/10)-1);
			}
			return 1;
			
	}
	
	int round2(double in)
	{
		int a,b;
		a=(int) in*10;
		b=(int) (in*10.0);
        
		if (in>=0.0)
		{
			if ((b-a)<5)
			   return ((a/10));
			else if ( (b-a)>=5)
			   return ((a/10)+1);
		}
		else if (in<0.0)
		{
			if ( (b-a)>-5)
			   return (a/10);
			else if ( (b-a)<=-5)
			   return ((a/10)-1);
		}
		return 1;
			
	}
	
	void createweighting(int oldDim, int newDim, int taps, int method, int[][] WeightMat,double g_enlargeFactor, double g_shrinkFactor)
	{
		double[] W =  new double[8];
		double ops,scale,fixnumber;
		int coe_bit_number;
		
		coe_bit_number=6;
		// This is 1<<5 = 32, the sum every row is made to reach.
		fixnumber = 1<<(coe_bit_number-1);
		scale = oldDim*1.0/newDim*1.0;// scaling ratio
		// CalculateFilterParam passes 1.0 for both factors, so upscaling always uses scale 1.
		// Shrinking 1024 to 800 gives 1.28, which narrows the offsets k/scale and spreads the
		// kernel over more input pixels, while method 3 ignores the ratio.
		if (scale < 1.0) scale=g_enlargeFactor;
		else if(scale >1.0) scale *= g_shrinkFactor;
		if(method == 3) 
			scale = 1.0;
			
		if(taps == 4)// 4-tap filter
			{
			for(int i=0; i<16; i++)
			{
				// Phase i sits i/16 of a pixel along and is divided by scale, like the tap
				// offsets.
				ops = (i*1.0)/(16.0*scale); //interpolation percentage
                
	            	if(method ==0) // SINC
	            	{
	                	W[0] =  sinc((1.0/scale) + ((i*1.0)/(16.0*scale)));
	                	W[1] =  sinc((0.0/scale) + ((i*1.0)/(16.0*scale)));
	                	W[2] =  sinc((-1.0/scale) + ((i*1.0)/(16.0*scale)));
	                	W[3] =  sinc((-2.0/scale) + ((i*1.0)/(16.0*scale)));
	                }	            
	                else if(method ==1) // RCOSINE
	                {
	                	W[0] =  rcos((1.0/scale) + ops);
	                	W[1] =  rcos((0.0/scale) + ops);
	                   	W[2] =  rcos(-(1.0/scale) + ops);
	                	W[3] =  rcos(-(2.0/scale) + ops);
	                }
	                else if(method ==2) // Cubic convolution
	                {
	                	W[0] =  cubic01((1.0/scale) + ops);
	                	W[1] =  cubic01((0.0/scale) + ops);
	                	W[2] =  cubic01(-(1.0/scale) + ops);
	                	W[3] =  cubic01(-(2.0/scale) + ops);
	            	}
	            	else if(method ==3) // Cubic B-spline
	            	{
	                	W[0] =  Bicubic((1.0/scale) + ops);
	                	W[1] =  Bicubic((0.0/scale) + ops);
	                	W[2] =  Bicubic((-1.0/scale) + ops);
	                	W[3] =  Bicubic((-2.0/scale) + ops);
	            	}
	            double WW;
	            // Dividing by the sum keeps each row at unit gain. For cubic at scale 1, phase 8
	            // samples 1.5, 0.5, -0.5 and -1.5, which give -0.0625, 0.5625, 0.5625 and -0.0625,
	            // so the row becomes -2, 18, 18, -2. Phase 0 gives 0, 32, 0, 0.
	            WW=(W[0]+W[1]+W[2]+W[3]);
	        	
	        	WeightMat[i][0] = round1((W[0]/WW)*fixnumber);
				WeightMat[i][1] = round1((W[1]/WW)*fixnumber);
				WeightMat[i][2] = round1((W[2]/WW)*fixnumber);
				// last tap takes the remainder so the weights sum to fixnumber
				WeightMat[i][3] = (int) (fixnumber-WeightMat[i][0]-WeightMat[i][1]-WeightMat[i][2]);
				// Clearing columns 4 to 7 stops a row from keeping weights left by an earlier
				// 8-tap fill.
				WeightMat[i][4]=0;
				WeightMat[i][5]=0;
				WeightMat[i][6]=0;
				WeightMat[i][7]=0;
			}
			}
			
		else if(taps == 8)// 8-tap filter          
        {
            	// The 8-tap offsets run from 3 down to -4, and only methods 0 to 2 have an 8-tap
            	// kernel; any other method prints a message.
            	for(int i=0; i<16; i++)
            	{
                	ops = (i)/(16.0*scale); //interpolation percentage 
                	
                	if(method ==0) // SINC
                	{
	                	W[0] =  sinc((3.0/scale) + ops);
	                	W[1] =  sinc((2.0/scale) + ops);
	                   	W[2] =  sinc((1.0/scale) + ops);
	                   	W[3] =  sinc((0.0/scale) + ops);
	               		W[4] =  sinc((-1.0/scale) + ops);
	               		W[5] =  sinc((-2.0/scale) + ops);
	                	W[6] =  sinc((-3.0/scale) + ops);
	                	W[7] =  sinc((-4.0/scale) + ops);
                	}
		                
                	else if(method ==1) // RCOSINE
            		{
	                	W[0] =  rcos((3.0/scale) + ops);
	                	W[1] =  rcos((2.0/scale) + ops);
	                	W[2] =  rcos((1.0/scale) + ops);
	                	W[3] =  rcos((0.0/scale) + ops);
	                	W[4] =  rcos((-1.0/scale) + ops);
	                	W[5] =  rcos((-2.0/scale) + ops);
	                	W[6] =  rcos((-3.0/scale) + ops);
	                	W[7] =  rcos((-4.0/scale) + ops);
            		}
                	else if(method ==2) // Cubic convolution
                	{
	                   	W[0] =  cubic01((3.0/scale) + ops);
	                   	W[1] =  cubic01((2.0/scale) + ops);
	                   	W[2] =  cubic01((1.0/scale) + ops);
	                   	W[3] =  cubic01((0.0/scale) + ops);
	                   	W[4] =  cubic01((-1.0/scale) + ops);
	                   	W[5] =  cubic01((-2.0/scale) + ops);
	                   	W[6] =  cubic01((-3.0/scale) + ops);
	                   	W[7] =  cubic01((-4.0/scale) + ops);
                	} else
                		System.out.println("WRONG INTERPOLATION METHOG...\n");
                	double WW,W0,W1,W2, W3, W4,W5,W6;
                	WW=(W[0]+W[1]+W[2]+W[3]+W[4]+W[5]+W[6]+W[7]);
                	W0 = (W[0]/WW)*fixnumber;
                	W1 = (W[1]/WW)*fixnumber;
                   	W2 = (W[2]/WW)*fixnumber;
                   	W3 = (W[3]/WW)*fixnumber;
                   	W4 = (W[4]/WW)*fixnumber;
                   	W5 = (W[5]/WW)*fixnumber;
                   	W6 = (W[6]/WW)*fixnumber;
                   	WeightMat[i][0] = round1(W0);
						WeightMat[i][1] = round1(W1);
						WeightMat[i][2] = round1(W2);
						WeightMat[i][3] = round1(W3);
						WeightMat[i][4] = round1(W4);
						WeightMat[i][5] = round1(W5);
						WeightMat[i][6] = round1(W6);
						WeightMat[i][7] = (int) (fixnumber-WeightMat[i][0]-WeightMat[i][1]-WeightMat[i][2]-WeightMat[i][3]-WeightMat[i][4]-WeightMat[i][5]-WeightMat[i][6]);
				}
			}
	}
	
	public int[][] CalculateFilterParam(int SrcX, int DstX, int DownScalingMethod)
	{
		// Always requests 4 taps and fills the field WeightMat, then returns that same array, so a
		// later call overwrites rows a caller still holds. The DownScalingMethod argument is used
		// as given, and the field of the same name is left unchanged.
		createweighting(SrcX,DstX,4,DownScalingMethod, WeightMat,1.0,1.0);	//up and down scale filter				
				
		return WeightMat;		
		
	}
}
