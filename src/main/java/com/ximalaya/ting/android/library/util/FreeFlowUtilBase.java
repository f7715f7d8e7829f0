package com.ximalaya.ting.android.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import android.util.Base64;

/**
 * 免流量代理的工具类
 */
public class FreeFlowUtilBase {
	public static final int TYPE_OTHER = 0,TYPE_WAP = 1,TYPE_NET = 2;
	public static Context mContext;
	public static String NET_PROXY_HOST = "203.0.113.94", 
					WAP_PROXY_HOST = "10.123.254.46",
					APPKEY = "YOUR_APP_KEY",
					KEY = "YOUR_KEY";
	public static volatile boolean isNeedFreeFlowProxy = false;
	
	
	/**
	 * Returns TYPE_NET for a mobile connection (TYPE_MOBILE) whose extra info contains "net", and
	 * TYPE_WAP for any other mobile connection, including one with no extra info. Every other
	 * case gives TYPE_OTHER, including no network or no available network. mContext must be set
	 * before this is called.
	 */
	public static int getNetType(){
		int netType = TYPE_OTHER;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable()) {
	        int nType = ni.getType();  
	        if (nType == ConnectivityManager.TYPE_MOBILE) {  
	            if(ni.getExtraInfo() != null && ni.getExtraInfo().toLowerCase().contains("net"))
	            	netType = TYPE_NET;
	            else 
	            	netType = TYPE_WAP;
	        }  
		}
		return netType;
	}
	
	/**
	 * Routes the connection through an HTTP proxy on port 8080 only while isNeedFreeFlowProxy is
	 * set, and adds a Basic Authorization header built from APPKEY:KEY. Otherwise the connection
	 * is opened directly.
	 */
	public static HttpURLConnection getHttpURLConnection(URL url) throws IOException{
		HttpURLConnection httpConn;
		if(isNeedFreeFlowProxy){
			String ip;
			// TYPE_OTHER also falls through to the WAP host.
			if(getNetType() == TYPE_NET){
				ip = NET_PROXY_HOST;
			}else{
				ip = WAP_PROXY_HOST;
			}
			int port = 8080;
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip,port));
			httpConn = (HttpURLConnection) url.openConnection(proxy);
			
			String appticket = APPKEY + ":"+ KEY;
			String authorization = Base64.encodeToString(appticket.getBytes(), Base64.NO_WRAP);   
			httpConn.setRequestProperty("Authorization", "Basic " + authorization);
		}else{
			httpConn = (HttpURLConnection) url.openConnection();
		}
		return httpConn;
	}
}
