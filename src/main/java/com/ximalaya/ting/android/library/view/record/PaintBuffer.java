/*
 * Bounded Paint pool: obtain reuses a pooled Paint or makes a new one, and recycle resets a Paint
 * and keeps it only while fewer than four are stored, dropping the rest.
 */
package com.ximalaya.ting.android.library.view.record;

import android.graphics.Paint;

import java.util.ArrayDeque;

/**
 * 画笔缓存池：绘制线程取用后归还，避免每帧新建Paint
 */
public class PaintBuffer {
	private static final int MAX_SIZE = 4;
	private static final ArrayDeque<Paint> sPool = new ArrayDeque<Paint>();

	public static synchronized Paint obtain(){
		Paint p = sPool.poll();
		return p == null ? new Paint() : p;
	}

	public static synchronized void recycle(Paint p){
		if(sPool.size() < MAX_SIZE){
			p.reset();
			sPool.push(p);
		}
	}
}
