/*
 * Hosts the hybrid app's web content as one MMHybridFragment per link inside the R.id.frag
 * container, keeping them in a map keyed by that link and switching by hiding every fragment and
 * then showing one. onCreate must run first: it creates the map and the fragment for the first
 * configured tab URL, and it sets the link field that getActiveFragment and onKeyDown read. The
 * options menu is rebuilt from the configured tab names and icons. The back key cancels a load,
 * steps back in history, or asks for a second press within one second before the activity lets it
 * through. The nested WebViewAnimation turns a stored animation code, duration and curve into
 * Android animations for forward and back page changes.
 */
package com.tellalix.mvolveapphybrid;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.tellalix.mvolveappcore.MMActivity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This is the main activity that contain the menu and the website
 * 
 */
public class MMHybridActivity extends MMActivity {

	/**
	 * When true, onPrepareOptionsMenu leaves the menu untouched and returns false, so no menu is
	 * shown.
	 */
	private boolean _isMenuHidden = false;
	/**
	 * Keyed by the OPEN_NEW_LINK string from each fragment's arguments; the same string is also
	 * used as the fragment's tag in the manager. Stays null until onCreate runs.
	 */
	private HashMap<String, MMHybridFragment> frags;
	/**
	 * Set by a first back press that has nothing left to undo, and cleared again by a timer 1000
	 * ms later; while it is set, the next back press leaves the activity.
	 */
	private boolean mustquit = false;
	/**
	 * Key of the fragment last passed to addFragtoHashMap or created in onCreate.
	 */
	private String link;



	public boolean getIsMenuHidden() {
		return _isMenuHidden;
	}


	public void setIsMenuHidden(boolean ismenuhidden) {
		this._isMenuHidden = ismenuhidden;

	}

	public HashMap<String, MMHybridFragment> getFrags() {
		return frags;
	}
	
	/**
	 * The fragment's arguments must hold OPEN_NEW_LINK. If that link is already mapped, the cached
	 * fragment is shown and the one passed in is neither added nor stored. Otherwise the new
	 * fragment is added on top without hiding the others. In both cases link becomes the active
	 * key.
	 */
	public void addFragtoHashMap(MMHybridFragment frag){
		link = frag.getArguments().getString(MMActivity.OPEN_NEW_LINK);
		if (frags.containsKey(link)) {
			
			// Each hide is committed as its own transaction, one per stored fragment, before the
			// show is committed.
			for (MMHybridFragment mFrag : frags.values())
				getSupportFragmentManager().beginTransaction().hide(mFrag).commit();
			getSupportFragmentManager().beginTransaction().show(frags.get(link)).commit();

		} 
		else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.frag, frag, link).commit();
			frags.put(link, frag);
		}
	}

	/**
	 * Returns null for a link that has no stored fragment.
	 */
	public MMHybridFragment getFragFromHashMap(String link){
		return getFrags().get(link);		
	}

	public MMHybridFragment getActiveFragment(){
		return frags.get(link);
	}

	/**
	 * The parameter shadows the field, so the active link used by getActiveFragment and onKeyDown
	 * stays as it was.
	 */
	public void showFrag(String link){
		for (MMHybridFragment mFrag : frags.values())
			getSupportFragmentManager().beginTransaction().hide(mFrag).commit();
		getSupportFragmentManager().beginTransaction().show(frags.get(link)).commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must contain the R.id.frag container that all fragment transactions here add
		// to.
		setContentView(R.layout.mvolveapphybrid_mmhybridfragment);
		

		frags = new HashMap<String, MMHybridFragment>();

		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		// Tab index 0 supplies the first page. Its URL becomes both the map key and the fragment
		// tag.
		link = app.getMMHybridConfigurationFile().getTabUrl(0);
		
        Bundle bundle = new Bundle();
        bundle.putString(MMActivity.OPEN_NEW_LINK, link);
        
		MMHybridFragment frag = new MMHybridFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		frag.setArguments(bundle);
		ft.add(R.id.frag, frag, link).commit();
		
		// Runs the committed add at once instead of later on the main thread's queue, so the
		// fragment is attached before onCreate returns.
		getSupportFragmentManager().executePendingTransactions();
		frags.put(link, frag);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// CookieSyncManager.getInstance throws unless createInstance has already run in this
		// process.
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * The menu is cleared and rebuilt on every call. Each item's id and order equal its tab index:
	 * names {"Home","News"} give items 0 and 1. The icon array needs at least as many entries as
	 * there are names. With exactly one tab the menu stays cleared and false is returned, so no
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

            boolean result = false;

            super.onPrepareOptionsMenu(menu);


            if (!_isMenuHidden)
            {
                    menu.clear();
                    MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
                    String[] names = app.getMMHybridConfigurationFile().getTabsNames();
                    Drawable[] icon = app.getItemsIcons();
                    if (names.length != 1)
                    {
                            for (int ii = 0; ii < names.length; ++ii)
                            {
                            	MenuItem item = menu.add(Menu.NONE, ii, ii, names[ii]);
                            	item.setIcon(icon[ii]);
                            }
                            result = true;
                    }
            }

            return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// When no fragment is stored under the active link, every key goes straight to the
		// superclass handler.
		MMHybridFragment frag = frags.get(link);
		if (frag != null)
		{
			// The toast is made on every key press but is shown only for the first back press of a
			// quit attempt.
			final Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				
				// While a page is loading, the menu key is consumed so the menu cannot open.
				if (frag.isLoading()) {
					return handled;
				}
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back is handled in priority order: stop a load, then go back in the fragment's
				// history, then quit on a second press, then arm the quit.
				if (frag.isLoading()) {
					frag.cancelLoading();
					return handled;
				} else if (frag.canGoBack()) {
					frag.goBack();
					return handled;
				} else if (mustquit) {
					toast.cancel();
					return super.onKeyDown(keyCode, event);
				} else {
					toast.setText(MMHybridApplication.getMMHybridApplication().getLocalizedString("mvolveapphybridQuit", ""));
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
					mustquit = true;
	
					// The runnable keeps the toast made on this press, so after 1000 ms it hides
					// that same toast and disarms the quit.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							toast.cancel();
							mustquit = false;
						}
					}, 1000);
					return handled;
				}
			}
		}

		handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Being Serializable lets an instance be stored in a Bundle or Intent extra. Code 0 means no
	 * animation; codes 5 and 6 and any unknown code get the default fade.
	 */
	public static class WebViewAnimation implements Serializable
	{
		private static final long serialVersionUID = -191083740548541345L;
		
		/**
		 * Curve codes choose the interpolator for non-flip animations. Unknown values fall back to
		 * linear.
		 */
		private final static int CurveEaseInOut = 0;
		private final static int CurveEaseIn = 1;
		private final static int CurveEaseOut = 2;
		private final static int CurveLinear = 3;
		
		private final static int XTRANSLATE_LEFT = 10;
		private final static int XTRANSLATE_RIGHT = 11;
		private final static int YTRANSLATE_BOTTOM = 12;
		private final static int YTRANSLATE_TOP = 13;
		private final static int FLIP_LEFT = 1;
		private final static int FLIP_TOP = 3;
		private final static int FLIP_RIGHT = 2;
		private final static int FLIP_BOTTOM = 4;
		private final static int FADE_IN = 7;
		private final static int ZOOM_IN = 8;
		private final static int ZOOM_OUT = 9;
		
		/**
		 * _duration is in whole seconds, multiplied by 1000 to give milliseconds.
		 */
		private int _animValue = 0;
		private int _duration = 0;
		private int _curve = 0;
		
		public WebViewAnimation()
		{
			_animValue = 0;
		}
		
		public WebViewAnimation(int animVal, int duration, int curve)
		{
			_animValue = animVal;
			_duration = duration;
			_curve = curve;
		}
		
		public boolean isWithoutAnimation()
		{
			return _animValue == 0;
		}
		
		public boolean isZoomOut()
		{
			return _animValue == ZOOM_OUT;
		}
		
		/**
		 * Flips run for half the configured time: with _duration 2, the out-flip runs for 1000 ms,
		 * and the in-flip starts after a 1000 ms offset and runs for another 1000 ms, so the two
		 * halves play one after the other.
		 */
		private void setDuration(Animation anim)
		{
			if (anim == null) return; // a zoom leaves the other side's view still
			if (_animValue == FLIP_BOTTOM || _animValue == FLIP_LEFT || _animValue == FLIP_RIGHT || _animValue == FLIP_TOP)
				anim.setDuration(_duration * 500);
			else
				anim.setDuration(_duration * 1000);
		}
		
		private void setInterpolator(Animation anim)
		{
			if (anim == null) return;
			Interpolator inter = null;
			// Flips always use a linear interpolator, whatever _curve holds.
			if (_animValue == FLIP_BOTTOM || _animValue == FLIP_LEFT || _animValue == FLIP_RIGHT || _animValue == FLIP_TOP)
				inter = new LinearInterpolator();
			else
			{
				switch(_curve)
				{
					case CurveEaseInOut:
						inter = new AccelerateDecelerateInterpolator();
						break;
					case CurveEaseIn:
						inter = new AccelerateInterpolator();
						break;
					case CurveEaseOut:
						inter = new DecelerateInterpolator();
						break;
					case CurveLinear:
						inter = new LinearInterpolator();
						break;
					default:
						inter = new LinearInterpolator();
				}
			}
			
			anim.setInterpolator(inter);
		}
		
		/**
		 * Animation for the incoming view on a forward change. RELATIVE_TO_PARENT fractions are
		 * widths or heights of the parent: XTRANSLATE_LEFT starts one width to the right and
		 * slides to 0. Returns null for ZOOM_OUT. Code 0 falls to the fade, so callers test
		 * isWithoutAnimation themselves.
		 */
		public Animation getInAnimation()
		{
			Animation anim = null;
			
			switch(_animValue)
			{
				case FADE_IN:
					anim = new AlphaAnimation(0,1);
					break;
				case ZOOM_IN:
					anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
							Animation.RELATIVE_TO_PARENT, 0.5f,
							Animation.RELATIVE_TO_PARENT, 0.5f);
					break;
				case ZOOM_OUT:
					
					break;
				case XTRANSLATE_LEFT:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case XTRANSLATE_RIGHT:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case YTRANSLATE_BOTTOM:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, -1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case YTRANSLATE_TOP:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case FLIP_LEFT:
					anim = new Rotate3dAnimation(90.0F, 0.0F, 0, true, true);
					// The in-flip waits for half the total time, in milliseconds, so the out-flip
					// can finish its half first.
					anim.setStartOffset(_duration * 1000 / 2);
					break;
				case FLIP_TOP:
					anim = new Rotate3dAnimation(90.0F, 0.0F, 0, true, false);
					anim.setStartOffset(_duration * 1000 / 2);
					break;
				case FLIP_RIGHT:
					anim = new Rotate3dAnimation(-90.0F, 0.0F, 0, true, true);
					anim.setStartOffset(_duration * 1000 / 2);
					break;
				case FLIP_BOTTOM:
					anim = new Rotate3dAnimation(-90.0F, 0.0F, 0, true, false);
					anim.setStartOffset(_duration * 1000 / 2);
					break;
				default:
					anim = new AlphaAnimation(0,1);
			}
			
			setDuration(anim);
			setInterpolator(anim);
			
			return anim;
		}
		
		/**
		 * Animation for the outgoing view on a forward change, matching getInAnimation:
		 * XTRANSLATE_LEFT moves from 0 to one width left, and ZOOM_OUT shrinks from full size to
		 * zero around the centre. Returns null for ZOOM_IN.
		 */
		public Animation getOutAnimation()
		{
			Animation anim = null;
			
			switch(_animValue)
			{
				case FADE_IN:
					anim = new AlphaAnimation(1,0);
					break;
				case ZOOM_IN:
					
					break;
				case ZOOM_OUT:
					anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.5f,
							Animation.RELATIVE_TO_PARENT, 0.5f);
					break;
				case XTRANSLATE_LEFT:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, -1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case XTRANSLATE_RIGHT:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case YTRANSLATE_BOTTOM:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 1.0f);
					break;
				case YTRANSLATE_TOP:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, -1.0f);
					break;
				case FLIP_LEFT:
					anim = new Rotate3dAnimation(0.0F, -90.0F, 0, true, true);
					break;
				case FLIP_TOP:
					anim = new Rotate3dAnimation(0.0F, -90.0F, 0, true, false);
					break;
				case FLIP_RIGHT:
					anim = new Rotate3dAnimation(0.0F, 90.0F, 0, true, true);
					break;
				case FLIP_BOTTOM:
					anim = new Rotate3dAnimation(0.0F, 90.0F, 0, true, false);
					break;
				default:
					anim = new AlphaAnimation(1,0);
			}
			
			setDuration(anim);
			setInterpolator(anim);
			
			return anim;
		}
		
		/**
		 * Incoming view when going back, with the direction reversed from getInAnimation:
		 * XTRANSLATE_LEFT now enters from one width on the left. Both zoom codes return null.
		 */
		public Animation getInAnimationBack()
		{
			Animation anim = null;
			
			switch(_animValue)
			{
				case FADE_IN:
					anim = new AlphaAnimation(0,1);
					break;
				case ZOOM_IN:
					
					break;
				case ZOOM_OUT:
					
					break;
				case XTRANSLATE_LEFT:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case XTRANSLATE_RIGHT:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case YTRANSLATE_BOTTOM:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case YTRANSLATE_TOP:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, -1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case FLIP_LEFT:
					anim = new Rotate3dAnimation(-90.0F, 0.0F, 0, true, true);
					anim.setStartOffset(_duration * 1000 / 2);
					break;
				case FLIP_TOP:
					anim = new Rotate3dAnimation(-90.0F, 0.0F, 0, true, false);
					anim.setStartOffset(_duration * 1000 / 2);
					break;
				case FLIP_RIGHT:
					anim = new Rotate3dAnimation(90.0F, 0.0F, 0, true, true);
					anim.setStartOffset(_duration * 1000 / 2);
					break;
				case FLIP_BOTTOM:
					anim = new Rotate3dAnimation(90.0F, 0.0F, 0, true, false);
					anim.setStartOffset(_duration * 1000 / 2);
					break;
				default:
					anim = new AlphaAnimation(0,1);
			}
			
			setDuration(anim);
			setInterpolator(anim);
			
			return anim;
		}
		
		/**
		 * Outgoing view when going back. ZOOM_IN shrinks the view, undoing the forward zoom-in,
		 * and ZOOM_OUT returns null. Since getInAnimationBack also returns null for ZOOM_OUT,
		 * going back from a zoom-out animates neither view.
		 */
		public Animation getOutAnimationBack()
		{
			Animation anim = null;
			
			switch(_animValue)
			{
				case FADE_IN:
					anim = new AlphaAnimation(1,0);
					break;
				case ZOOM_IN:
					anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.5f,
							Animation.RELATIVE_TO_PARENT, 0.5f);
					break;
				case ZOOM_OUT:
					
					break;
				case XTRANSLATE_LEFT:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case XTRANSLATE_RIGHT:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, -1.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					break;
				case YTRANSLATE_BOTTOM:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, -1.0f);
					break;
				case YTRANSLATE_TOP:
					anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 1.0f);
					break;
				case FLIP_LEFT:
					anim = new Rotate3dAnimation(0.0F, 90.0F, 0, true, true);
					break;
				case FLIP_TOP:
					anim = new Rotate3dAnimation(0.0F, 90.0F, 0, true, false);
					break;
				case FLIP_RIGHT:
					anim = new Rotate3dAnimation(0.0F, -90.0F, 0, true, true);
					break;
				case FLIP_BOTTOM:
					anim = new Rotate3dAnimation(0.0F, -90.0F, 0, true, false);
					break;
				default:
					anim = new AlphaAnimation(1,0);
			}
			
			setDuration(anim);
			setInterpolator(anim);
			
			return anim;
		}
	}
}
