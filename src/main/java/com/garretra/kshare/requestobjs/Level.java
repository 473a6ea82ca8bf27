/*
 * Resolves a badge image address for a level or group id. getLevelImage() returns the String
 * produced by doAPI. The static helpers build a throwaway Level, set its image type, and call
 * getLevelImage() with the requested size.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

public class Level extends RequestObj {
    
    public static enum ImageType {
        Level,
        Group
    };
    
    public static enum ImageSize {
        BIG, MID, SIM
    };
    
    public Level(int id) {
        mId = id;
    }
    
    /**
     * The size has no other route into the request, so it is stored in mSize before doAPI runs.
     */
    public String getLevelImage(ImageSize size) {
        mSize = size;
        return doAPI(APIKey.APIKey_GetLevelImgUrl);
    }
    
    /**
     * Shorthand for a level badge; it fixes the image type to ImageType.Level.
     */
    public static String getLevelStaticImage(ImageSize size, int id) {
    	return getLevelStaticImage(size, ImageType.Level, id);
    }
    
    public static String getLevelStaticImage(ImageSize size, ImageType type, int id) {
        Level level = new Level(id);
        level.mType = type;
        
        return level.getLevelImage(size);
    }
    
    public ImageSize mSize = ImageSize.SIM;
    public ImageType mType = ImageType.Level;
    public int mId = 0;
}
