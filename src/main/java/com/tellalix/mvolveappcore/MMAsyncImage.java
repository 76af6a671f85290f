package com.tellalix.mvolveappcore;

import android.graphics.Bitmap;

import com.loopj.android.http.BinaryHttpResponseHandler;

/*
 
 Note sur la classe, la variable _status est conserv√© afin d'√™tre √† jour,
 ce n'est pas pour conserv√© un historique
 
 */

public class MMAsyncImage {

    // Delegate
    private MMAsyncImageInterface _delegate;

    // Cache
    private String _cacheKey;
    private String _cacheValue;

    // L'image (commune au caches et ceux t√©l√©chargez)
    public Bitmap _img;

    // Le status de l'image
    private MMAsyncImageStatus _status = MMAsyncImageStatus.MMAsyncImageLoading;

    // Status de l'image
    public enum MMAsyncImageStatus {
        MMAsyncImageCached,
        MMAsyncImageFailed,
        MMAsyncImageFinished,
        MMAsyncImageLoading,
    }

    /*******************************************************************
     * MMASYNCIMAGEINTERFACE
     *******************************************************************/

    // Interface
    public interface MMAsyncImageInterface {
        public void MMAsyncImageDidFail(String status);
        public void MMAsyncImageDidFinish(MMAsyncImage asyncImg);
    }

    /*******************************************************************
     * MMASYNCIMAGE
     *******************************************************************/

    public MMAsyncImage(String urlString, MMAsyncImageInterface delegate, Bitmap defaultImg, String key, String value) {
        _delegate = delegate;
        _cacheKey = key;
        _cacheValue = value;

        // On a cache hit the delegate is called before this constructor returns, and no download
        // is started.
        _img = MMCache.getImage(_cacheKey, _cacheValue);
        if (_img != null) {
            _status = MMAsyncImageStatus.MMAsyncImageCached;
            if (_delegate != null) {
                _delegate.MMAsyncImageDidFinish(this);
            }
            return;
        }

        // The default image stays in _img until a download succeeds, and it also stays after a
        // failure.
        _img = defaultImg;

        // Exactly one of the two callbacks below sets the final status; until then the status
        // stays Loading.
        MMASIHTTPManager.get(urlString, new BinaryHttpResponseHandler() {
			@Override
			public void onFailure(Throwable ex, byte[] bytes) {
				_status = MMAsyncImageStatus.MMAsyncImageFailed;
				if (_delegate != null) _delegate.MMAsyncImageDidFail(ex.toString());
			}

			@Override
			public void onSuccess(byte[] bytes) {
				// The decoded bitmap replaces the default image and is stored in the cache under
				// the same key and value used for the lookup.
				// Bytes that do not decode as an image are a failure, and the default image stays.
				Bitmap img = MMBitmap.getBitmapFromByte(bytes);
				if (img == null) {
					onFailure(new IllegalArgumentException("Not an image"), bytes);
					return;
				}
				_img = img;
				MMCache.putImage(_img, _cacheKey, _cacheValue);

	            _status = MMAsyncImageStatus.MMAsyncImageFinished;
	            if (_delegate != null) _delegate.MMAsyncImageDidFinish(MMAsyncImage.this);
			}
		});
    }

    public boolean isCached() { return _status == MMAsyncImageStatus.MMAsyncImageCached; }
    public boolean isFailed() { return _status == MMAsyncImageStatus.MMAsyncImageFailed; }
    public boolean isFinished() { return _status == MMAsyncImageStatus.MMAsyncImageFinished; }
    /**
     * True for both a cache hit and a finished download, but not for a failure.
     */
    public boolean isLoaded() { return( isCached() || isFinished() ); }
    public boolean isLoading() { return _status == MMAsyncImageStatus.MMAsyncImageLoading; }
}
