/*
 * Binds a list of articles to carousel tiles, each showing the title, the publish time and the
 * first bag item's high-def image. Views are inflated once and their children are cached in a
 * ViewHolder tag, so a recycled view only rebinds data. The pager adapter also reads this adapter,
 * and it calls getView with no view to reuse.
 */
package com.renreria.afpmobile.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.afpmobile.R;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class CarousselAdapter extends BaseAdapter {

    private ArrayList<Article> articles;

    public CarousselAdapter(ArrayList<Article> list) {
        this.articles = list;
    }

    /**
     * Returns the held list itself, not a copy. The pager puts it into the article screen's
     * arguments.
     */
    public ArrayList<Article> getArticles() {
        return this.articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays stable only while the list is not
        // reordered.
        return position;
    }

    private static class ViewHolder {
        ImageView background;
        TextView title;
        TextView time;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Article article = (Article) getItem(position);

        ViewHolder holder;

        if (convertView == null) {

            // Inflated with no parent, so layout params from the root of the layout file are not
            // applied.
            convertView = View.inflate(parent.getContext(), R.layout.caroussel_item, null);

            holder = new ViewHolder();

            holder.background = (ImageView) convertView.findViewById(R.id.caroussel_item_bg);
            holder.time = (TextView) convertView.findViewById(R.id.caroussel_item_time);
            holder.title = (TextView) convertView.findViewById(R.id.caroussel_item_title);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(article.getTitle());
        holder.time.setText(Utils.getRightDateFormat(article.getPublished(), "HH:mm:ss"));

        // Width and height both take the same dimension, so the image is bounded by a square of
        // that size.
        holder.background.setMaxWidth(parent.getResources().getDimensionPixelSize(R.dimen.image_caroussel_size));
        holder.background.setMaxHeight(parent.getResources().getDimensionPixelSize(R.dimen.image_caroussel_size));

        // An image is loaded only when the first bag item exists and has a high-def URL. In every
        // other case the default image is set directly, so a reused view never shows an earlier
        // article's picture.
        if (article.getBagItem() != null && article.getBagItem().size() > 0 && article.getBagItem().get(0) != null && article.getBagItem().get(0).getImgHighDef() != null) {

            // FIT_XY stretches the loaded image to fill the tile and ignores its aspect ratio.
            holder.background.setScaleType(ImageView.ScaleType.FIT_XY);

            Glide.with(parent.getContext())
                    .load(article.getBagItem().get(0).getImgHighDef())
                    .placeholder(R.drawable.default_img).animate(R.anim.fade_in)
                    .into(holder.background);

        } else holder.background.setImageResource(R.drawable.default_img);

        return convertView;

    }
}
