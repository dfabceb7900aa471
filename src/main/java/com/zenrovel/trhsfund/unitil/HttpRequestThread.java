/*
 * Runs one HTTP request of a chosen kind on a background thread and reports the outcome to a
 * Handler as a Message. A request method (call, post, postData or either download) stores its
 * arguments in fields, records a mode number 0 to 4 in method, then starts the thread. run()
 * switches on that number, invokes the matching HttpRequest operation, and posts what 1 with the
 * result in a Bundle, or what 2 with an "error" string. Because each request method calls start(),
 * an instance serves only one request; a second call throws IllegalThreadStateException.
 */
package com.zenrovel.trhsfund.unitil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpRequestThread extends Thread{


	/**
	 * Performs the network work; created by the constructors and reconfigured by setCookieManager.
	 */
	HttpRequest http;
	Handler handle;
	/**
	 * Mode selector read by run(): 0 call, 1 post, 2 postData, 3 download to a file, 4 download to
	 * bytes.
	 */
	int method;
	/**
	 * Arguments copied in by the request methods before start(); run() reads only the ones its
	 * mode uses.
	 */
	String actionUrl;
	ArrayList<String> call_params;
	HashMap<String,String> post_params;
	String function;
	String key;
	String data;
	File file;
	boolean finish;

	public CookieManager cookieManager;

	public String webRoot;

	public HttpRequestThread(Handler handle)
	{
		this.handle = handle;
		this.http = new HttpRequest();
	}

	public HttpRequestThread(Handler handle, CookieManager cookieManager, String webRoot)
	{
		this.handle = handle;
		this.http = new HttpRequest(cookieManager,webRoot);
	}
	/**
	 * Forwards to the HttpRequest instance; to affect a request it must be called before the
	 * request method starts the thread.
	 */
	public void setCookieManager(CookieManager cookieManager, String webRoot)
	{
		this.http.setCookieManager(cookieManager, webRoot);
	}

	/**
	 * Every field run() needs is set before start(), so the new thread is guaranteed to see them;
	 * params is stored by reference.
	 */
	public void call(String actionUrl, String function, ArrayList<String> params)
	{
		this.method = 0;
		this.actionUrl = actionUrl;
		this.function = function;
		this.call_params = params;
		this.start();
	}

	public void post(String actionUrl, HashMap<String,String> params)
	{
		this.method = 1;
		this.actionUrl = actionUrl;
		this.post_params = params;
		this.start();
	}
	public void postData(String actionUrl, String key, String data, boolean finish)
	{
		this.method = 2;
		this.actionUrl = actionUrl;
		this.key = key;
		this.data = data;
		this.finish = finish;
		this.start();
	}

	/**
	 * 通过输出流下载文件
	 * @param file
	 * @param actionUrl
	 */
	public void download(File file, String actionUrl)
	{
		this.method = 3;
		this.actionUrl = actionUrl;
		this.file = file;

		this.start();
	}
	/**
	 * 通过字节流下载文件
	 * @param actionUrl
	 */
	public void download(String actionUrl)
	{
		this.method = 4;
		this.actionUrl = actionUrl;

		this.start();
	}

	/**
	 * Runs on the new thread, while the Handler delivers the Message on its own Looper's thread.
	 * An unknown mode returns without posting anything.
	 */
	public void run()
	{
		Message message;
		Bundle b;
		switch(this.method)
		{
			case 0:
				try
				{
					HashMap<String,String> resp = this.http.call(this.actionUrl, this.function, this.call_params);

					message = handle.obtainMessage();
					message.what = 1;
					b = new Bundle();
					// Copies each response entry into the Bundle under its own key, so the
					// receiver reads each value by name with getString.
					for(Iterator<Map.Entry<String, String>> iter = resp.entrySet().iterator(); iter.hasNext(); ){
						Map.Entry<String, String> entry = iter.next();

						b.putString(entry.getKey(), entry.getValue());
					}
					message.setData(b);

					handle.sendMessage(message);
				}
				catch(Exception e)
				{
					// Any exception becomes what 2; getMessage() may be null, in which case
					// "error" holds null.
					message = handle.obtainMessage();
					message.what = 2;
					b = new Bundle();
					b.putString("error", e.getMessage());
					message.setData(b);

					handle.sendMessage(message);
				}
				break;
			case 1:
				try
				{
					HashMap<String,String> resp = this.http.post(this.actionUrl, this.post_params);

					message = handle.obtainMessage();
					message.what = 1;
					b = new Bundle();
					for(Iterator<Map.Entry<String, String>> iter = resp.entrySet().iterator(); iter.hasNext(); ){
						Map.Entry<String, String> entry = iter.next();


						b.putString(entry.getKey(), entry.getValue());
					}
					message.setData(b);

					handle.sendMessage(message);
				}
				catch(Exception e)
				{
					message = handle.obtainMessage();
					message.what = 2;
					b = new Bundle();
					b.putString("error", e.getMessage());
					message.setData(b);

					handle.sendMessage(message);
				}
				break;

			case 2:
				try
				{
					HashMap<String,String> resp = this.http.postData(this.actionUrl, this.key, this.data, this.finish);

					message = handle.obtainMessage();
					message.what = 1;
					b = new Bundle();
					for(Iterator<Map.Entry<String, String>> iter = resp.entrySet().iterator(); iter.hasNext(); ){
						Map.Entry<String, String> entry = iter.next();

						b.putString(entry.getKey(), entry.getValue());
					}
					message.setData(b);

					handle.sendMessage(message);
				}
				catch(Exception e)
				{
					message = handle.obtainMessage();
					message.what = 2;
					b = new Bundle();
					b.putString("error", e.getMessage());
					message.setData(b);

					handle.sendMessage(message);
				}
				break;

			case 3:

				try
				{
					this.http.download(this.file, this.actionUrl);

					message = handle.obtainMessage();
					message.what = 1;
					b = new Bundle();
					// The file mode reports success only as the string "true"; the downloaded
					// content is in the file.
					b.putString("data", "true");
					message.setData(b);

					handle.sendMessage(message);
				}
				catch(Exception e)
				{
					message = handle.obtainMessage();
					message.what = 2;
					b = new Bundle();
					b.putString("error", e.getMessage());
					message.setData(b);

					handle.sendMessage(message);
				}

				break;
			case 4:

				try
				{
					byte[] result = this.http.download(this.actionUrl);

					message = handle.obtainMessage();
					message.what = 1;
					b = new Bundle();
					// Byte mode hands the whole downloaded body to the receiver under "data".
					b.putByteArray("data", result);
					message.setData(b);

					handle.sendMessage(message);
				}
				catch(Exception e)
				{
					message = handle.obtainMessage();
					message.what = 2;
					b = new Bundle();
					b.putString("error", e.getMessage());
					message.setData(b);

					handle.sendMessage(message);
				}

				break;
			default:
				return;
		}
	}
}
