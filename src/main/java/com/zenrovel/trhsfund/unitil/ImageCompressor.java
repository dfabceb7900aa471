/*
 * Shrinks images by subsampling at decode time and, for most entry points, writes them as JPEG at
 * quality 60. Every compress variant first decodes bounds only to read the source size, divides
 * its pixel count by a target pixel count to get inSampleSize, then decodes for real. The
 * file-path variant also rotates by the EXIF orientation. The path and stream variants hand the
 * bitmap to save, which replaces the destination file and recycles the bitmap. The byte and
 * resource variants can stretch to an exact size and return the bitmap to the caller.
 */
package com.zenrovel.trhsfund.unitil;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageCompressor {
	/*
	 * 高效压缩图片
	 * @param src 要压缩的  文件的路径
	 * @param dest 保存的文件路径 
	 * */
	public static void compress(String src, String dest) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, so
		// measuring a large image is cheap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		float imgSize = 640 * 600;
		// A ratio of areas, truncated: a 3000x4000 photo gives 12000000 / 384000 = 31.25, so 31.
		// The decoder rounds inSampleSize down to a power of two, 16, and divides each side by it,
		// giving roughly 188x250. Sources at or below 384000 pixels give 0, which is raised to 1
		// for full size.
		int sampleSize = (int)((options.outHeight * options.outWidth) / imgSize);
		if(sampleSize <= 0)
			sampleSize = 1;
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		Bitmap image = BitmapFactory.decodeFile(src,options);

		ExifInterface exif = new ExifInterface(src);
		// A missing tag counts as normal and leaves the image as is; mirrored orientations also
		// fall through unchanged.
		int orientation= exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		Matrix matrix = new Matrix();
		if(orientation==ExifInterface.ORIENTATION_ROTATE_180)
		{
			matrix.postRotate(180);
			// createBitmap with the rotation matrix yields a new upright bitmap; for 90 and 270
			// its width and height come out swapped.
			image= Bitmap.createBitmap(image,0,0,image.getWidth(), image.getHeight(), matrix, true);

		}else if(orientation==ExifInterface.ORIENTATION_ROTATE_90)
		{
			matrix.postRotate(90);
			image= Bitmap.createBitmap(image,0,0,image.getWidth(), image.getHeight(), matrix, true);

		}else if(orientation==ExifInterface.ORIENTATION_ROTATE_270)
		{
			matrix.postRotate(270);
			image= Bitmap.createBitmap(image,0,0,image.getWidth(), image.getHeight(), matrix, true);
		}


		save(image, dest);
	}
	/*
	 * 以JPEG写入压缩后的图片
	 * */
	private static void save(Bitmap image, String dest) throws IOException
	{
		// Any existing file at dest is deleted first, so the output fully replaces it.
		File destFile = new File(dest);
		if(destFile.exists())
		{
			destFile.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(destFile);
			// The stream is closed whether or not compression succeeds; a failed write reaches the
			// caller as an IOException.
			try {
				if (!image.compress(Bitmap.CompressFormat.JPEG, 60, out)) {
					throw new IOException("JPEG encoding failed");
				}
				out.flush();
			} finally {
				out.close();
			}

			// Frees the pixels once they are written, so the caller must not use the bitmap after
			// save returns.
			if (image != null && !image.isRecycled()) {
				image.recycle();
			}
		}
		catch(Exception e)
		{
			// Every failure, including a failed encode, surfaces as an IOException naming dest,
			// with the original exception as its cause.
			throw new IOException("cannot write " + dest, e);
		}
	}
	public static void compress(InputStream src, String dest) throws IOException
	{
		
		byte[] data = null;
		try {
			// The whole stream is read into memory and closed, because the bytes are decoded
			// twice, once for bounds and once for pixels. No EXIF rotation is applied on this
			// path.
			data = readStream(src);
		} catch (Exception e) {
			throw new IOException(e);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data,0, data.length, options);
		float imgSize = 640 * 600;
		int sampleSize = (int)((options.outHeight * options.outWidth) / imgSize);
		if(sampleSize <= 0)
			sampleSize = 1;
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		Bitmap image = BitmapFactory.decodeByteArray(data,0, data.length,options);

		save(image, dest);
	}
	/**
	 * 通过字节流压缩图片
	 * @param data 字节数据 
	 * @param out  输出流 
	 * @param _stretch  是否直接拉伸           
	 * */
	public static Bitmap compress(byte[] data, FileOutputStream out, int w, int h, boolean _stretch)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data,0, data.length, options);
		float imgSize = w*h;
		// The target area comes from w and h: a 2000x1000 source with w=200 and h=100 gives
		// 2000000 / 20000 = 100, which the decoder rounds down to 64.
		int sampleSize = (int)((options.outHeight * options.outWidth) / imgSize);
		if(sampleSize <= 0)
			sampleSize = 1;
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		Bitmap image = BitmapFactory.decodeByteArray(data,0, data.length,options);
		float _w = image.getWidth();
		float _h = image.getHeight();
		if(_stretch)
		{
			Matrix m = new Matrix();
			// Separate x and y factors ignore the aspect ratio: a decoded 500x400 image with w=250
			// and h=100 scales by 0.5 and 0.25 to exactly 250x100.
			float scaleW = (float)w/_w;
			float scaleH = (float)h/_h;
			m.postScale(scaleW, scaleH);
			image = Bitmap.createBitmap(image, 0, 0, (int)_w, (int)_h, m, true);
		}
		try {
			// out is flushed and closed only when encoding succeeds, and any write exception is
			// dropped, so the caller learns nothing of the write's outcome from this method.
			if (image.compress(Bitmap.CompressFormat.JPEG, 60, out)) {
				out.flush();
				out.close();
			}
		}
		catch(Exception e)
		{
		}		
		// Returned unrecycled; the caller owns the bitmap.
		return image;
	}
	/**
	 * 通过资源图片压缩图片
	 * @param res 
	 * @param drawable  
	 * @param w 压缩宽度         
	 * @param h 压缩高度
	 * @param _stretch  是否直接拉伸 
	 * */
	public static Bitmap compress(Resources res, int drawable, int w, int h, boolean _stretch)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, drawable,options);
		float imgSize = w*h;
		int sampleSize = (int)((options.outHeight * options.outWidth) / imgSize);
		if(sampleSize <= 0)
			sampleSize = 1;
		options.inSampleSize = sampleSize;		
		options.inJustDecodeBounds = false;
		Bitmap image = BitmapFactory.decodeResource(res, drawable,options);
		float _w = image.getWidth();
		float _h = image.getHeight();
		if(_stretch)
		{
			Matrix m = new Matrix();
			float scaleW = (float)w/_w;
			float scaleH = (float)h/_h;
			m.postScale(scaleW, scaleH);
			image = Bitmap.createBitmap(image, 0, 0, (int)_w, (int)_h, m, true);
		}
		// Nothing is written here; without stretch the size is just the subsampled source size.
		return image;
	}
	
	private static byte[] readStream(InputStream inStream) throws Exception{   
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();   
        // Copies in 1 KB chunks until read returns -1, then closes both streams, including the
        // caller's.
        byte[] buffer = new byte[1024];   
        int len = -1;   
        while( (len=inStream.read(buffer)) != -1){   
            outStream.write(buffer, 0, len);   
        }   
        outStream.close();   
        inStream.close();   
        return outStream.toByteArray();   
    }   
}
