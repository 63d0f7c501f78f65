/*
 * Posts JSON commands to a server module over HTTP on a background thread and delivers the parsed
 * reply to one registered callback on the caller's thread. sendOrderThread checks connectivity,
 * runs sendOrder on a new thread and passes the raw response back in a Handler message, where
 * error_code and body are parsed and the listener is called. The listener field is read only when
 * the reply arrives, so the callback set last is the one used.
 */
package com.cyrovan.serverdataload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServerDataLoad {
	//正式服务器地址
	private final String SERVER_URL = "http://dataserver.example:8081/";
	//版本
	private final String IPSVR_VERSION = "1.0";
	//服务器模块地址
	public final String IPSVR_URL = "ronaldo-ipsvr";
	public final String IPSVR_URL_MEMBER = "ronaldo-member";
	public final String IPSVR_URL_GEAR = "ronaldo-gearcenter";
	/**
	 * Each module path is appended to SERVER_URL to form the POST address in sendOrder.
	 */
	public final String IPSVR_URL_GPS = "ronaldo-dc";
	//LOG
	private static boolean bLog = false;
	private String TAG = "ServerDataLoad";
	
	// 应用程序上下文
	private Context context ;
	// 回调函数监听对象
	private onSendOrderListener listener;
	public ServerDataLoad(Context context) {
		this.context = context;
	}
	/**
	 * @param listener 回调函数监听器
	 */
	public void setOnSendOrderListener(onSendOrderListener listener) {
		this.listener = listener;
	}
	/**
	 * @param bLog 是否启用LOG功能
	 */
	public static void setLog(boolean bLog) {
		ServerDataLoad.bLog = bLog;
	}
	/**
	 * @param context
	 * @return true：有网络可用，false：无网络可用
	 */	
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// Requires both isConnected() and a CONNECTED state; a null manager or null
				// network info gives false.
				if (info.getState() == NetworkInfo.State.CONNECTED) 
					return true;
			}
		} 
		return false;
	}

	/**
	 * @param server  服务器模块地址
	 * @param order   动作命令
	 * @param body    包体初始化数据
	 */	
	public void sendOrderThread(final String server, final String order, final JSONObject body){
		
		// With no network the method returns without starting a thread or calling the listener, so
		// the caller gets no reply at all.
		if(!isNetworkAvailable(context))
			return;
		
		// 创建消息处理器对象
		final Handler handlerOrderData = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// 获取消息携带的数据
				Bundle data = msg.getData();
				// 获取服务器返回结果
				String result = data.getString("result");

				// Any failure here, including an empty result from a failed request, missing keys,
				// or an exception thrown by the listener, is caught and only printed.
				try {
					// 得到服务器返回的数据，并转换为JSON格式。
					JSONObject jsonobject = new JSONObject(result);
					// 取出返回体错误码
					int code = jsonobject.getInt("error_code");
					int error_code = jsonobject.getInt("error_code");
					//取出返回体报文
					JSONObject jsonbody = jsonobject.getJSONObject("body");
					//打印错误码、返回报文
					if(bLog){
						Log.w(TAG, order + " code: "+ code);
						Log.i(TAG, order + " body: " + jsonbody.toString());
					}
					//回调函数
					listener.onSendOrderSuccess(error_code, jsonbody);
					
				} catch (Exception e) {
					e.printStackTrace();
				} 

				return true;
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 执行访问网络的方法
				String result = sendOrder(server, order, body);
				// 创建消息对象
				Bundle data = new Bundle();
				// 向消息对象携带数据
				data.putString("result", result);
				// 创建消息
				Message message = new Message();
				// 设置消息对象携带数据
				message.setData(data);
				// 通过消息处理器发送消息
				handlerOrderData.sendMessage(message);

			}
		}).start();
	}
	/**
	 * @param server  服务器模块地址
	 * @param order   动作命令
	 * @param body    包体初始化数据
	 * @return 服务器返回内容，出错时为空字符串
	 */	
	private String sendOrder(String server, String order, JSONObject body)  {
		String result = "";
		String url = SERVER_URL + server;
		HttpPost httppost = new HttpPost(url);
		JSONObject reqeuset_body = new JSONObject();
		try {
			// 抬头报文
			reqeuset_body.put("action_cmd", order);
			// seq_id is the current time in milliseconds as a string, and the caller's body is
			// nested under body beside the command and version.
			reqeuset_body.put("seq_id", String.valueOf(System.currentTimeMillis()));
			reqeuset_body.put("version", IPSVR_VERSION);
			reqeuset_body.put("body", body);
			//打印请求url、报文
			if(bLog){
				Log.w(TAG, order + " start");
				Log.i(TAG, order + " request: " + reqeuset_body.toString());
			}
			httppost.setEntity(new StringEntity(reqeuset_body.toString()));
			// 发送
			HttpResponse response = new DefaultHttpClient().execute(httppost);
			// On any exception result stays the empty string, which the handler then fails to
			// parse.
			result = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}

	/**
	 * 回调函数接口
	 */
	public interface onSendOrderListener {

		public void onSendOrderSuccess(int error_code, JSONObject body)throws Exception;
	}

}
