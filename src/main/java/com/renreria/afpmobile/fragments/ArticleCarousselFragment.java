/*
 * Shows one image, whose URL comes from the "image" argument, in a zoomable PhotoView. Glide loads
 * the image, showing the default drawable until it arrives and then fading it in.
 */
package com.renreria.afpmobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.afpmobile.R;
import com.bumptech.glide.Glide;

import uk.co.senab.photoview.PhotoView;

public class ArticleCarousselFragment extends Fragment{

	private String link;
	private PhotoView img;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.article_caroussel_frag, null);
		img = (PhotoView) view.findViewById(R.id.articlecaroussel_img);
		link = getArguments().getString("image");
	
		// Glide.with(this) ties the request to this fragment's lifecycle, so the load stops with
		// the fragment.
		Glide.with(this)
		.load(link)
		.placeholder(R.drawable.default_img)
		.animate(R.anim.fade_in)
		.into(img);
		return view;
	}
}
