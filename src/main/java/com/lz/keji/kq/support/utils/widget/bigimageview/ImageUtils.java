/*
 * Caches, once per class load, the larger of the GL maximum texture size and 2048, so callers
 * always get a bitmap height limit of at least 2048.
 */
package com.lz.keji.kq.support.utils.widget.bigimageview;

import android.opengl.GLES10;

public class ImageUtils {
	private static int maxHeight = 0;
	private static final int DEFAULT_MAX_BITMAP_DIMENSION = 2048;
	static{
		int[] maxTextureSize = new int[1];
	    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
	    maxHeight = Math.max(maxTextureSize[0], DEFAULT_MAX_BITMAP_DIMENSION);
	}
	
	public static int getMaxHeight(){
		System.out.println("MaxHeight==============>> "+maxHeight);
		return maxHeight;
	}
	
}
