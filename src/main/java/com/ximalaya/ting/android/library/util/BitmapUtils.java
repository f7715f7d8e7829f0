package com.ximalaya.ting.android.library.util;

import android.graphics.Bitmap;

public class BitmapUtils {
	/**
	 * Scales src to width x height. A side given as 0 follows the other side's scale, so (0, h)
	 * keeps the aspect ratio at height h.
	 */
	public static Bitmap extractBitmap(Bitmap src, int width, int height){
		if(width == 0){
			width = Math.round((float) src.getWidth() * height / src.getHeight());
		}else if(height == 0){
			height = Math.round((float) src.getHeight() * width / src.getWidth());
		}
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
}
