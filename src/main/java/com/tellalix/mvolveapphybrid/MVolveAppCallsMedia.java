/*
 * Routes media calls from the page to one private method each, chosen by exact method name.
 * Capture and getPicture calls receive the callback id, while play, prepare and showPicture calls
 * receive the decoded parameter array.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.webkit.WebView;

public class MVolveAppCallsMedia extends MVolveAppCallsHandler {

	/**
	 * Each constant is the method name a call must match exactly; the comparison is
	 * case-sensitive.
	 */
	private static String CAPTURE_AUDIO = "captureAudio";
	private static String CAPTURE_PICTURE = "capturePicture";
	private static String CAPTURE_VIDEO = "captureVideo";
	private static String GET_PICTURE = "getPicture";
	private static String PLAY_AUDIO = "playAudio";
	private static String PLAY_VIDEO = "playVideo";
	private static String PREPARE = "prepare";
	private static String SHOW_PICTURE = "showPicture";
	
	@Override
	public void reset(Context context) {
	}

	/**
	 * Unknown method names are ignored, and the result is false for every method, so the manager's
	 * handleCall reports false for this category.
	 */
	@Override
	public boolean handleCall(String method, String callback, String[] params, MMHybridFragment webActvity, WebView webView) {
		if(method.equals(CAPTURE_AUDIO)){
			captureAudio(callback);
		} else if(method.equals(CAPTURE_PICTURE)){
			capturePicture(callback);
		} else if(method.equals(CAPTURE_VIDEO)){
			captureVideo(callback);
		} else if(method.equals(GET_PICTURE)){
			getPicture(callback);
		} else if(method.equals(PLAY_AUDIO)){
			playAudio(params);
		} else if(method.equals(PLAY_VIDEO)){
			playVideo(params);
		} else if(method.equals(PREPARE)){
			prepare(params);
		} else if(method.equals(SHOW_PICTURE)){
			showPicture(params);
		} 
		return false;
	}
	
	private void captureAudio(String callback){}
	private void capturePicture(String callback){}
	private void captureVideo(String callback){}
	private void getPicture(String callback){}
	private void playAudio(String[] params){}
	private void playVideo(String[] params){}
	private void prepare(String[] params){}
	private void showPicture(String[] params){}
	
}
