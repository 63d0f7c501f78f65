/*
 * Sends records to the data-center module and reports the uploaded record ids and the server sync
 * key to an OnUploadListener. Body-function data goes in a single request; fitness data goes in
 * chunks. For fitness, uploadFitness first asks the server for the chunk size. uploadFitnessPart
 * then sends one chunk per request and calls itself from the response callback until the final
 * chunk, so chunks go out strictly one after another. count, maxCount, length, isfinish and idlist
 * are instance state carried between those calls.
 */
package com.cyrovan.serverdataload;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDataUpload {
	
	private OnUploadListener onUploadListener;
	
	private JSONObject uploadParam;
	
	private  ServerDataLoad sdl ;
	
	/**
	 * Chunk size used when the server does not answer get_max_upload_count with 200.
	 */
	private int maxCount = 500;
	
	private int count = 0;
	
	private int isfinish = 1;
	
	private String tid;
	private int length = 0;
	private String vid;
	
	private String uid;
	
	
	private List<String> idlist = new ArrayList<String>();

	public ServerDataUpload(Context context){
		sdl = new ServerDataLoad(context);
	}
	
	public interface OnUploadListener{
	
		
		public void onUpload(List<String> idlist,int sync_key);
		public void afterUpload(int errorCode,JSONObject body);
	   public void beforeUpload();

	}

	
	public void setOnUploadListener(OnUploadListener onUploadListener) {
		this.onUploadListener = onUploadListener;
	}
	
	public void setUploadParam(JSONObject uploadParam) {
		this.uploadParam = uploadParam;
	}


	//上传运动数据，分片方法，先查询服务器单次可处理的记录条数，再结合总记录条数分片上传
	public void uploadFitness(){
		onUploadListener.beforeUpload();

		//获取上传数据包体的参数
		try {
			tid = this.uploadParam.getString("tid");
			vid = this.uploadParam.getString("vid");
			uid = this.uploadParam.getString("uid");
			length = this.uploadParam.getJSONArray("datalist").length();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		//第一次查询服务器一次处理多少条记录
		sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener(){

			@Override
			public void onSendOrderSuccess(int error_code, JSONObject body)
					throws Exception {
				if(error_code == 200){
					maxCount = body.getInt("maxcount");
				}
				// Chunking starts whether or not the size query succeeded, falling back to the
				// current maxCount.
				uploadFitnessPart();
			}
        	
        });
		JSONObject downloadParam = new JSONObject();
		try {
			downloadParam.put("tid", tid);
			downloadParam.put("vid", vid);
			downloadParam.put("uid", uid);
			downloadParam.put("data_type", "fitness");		
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        //调用sendOrderThread方法
        sdl.sendOrderThread(sdl.IPSVR_URL_GPS,"get_max_upload_count", downloadParam);
	}
	
	private void uploadFitnessPart() {
		JSONArray datalist = new JSONArray();
		final List<String> ids = new ArrayList<String>();
		JSONObject fitnessParam = new JSONObject();
		try {
			//复制参数
			fitnessParam = new JSONObject(this.uploadParam.toString());

			//判断是否是最后一个包
			if((count+1)*maxCount > length){
				isfinish = 1;
			}else{
				isfinish = 0;
			}
			//上传数据
			for(int i=maxCount*count;i<maxCount*(count+1);i++){
				if(i < length){
					datalist.put(this.uploadParam.getJSONArray("datalist").getJSONObject(i));
					ids.add(( this.uploadParam.getJSONArray("datalist").getJSONObject(i)).getString("id"));
				}
			}
			
			
			fitnessParam.put("isfinish", isfinish);
			fitnessParam.put("datalist", datalist);
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener(){

			@Override
			public void onSendOrderSuccess(int error_code, JSONObject body)
					throws Exception {
				if(error_code == 200){
					// Ids count as uploaded only after the server accepts their chunk; a non-200
					// reply ends the chain and goes straight to afterUpload.
					idlist.addAll(ids);
				
				if(isfinish == 0){
					count++;
					uploadFitnessPart();
				}else{
					//得到sync_key如CX_123
					String key = body.getString("sync_key");
					String[] str = key.split("_");
					int sync_key = Integer.parseInt(str[1]);
					//更新数据库
					onUploadListener.onUpload(idlist,sync_key);
					//更新UI
					onUploadListener.afterUpload(error_code, body);
				}}else{
					onUploadListener.afterUpload(error_code, body);
				}
				
			}
        	
        });
        //调用sendOrderThread方法
        sdl.sendOrderThread(sdl.IPSVR_URL_GPS,"upload_fitness", fitnessParam);
		
	}

	//上传身体机能数据
	public void uploadBody(){
		//上传成功后按 id 标记已上传
		try {
			// All ids are collected before sending because the whole list goes in one request.
			JSONArray datalist = uploadParam.getJSONArray("datalist");
			for(int i=0;i<datalist.length();i++){
				idlist.add(datalist.getJSONObject(i).getString("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener(){

			@Override
			public void onSendOrderSuccess(int error_code, JSONObject body)
					throws Exception {
				if(error_code == 200){
					//得到sync_key如CX_123
					String key = body.getString("sync_key");
					String[] str = key.split("_");
					int sync_key = Integer.parseInt(str[1]);
					//更新数据库
					onUploadListener.onUpload(idlist,sync_key);
				}
				//更新UI
				onUploadListener.afterUpload(error_code, body);
			}
        	
        });
        //调用sendOrderThread方法
        sdl.sendOrderThread(sdl.IPSVR_URL_GPS,"upload_bodyfunction", uploadParam);
	}
}
