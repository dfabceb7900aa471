/*
 * Loads images by URL on a thread pool and returns them through a callback on the caller's looper,
 * with a soft-reference memory cache in front of a file cache in app-private storage. loadDrawable
 * returns a cached drawable at once, or returns null and queues a LoadThread. The LoadThread calls
 * a loadImageFromUrl overload, which reads the file when it exists and otherwise downloads,
 * decodes and saves it. Full-size images are saved under the caller's filename and scaled ones
 * under a URL-derived name ending in ".thumb". A successful load goes into imageCache and is
 * passed to LoadHandler, which calls ImageCallback.imageLoaded.
 */
package com.zenrovel.trhsfund.unitil;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 返回Drawable图片异步加载器. 使用说明:
 * 1.loadDrawable(String imageUrl, String filename, ImageCallback imageCallback)方法用于调用加载图片，注意该方法的返回值为Drawable对象
 * 2.当缓存中查找不到该图片时，返回值为null. 真正的加载工作放在线程池中执行的LoadThread中
 * 3.当图片加载完成后，会调Handler来通知ImageCallback.imageLoaded()方法
 */
public class AsyncImageLoader {
    /**
     * Keys are the URL for full-size images and URL + ".thumb" for scaled ones. Each loader has
     * its own map, and soft references let the system reclaim drawables under memory pressure.
     */
    private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
    /**
     * Static, so every constructor call replaces the context that all loaders use for file access.
     */
    private static Context mActivity;
    private ExecutorService service = Executors.newCachedThreadPool();

    /**
     * 构造函数
     * @param activity Activity对象
     */
    public AsyncImageLoader(Activity activity) {
        mActivity = activity;
    }
    public AsyncImageLoader(Context activity) {
        mActivity = activity;
    }

    /**
     * 根据图片的URL，异步加载并返回Drawable对象
     * @param imageUrl 图片的URL
     * @param filename 缓存文件名
     * @param imageCallback 回调方法
     * @return 缓存中没有时返回为null，后台的LoadThread加载完成后
     * 回调ImageCallback.imageLoaded()方法，返回已经加载的Drawable对象
     */
    public Drawable loadDrawable(String imageUrl,String filename, final ImageCallback imageCallback) {
        // A null, empty or "null" URL returns null with no callback. Otherwise a cache hit returns
        // the drawable, and a miss returns null with the callback coming only if the load
        // succeeds.
        Drawable drawable = null;

        if(imageUrl == null)
        	return null;
        
        if(imageUrl.length() == 0)
        	return null;
        
        if("null".equals(imageUrl))
        	return null;
        
        // A key can still be present after its soft reference has been cleared; that case falls
        // through to a reload.
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }
        
        // LoadHandler uses the no-argument Handler constructor, so it binds to the calling
        // thread's Looper; call this from a looper thread such as the main thread.
        Handler handler = new LoadHandler(imageCallback);
        service.execute(new LoadThread(imageUrl,filename, handler));
        return null;
    }

    /**
     * 根据图片的URL，异步加载并返回Drawable对象
     * @param imageUrl 图片的URL
     * @param newWidth 缩放后新图片的宽
     * @param newHeight 缩放后新图片的高
     * @param imageCallback 回调方法
     * @return 缓存中没有时返回为null，后台的LoadThread加载完成后
     * 回调ImageCallback.imageLoaded()方法，返回已经加载的Drawable对象
     */
    public Drawable loadDrawable(String imageUrl, int newWidth, int newHeight, boolean stretch, final ImageCallback imageCallback) {
        // Scaled loads skip the URL checks and take no filename; the ".thumb" key keeps them apart
        // from the full-size entry for the same URL.
        if (imageCache.containsKey(imageUrl+".thumb")) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl+".thumb");
            Drawable drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }

        Handler handler = new LoadHandler(imageCallback);
        service.execute(new LoadThread(imageUrl, newWidth, newHeight, stretch, handler));
        return null;
    }
    
    public void dispose() {
        // After shutdown, already queued loads still run, but later cache misses are rejected by
        // the executor.
        service.shutdown();
    }

    /**
     * 从文件中或者网络加载图片
     * @param url 图片的URL
     * @param filename 缓存文件名
     * @return 加载完成的Drawable对象
     */
    private Drawable loadImageFromUrl(String url,String filename){
        // Example: filename "banner_0" and a URL ending in "/up/a.png" give the file
        // "banner_0.png".
        String name = filename + extension(url);
        Drawable d;
        // An existing file is used in place of the network, so callers who want fresh data delete
        // the file first.
        if(mActivity.getFileStreamPath(name).exists()) {
            try {
                byte[] data = readStream(mActivity.openFileInput(name));
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                d = new BitmapDrawable(Resources.getSystem(), bm);
            }catch(Exception e) {
                e.printStackTrace();
                d = null;
            }
        } else {
            HttpRequest http = new HttpRequest();
            try {
                byte [] imgdata = http.download(url);
                // An empty download gives null. Bytes that BitmapFactory cannot decode give a null
                // bitmap; its compress call then throws, which is caught and also gives null.
                if(imgdata.length > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    Bitmap bm = BitmapFactory.decodeByteArray(imgdata,0, imgdata.length,options);
                    FileOutputStream out = mActivity.openFileOutput(name, Context.MODE_PRIVATE);
                    // The file holds JPEG at quality 60 whatever extension its name carries, and
                    // later loads read that file back.
                    bm.compress(Bitmap.CompressFormat.JPEG,60, out);
                    out.close();
                    d = new BitmapDrawable(Resources.getSystem(), bm);
                }
                else {
                    d = null;
                }
            }catch(Exception ex) {
                ex.printStackTrace();
                d = null;
            }
        }
        return d;
    }
    
    /**
     * 从文件中或者网络加载图片
     * @param url 图片的URL
     * @param newWidth 缩放后新图片的宽
     * @param newHeight 缩放后新图片的高
     * @return 加载完成的Drawable对象
     */
    private Drawable loadImageFromUrl(String url, int newWidth, int newHeight, boolean stretch){
        // The name comes from MD5.encode of the URL, its extension and ".thumb", so any filename
        // passed by a caller plays no part.
        String name = MD5.encode(url) + extension(url) + ".thumb";
        Drawable d;
        if(mActivity.getFileStreamPath(name).exists()) {
            try {
                byte[] data = readStream(mActivity.openFileInput(name));
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                d = new BitmapDrawable(Resources.getSystem(), bm);
            }catch(Exception e) {
                e.printStackTrace();
                d = null;
            }
        } else {
            HttpRequest http = new HttpRequest();
            try {
                byte [] imgdata = http.download(url);
                if(imgdata.length > 0) {
                	Bitmap bm = ImageCompressor.compress(imgdata, mActivity.openFileOutput(name, Context.MODE_PRIVATE), newWidth, newHeight, stretch);
                    d = new BitmapDrawable(Resources.getSystem(), bm);
                } else
                    d = null;
            }catch(Exception ex) {
                ex.printStackTrace();
                d = null;
            }
        }
        return d;
    }

    /**
     * 图片URL最后一段的扩展名(含点),没有时为空
     */
    public static String extension(String url) {
        int dot = url.lastIndexOf(".");
        return dot > url.lastIndexOf("/") ? url.substring(dot) : "";
    }

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

    private class LoadHandler extends Handler {
        ImageCallback imageCallback = null;
        public LoadHandler(ImageCallback imageCallback) {
            this.imageCallback = imageCallback;
        }
        @Override
        public void handleMessage(Message message) {
            String imageUrl = message.getData().getString("imageUrl");
            imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
        }
    }
    /**
     * The executor runs this as a Runnable rather than a started thread. Only the sizing
     * constructor sets scale, which picks the loader overload and the cache key; the other
     * constructor leaves width and height at 0.
     */
    private class LoadThread extends Thread {
        private String imageUrl, filename;
        private Handler handler;
        
        private int width, height;
        private boolean stretch;
        private boolean scale;
        
        public LoadThread(String imageUrl,String filename, Handler handler) {
            this.imageUrl = imageUrl;
            this.handler = handler;
            this.filename = filename;
        }

        public LoadThread(String imageUrl, int newWidth, int newHeight, boolean stretch, Handler handler) {
            this.imageUrl = imageUrl;
            this.handler = handler;
            this.width = newWidth;
            this.height = newHeight;
            this.stretch = stretch;
            this.scale = true;
        }

        @Override
        public void run() {
            Drawable drawable = null;
            if(scale) {
                drawable = loadImageFromUrl(imageUrl, width, height, stretch);
            } else {
                drawable = loadImageFromUrl(imageUrl,filename);
            }
            // A null result sends no message, so a failed load never reaches the callback.
            if (drawable != null) {
                SoftReference<Drawable> draw = new SoftReference<Drawable>(drawable);
                if(scale) {
                    imageCache.put(imageUrl + ".thumb", draw);
                } else {
                    imageCache.put(imageUrl, draw);
                }
                // draw.get() cannot be cleared yet, because the local drawable still holds a
                // strong reference. LoadHandler does not check message code 0.
                Message message = handler.obtainMessage(0, draw.get());
                Bundle data = new Bundle();
                data.putString("imageUrl", imageUrl);
                message.setData(data);
                handler.sendMessage(message);
            }
        }
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1, then closes both streams; exceptions go to
     * the caller's catch.
     */
    private static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
	}
}
