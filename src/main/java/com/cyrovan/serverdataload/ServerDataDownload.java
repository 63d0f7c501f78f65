/*
 * Requests fitness or body-function records from the data-center module through a ServerDataLoad
 * and hands the returned list to an OnDownloadListener. The caller sets the listener and the JSON
 * request parameters before calling a download method. Each download method installs a new
 * response callback on the shared ServerDataLoad and then sends. When error_code is 200, the
 * callback passes datalist to onDownload. Only if that returns true does it report the numeric
 * part of sync_key to afterDownload.
 */
package com.cyrovan.serverdataload;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerDataDownload {

	private OnDownloadListener onDownloadListener;
	/**
	 * Single ServerDataLoad reused by both download methods; it holds one response callback, so
	 * each method replaces the one set before it.
	 */
	private  ServerDataLoad sdl ;
	private JSONObject downloadParam;
	
	
	public ServerDataDownload(Context context){
		sdl = new ServerDataLoad(context);
	}
	public interface OnDownloadListener{
	
		
		public boolean onDownload(JSONArray datalist);
		public void afterDownload(int sync_key);
	   public void beforeDownload();

	}
	
	public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
		this.onDownloadListener = onDownloadListener;
	}
	public void setDownloadParam(JSONObject downloadParam) {
		this.downloadParam = downloadParam;
	}
	
	//下载运动数据
	public void downloadFitness(){
		onDownloadListener.beforeDownload();
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener(){

			@Override
			public void onSendOrderSuccess(int error_code, JSONObject body)
					throws Exception {
				if(error_code == 200){
					JSONArray datalist = body.getJSONArray("datalist");
					//得到sync_key如CX_123
					String key = body.getString("sync_key");
					String[] str = key.split("_");
					// For a sync_key of CX_123, split gives [CX, 123] and 123 is parsed; a key
					// with no underscore throws, which ServerDataLoad's handler catches and
					// prints, so no listener method is called.
					int sync_key = Integer.parseInt(str[1]);
					//返回下载数据是否处理成功
					boolean res = onDownloadListener.onDownload(datalist);
					//更新sync_key
					if(res){
						onDownloadListener.afterDownload(sync_key);
					}
				}
				
			}
        	
        });
        //调用sendOrderThread方法
        sdl.sendOrderThread(sdl.IPSVR_URL_GPS,"download_fitness2", downloadParam);
	}
	//下载身体机能数据
	public void downloadBody(){
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener(){

			@Override
			public void onSendOrderSuccess(int error_code, JSONObject body)
					throws Exception {
				if(error_code == 200){
					JSONArray datalist = body.getJSONArray("datalist");
					//得到sync_key如CX_123
					String key = body.getString("sync_key");
					String[] str = key.split("_");
					int sync_key = Integer.parseInt(str[1]);
					//返回下载数据是否处理成功
					boolean res = onDownloadListener.onDownload(datalist);
					//更新sync_key
					if(res){
						onDownloadListener.afterDownload(sync_key);
					}
				}
				
			}
        	
        });
        //调用sendOrderThread方法
        sdl.sendOrderThread(sdl.IPSVR_URL_GPS,"download_bodyfunction2", downloadParam);
	}
}
