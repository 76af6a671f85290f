/*
 * Wraps an Android Bitmap so it can go through Java serialization: writeObject compresses it to
 * PNG straight into the object stream, and readObject decodes those bytes back. Static helpers
 * scale a bitmap so its shorter side meets a target size, and decode bitmaps from byte arrays or
 * from drawables found by id or by name. Another helper downloads an image through
 * MMASIHTTPManager and reports the bitmap or an error string, with the URL, to a
 * MMBitmapDocumentInterface.
 */
package com.tellalix.mvolveappcore;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Container object for a {@link Bitmap} that is {@link Serializable}.
 */
public class MMBitmap implements Serializable {

	private static final long serialVersionUID = 4783787603329235679L;

	private Bitmap _bitmap = null;

	public MMBitmap() {
		super();
	}

	public MMBitmap(Bitmap img) {
		super();
		_bitmap = img;
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	public void setBitmap(Bitmap img) {
		_bitmap = img;
	}

	protected void saveAs(String filePath, Bitmap.CompressFormat format) throws IOException, SecurityException {


		FileOutputStream out = new FileOutputStream(filePath);
		// Needs a non-null _bitmap; 100 is the highest JPEG quality, and PNG output is lossless
		// whatever the quality.
		_bitmap.compress(format, 100, out);
		out.close();
	}

	public void saveAsJpeg(String filePath) throws IOException, SecurityException {

		saveAs(filePath, Bitmap.CompressFormat.JPEG);
	}
	
	public void saveAsPng(String filePath) throws IOException, SecurityException {

		saveAs(filePath, Bitmap.CompressFormat.PNG);
	}
	
	// Automatically called when object has to be serialized/deserialized
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		// Reads the PNG bytes that writeObject put in the stream; neither side calls the default
		// field methods, so the two must stay in step.
		_bitmap = BitmapFactory.decodeStream(in);
		
	}
	
	// Automatically called when object has to be serialized/deserialized
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		_bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	}
	
	/**
	 * Sets the shorter side to its requested size and scales the other by the aspect ratio, so the
	 * result can exceed the box: with 100,100 a 200x400 image gives 100x200 and a 400x200 image
	 * gives 200x100. The cast truncates.
	 */
	public static Bitmap scaledBitmap(Bitmap img, int width, int height) {

		int targetWidth = width;
		int targetHeight = height;

		float originalWidth = img.getWidth();
		float originalHeight = img.getHeight();

		if (originalWidth < originalHeight) {
			targetWidth = width;
			targetHeight = (int) ((originalHeight / originalWidth) * width);
		} else {
			targetHeight = height;
			targetWidth = (int) ((originalWidth / originalHeight) * height);
		}

		return Bitmap.createScaledBitmap(img, targetWidth, targetHeight, false);
	}
	
	public static Bitmap scaledBitmapFromResource(int resourceId, int targetWidth, int targetHeight) {
		
		Resources res = MMApplication.getMMApplication().getResources();
		Bitmap img = BitmapFactory.decodeResource(res, resourceId);
		
		return scaledBitmap(img, targetWidth, targetHeight);
	}
	
	public static Bitmap scaledBitmapFromResource(String resourceName, int targetWidth, int targetHeight) {
		
		MMApplication app = MMApplication.getMMApplication();
		
		// getIdentifier returns 0 when no drawable has that name, and that 0 is passed on
		// unchanged.
		int resourceId = app.getResources().getIdentifier(resourceName, "drawable", app.getPackageName());
		return scaledBitmapFromResource(resourceId, targetWidth, targetHeight);
	}
	
	public interface MMBitmapDocumentInterface {
	    public void onSucess(Bitmap img, String url); 
	    public void onFailure(String errorMessage, String url);
	}
	
	public static Bitmap getBitmapFromByte(byte[] _data) {
		
		return BitmapFactory.decodeByteArray(_data, 0, _data.length);
	}
	
	public static void getBitmapFromURL(final String url, final MMBitmapDocumentInterface delegate) {
		
		MMASIHTTPManager.get(url, new BinaryHttpResponseHandler() {

			@Override
			public void onSuccess(byte[] imageData) {
				
				try {
					
					// An exception from decoding or from the delegate's own onSucess goes to
					// onFailure, so a delegate can get both calls; a null decode result still
					// counts as success.
					Bitmap img = getBitmapFromByte(imageData);
					delegate.onSucess(img, url);
					
				} catch (Exception e) {

					onFailure(e, imageData);
				}
			}
			
			@Override
			public void onFailure(Throwable error, byte[] data) {
				
				delegate.onFailure(error.toString(), url);
			}
		});
	}
}
