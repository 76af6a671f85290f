/*
 * Binds a list of articles to list rows and picks one of two row layouts per position: a header
 * layout at position 0 when the flag passed in is true, otherwise the item layout. getView reuses
 * recycled rows through a ViewHolder kept in the view tag. It writes a time-stamped title with the
 * title part in bold, the first news line as the description, and an image from the first bag item
 * loaded by Glide. For non-header rows it also shows a video marker. refreshAdapter swaps the list
 * and the flag, then asks the list to redraw.
 */
package com.renreria.afpmobile.adapters;

import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.afpmobile.R;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.TopicPreview;
import com.renreria.afpmobile.utils.RecyclingImageView;
import com.renreria.afpmobile.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class TopicListAdapter extends BaseAdapter {

	/**
	 * The caller's list reference is kept and read directly by getCount and getItem, so it must
	 * not be null.
	 */
	private  ArrayList<Article> articles;
	/**
	 * When true, position 0 is drawn with the header layout instead of the item layout.
	 */
	private boolean hideFirstElement;
	/**
	 * View type ids must stay within 0 to getViewTypeCount() - 1, which is why they are 0 and 1.
	 */
	private final int TYPE_HEADER = 0;
	private final int TYPE_ITEM = 1;
	public TopicListAdapter( ArrayList<Article> mArticles,boolean hidefirst){
		 this.articles = mArticles;
		 hideFirstElement = hidefirst;
	}
 

	@Override
	public int getCount() {
		
		return articles.size();
	}

	@Override
	public Object getItem(int pos) {
		return articles.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		
		// The id is just the position, so ids change when the list is refreshed or reordered.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Article currItem = (Article) getItem(position);
		SpannableString dateSpan = null;
		int spanDate = 0 ;
		int spanTitle = 0 ;

		ViewHolder holder;
		// The type is resolved first so that a fresh row is inflated from the right layout.
		// Because the view type count is 2, a recycled convertView always comes from the same
		// type.
		int type  = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			// The header layout has no description or video views, so holder.desc and holder.video
			// stay null for header rows.
			if( type == TYPE_HEADER ){
			   convertView = View.inflate(parent.getContext(), R.layout.topiclist_header, null);
			   holder.title = (TextView) convertView.findViewById(R.id.topiclist_header_title);
			   holder.img =  (RecyclingImageView) convertView.findViewById(R.id.topiclist_header_img);
			}else{
				convertView = View.inflate(parent.getContext(), R.layout.topiclist_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.topiclist_item_title);
				holder.desc = (TextView) convertView.findViewById(R.id.topiclist_item_desc);
				holder.img =  (RecyclingImageView) convertView.findViewById(R.id.topiclist_item_img);
				holder.video =  (ImageView) convertView.findViewById(R.id.topiclist_item_video);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String date = Utils.getRightDateFormat(currItem.getPublished(), "HH:mm:ss");
		spanDate = date.length();
		// A header with a null title builds no span, so its title view is left unchanged.
		if( type == TYPE_HEADER ){
			if( currItem.getTitle() != null) {
				dateSpan = new SpannableString(date +" - "+currItem.getTitle());
				spanTitle = dateSpan.length();
			}
		}else{
			dateSpan = new SpannableString(date +" - "+currItem.getTitle());
			spanTitle = dateSpan.length();
			// The description is the first news entry if it exists and is non-null. Otherwise it
			// is cleared so a recycled row does not keep earlier text.
			if( currItem.getNews() != null && currItem.getNews().size() > 0 && currItem.getNews().get(0)!= null ){
				holder.desc.setText(currItem.getNews().get(0));
			}else{
				holder.desc.setText("");
			}
		}


		if( dateSpan != null ){
			// Bold starts after the date and the three-character " - " separator and runs to the
			// end. For example, "12:30:05 - Foo" has spanDate 8 and length 14, so characters 11 to
			// 14 ("Foo") are bold.
			dateSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), spanDate + 3, spanTitle, 0);
			holder.title.setText(dateSpan);
		}

		// A recycled row drops the image it shows or still loads, and the video marker; with no
		// picture it keeps the default image.
		Glide.clear(holder.img);
		holder.img.setImageResource(R.drawable.default_img);
		if( holder.video != null )
			holder.video.setVisibility(View.GONE);
		// Only the first bag item supplies the image: its quick-look image is preferred, then its
		// logo.
		if( currItem.getBagItem() != null && currItem.getBagItem().size() > 0 )
		{
			if( currItem.getBagItem().get(0).getImgQuickLook() != null ){
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Glide.with( parent.getContext() )
						.load( currItem.getBagItem().get(0).getImgQuickLook() )
						.placeholder(R.drawable.default_img)
						.animate( R.anim.fade_in)
						.fitCenter()
						.into( holder.img );
			}else if( currItem.getBagItem().get(0).getLogoLook() != null ){
				// The logo is fitted rather than cropped and loaded at the logo's own width and
				// height.
				holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Glide.with(parent.getContext())
						.load(currItem.getBagItem().get(0).getLogoLook())
						.override(currItem.getBagItem().get(0).getLogoWidth(), currItem.getBagItem().get(0).getLogoHeight())
						.placeholder(R.drawable.default_img)
						.animate(R.anim.fade_in)
						.fitCenter()
						.into(holder.img);
			}


			// Any bag item with a video shows the marker, but only on non-header rows.
			for( TopicPreview preview  : currItem.getBagItem() ){
				if( preview.getVideo() != null && holder.video != null && type != TYPE_HEADER )
					holder.video.setVisibility(View.VISIBLE);
			}


		}
		 

		return convertView;
	}

	   @Override
	    public int getItemViewType(int position) {
	        // Forcer le header pour le premier item si requis
	        return hideFirstElement && position == 0 ? TYPE_HEADER : TYPE_ITEM;
	    }
	   
	   /**
	    * Two layouts, matching TYPE_HEADER and TYPE_ITEM.
	    */
	   @Override
	    public int getViewTypeCount() {
	        // retourner le nombre total des layouts
	        return 2;
	    }
	   
	/**
	 * The list and flag are replaced together before notifyDataSetChanged, so the redraw sees the
	 * new header choice.
	 */
	public void refreshAdapter( ArrayList<Article> mArticles, boolean hidefirst){
		this.articles = mArticles;
		hideFirstElement = hidefirst;
		notifyDataSetChanged();
	}

	/**
	 * Cached child views stored as the row's tag; desc and video are null for header rows.
	 */
	static class ViewHolder{
		 TextView title;
		 TextView desc;
		 RecyclingImageView img;
		 ImageView video;
	}
}
