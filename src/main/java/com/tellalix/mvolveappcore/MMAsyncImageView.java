package com.tellalix.mvolveappcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Vue d'image chargee de fa√ßon asynchrone
 */
public class MMAsyncImageView extends FrameLayout implements MMAsyncImage.MMAsyncImageInterface {

    private ProgressBar _progress;  // La barre de chargement
    private ImageView _imgview;       // L'image view
    private MMAsyncImage _asyncImg;   // L'objet asynchrone self

    /**
     * The image view starts with whatever _img holds once construction finishes: the cached
     * bitmap, the default image, or nothing.
     */
    public MMAsyncImageView(Context context, String urlString, Bitmap defaultImg, String key, String value) {
        super(context);

        // Load the image
        _asyncImg = new MMAsyncImage(urlString, this, defaultImg, key, value);

        // Create and add an ImageView to this Frame Layout
        _imgview = new ImageView(context);
        if (_asyncImg._img != null) {
        	_imgview.setImageBitmap(_asyncImg._img);
        }
        addView(_imgview);

        // Progress bar pour le chargement
        if (_asyncImg.isLoaded() == false) {
            // The progress bar is added only while a download is pending, that is, when the image
            // was not cached.
            LayoutParams laylp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            laylp.gravity = Gravity.CENTER;
            _progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            addView(_progress, laylp);
        }
    }

    public void setScaleType(ImageView.ScaleType type) {
        _imgview.setScaleType(type);
    }
    
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        _imgview.setAdjustViewBounds(adjustViewBounds);
    }

    /*******************************************************************
     * MMASYNCIMAGEINTERFACE
     *******************************************************************/

    public void MMAsyncImageDidFail(String status) {
        MMLog.e("MMAsyncImageView", "MMAsyncImageDidFail: "+status);
        // The default image stays, without the progress bar.
        removeView(_progress);
    }

    public void MMAsyncImageDidFinish(MMAsyncImage asyncImg) {
    	// Called after a successful download to swap the progress bar for the loaded bitmap. A cache
    	// hit calls it inside the constructor, before the image view exists; the constructor shows
    	// the cached bitmap itself.
    	if (_imgview == null)
    		return;
    	removeView(_progress);
        _imgview.setImageBitmap(asyncImg._img);
    }
}
