/*
 * Rotates a 4:2:0 frame in which a full-size luma plane (width*height bytes) is followed by
 * height/2 rows of interleaved two-byte chroma pairs, and returns a new buffer of width*height*3/2
 * bytes. Each method copies the luma plane in rotated order, then the chroma rows, moving each
 * pair as a unit so its byte order is kept. Width and height should be even for the pairs to line
 * up.
 */
package com.garretra.kshare.utils;

public class YUVUtils {
    public static byte[] yuv_rotate_90(byte[] src, int src_width, int src_height)
    {   
        int des_width=src_width;   
        int des_height=src_height;   
        int total=des_width*des_height*3/2;   
        int c_src=src_width*src_height;   
          
        byte[] dst=new byte[total];   
        
		int k=0;
		// Each source column, read bottom to top, becomes one output row, which turns the image
		// clockwise; for a 4x2 frame the first output bytes are src[4] and then src[0].
		for(int i=0;i<src_width;i++){   
            for(int j=src_height-1;j>=0;j--){   
                dst[k++]=src[j*src_width+i];   
            } 
		}   
		
        for(int i=0;i<src_width;i+=2){   
            for(int j=des_height/2-1;j>=0;j--){   
                dst[k++]=src[c_src+j*src_width+i];     
                dst[k++]=src[c_src+j*src_width+i+1];     
            }   
        }   
        return dst;   
    }   
	
	/**
	 * YUV420 旋转180度
	 * @param src
	 * @param src_width
	 * @param src_height
	 * @return
	 */
    public static byte[] yuv_rotate_180(byte[] src,int src_width,int src_height)
    {   
        int des_width=src_width;   
        int des_height=src_height;   
        int total=des_width*des_height*3/2;   
          
        byte[] des=new byte[total];   
        int k=0;
        // Reads rows from bottom to top and each row from its right end, which turns the frame
        // half way around.
        for(int i=src_height-1;i>=0;i--){ 
			for(int j=src_width;j>0;j--){
                des[k++]=src[i*src_width+j];   
            }   
        }   
        for(int i=src_height/2-1;i>=0;i--){   
			for(int j=src_width-1;j>0;j-=2){
            	des[k++]=src[src_width*src_height+i*src_width+j-1];   
            	des[k++]=src[src_width*src_height+i*src_width+j];   
        	}   
        }   
          
        return des;   
    }  
    
    /**
	 * YUV420 旋转270度
	 * @param src
	 * @param src_width
	 * @param src_height
	 * @return
	 */
    public static byte[] yuv_rotate_270(byte[] src,int src_width,int src_height){   
        int des_width=src_width;   
        int des_height=src_height;   
        int total=des_width*des_height*3/2;   
        int c_src=src_width*src_height;   
        byte[] des=new byte[total];   
          
        int k=0;   
        // Columns taken from the right, each read top to bottom, give the counterclockwise turn,
        // the reverse of yuv_rotate_90.
        for(int i=src_width-1;i>=0;i--){ 
			for(int j=0;j<src_height;j++){
                des[k++]=src[j*src_width+i];   
            }   
        }   
        for(int i=src_width-1;i>=0;i-=2){   
            for(int j=0;j< des_height/2;j++){   
                des[k++]=src[c_src+j*src_width+i-1];   
                des[k++]=src[c_src+j*src_width+i];   
            }   
        }   
        return des;   
    }  
}
