/*
 * Static helpers that check that external storage is mounted and writable, set one visibility on a
 * view and its direct children, and read a channel string from the application's manifest
 * meta-data, caching it in a static field after the first successful read.
 */
package com.ximalaya.ting.android.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

public class ToolUtilLib {
	/**
	 * Stays null until a read succeeds, so each call after a failed read tries again.
	 */
	private static String channel = null;
	public static boolean checkSdcard() {
		String flag = Environment.getExternalStorageState();  
		// 判断SD卡是否存在，并且是否具有读写权限
		return 	android.os.Environment.MEDIA_MOUNTED.equals(flag) && Environment.getExternalStorageDirectory().canWrite();
	}
	/**
	 * 设置某个View可见的，不可见的，或者隐藏的
	 * @param view 要设置的控件
	 * @param vis 状态
	 */
	public static void setVisibility(View view , int vis){
		if(null == view)
			return;
		if(vis != View.VISIBLE && vis != View.GONE && vis != View.INVISIBLE){
			return;
		}
		
		// Only direct children are changed; deeper descendants are not visited.
		if(view instanceof ViewGroup){
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();
			if(0 != count){
				for(int i = 0 ; i < count ; ++i){
					View v = group.getChildAt(i);
					if(null != v){
						v.setVisibility(vis);
					}
				}
			}
		}
		view.setVisibility(vis);
	}
	public static String getChannel(Context myApplication) {
        if (null == channel) {
            try {
                ApplicationInfo appInfo = myApplication.getPackageManager()
                        .getApplicationInfo(myApplication.getPackageName(),
                                PackageManager.GET_META_DATA);
                // A missing meta-data bundle throws here, and the empty catch leaves channel null,
                // so null is returned.
                channel = appInfo.metaData.getString("UMENG_CHANNEL");
            } catch (Exception e) {
            }
        }
        return channel;
    }
}
