/*
 * Shows topics as grid tiles, each with a preview image, a language icon and a mark telling
 * whether the topic is on the home screen. An entry named "add" becomes the add-topics tile
 * instead. Home membership is read once per topic list into a position-keyed map. A tap lays a
 * blurred snapshot and a two-action menu over the tile: one action opens the topic's article list,
 * the other adds it to home or removes it through Utils, then updates the map and the icon.
 * refreshAdapter swaps in a new topic map and rebuilds the membership map.
 */
package com.renreria.afpmobile.adapters;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renreria.afpmobile.R;
import com.renreria.afpmobile.fragments.TopicListFragment;
import com.renreria.afpmobile.model.Topic;
import com.renreria.afpmobile.utils.RecyclingImageView;
import com.renreria.afpmobile.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.LinkedHashMap;

@SuppressLint("UseSparseArrays")
public class GridMainAdapter extends BaseAdapter {

    /**
     * Its iteration order fixes each topic's position, both here and in map.
     */
    private LinkedHashMap<String, Topic> topics;
    /**
     * Maps an adapter position to whether that topic is on the home screen. Keys follow the
     * iteration order of topics at construction time or at the last refreshAdapter.
     */
    private HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
    /**
     * Used for the fragment transactions, strings and toasts of the tile menu.
     */
    private FragmentActivity activity;
    /**
     * Created on the constructing thread, so the delayed menu hiding runs on that thread's looper.
     * Construction must therefore happen on a thread with a Looper, such as the main thread.
     */
    private Handler handler;

    public GridMainAdapter(FragmentActivity activity, LinkedHashMap<String, Topic> newTopics) {

        this.topics = newTopics;
        this.activity = activity;

        handler = new Handler();

        // Topics saved for the default language. A saved entry whose preferred value is "1" is on
        // the home screen.
        LinkedHashMap<String, Topic> myTopics = Utils.getHashMapTopicsByLang(Utils.getDefautLang());

        int i = 0;

        // Walks topics in iteration order so that i matches adapter positions. Example: topics A,
        // B and C, where only A is saved with preferred "1", give map {0=true, 1=false, 2=false}.
        // A topic missing from the saved set, or saved with a null preferred value, maps to false.
        for (Topic t : topics.values()) {

            if (myTopics.containsKey(t.getUno()) && myTopics.get(t.getUno()).getPreferred() != null) {
                map.put(i, myTopics.get(t.getUno()).getPreferred().equals("1"));
            } else map.put(i, false);
            i++;
        }
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        // Copies all values to an array on each call, so a lookup costs time linear in the number
        // of topics.
        return topics.values().toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        RecyclingImageView bg;
        ImageView iconLang;
        TextView description;
        TextView title;
        LinearLayout addtopicsLayout;
        RelativeLayout bottomBar;
        ImageView iconAddToTopics;
        ImageView shadow;
        RelativeLayout menu;
        RelativeLayout mainLayout;
        /**
         * Set only when the view is first inflated, so a recycled tile keeps the uno of the topic
         * it was inflated for.
         */
        String uno;
    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent) {

        final Topic topic = (Topic) getItem(position);

        ViewHolder holder;

        if (convertview == null) {

            convertview = View.inflate(parent.getContext(), R.layout.grid_item, null);

            holder = new ViewHolder();

            holder.bg = (RecyclingImageView) convertview.findViewById(R.id.grid_item_img);
            holder.iconLang = (ImageView) convertview.findViewById(R.id.grid_item_langImg);
            holder.description = (TextView) convertview.findViewById(R.id.grid_item_topicDescription);
            holder.title = (TextView) convertview.findViewById(R.id.grid_item_topicTitle);
            holder.addtopicsLayout = (LinearLayout) convertview.findViewById(R.id.grid_item_add);
            holder.mainLayout = (RelativeLayout) convertview.findViewById(R.id.grid_item_main);
            holder.bottomBar = (RelativeLayout) convertview.findViewById(R.id.grid_item_bottomBar);
            holder.iconAddToTopics = (ImageView) convertview.findViewById(R.id.grid_item_addtohome);
            holder.shadow = (ImageView) convertview.findViewById(R.id.grid_item_addtohome_shadow);
            holder.menu = (RelativeLayout) convertview.findViewById(R.id.grid_item_menu);

            holder.uno = topic.getUno();

            convertview.setTag(holder);

        } else {
            holder = (ViewHolder) convertview.getTag();
        }

        // A recycled tile may still show an open menu and shadow from an earlier tap, so both are
        // hidden before binding.
        holder.shadow.setVisibility(View.INVISIBLE);
        holder.menu.setVisibility(RelativeLayout.GONE);

        // An entry named "add" is a placeholder for the add-topics tile rather than a real topic.
        if (topic.getName() != null && topic.getName().equals("add")) {
            holder.mainLayout.setVisibility(RelativeLayout.GONE);
            holder.addtopicsLayout.setVisibility(LinearLayout.VISIBLE);
            holder.menu.setVisibility(RelativeLayout.GONE);
        } else {

            // Any exception while binding is caught and ignored. The row then stays partly bound.
            try {

                holder.mainLayout.setVisibility(RelativeLayout.VISIBLE);
                holder.addtopicsLayout.setVisibility(LinearLayout.GONE);
                // Appending "" turns a null title into the text "null" instead of failing.
                holder.title.setText(topic.getTitle() + "");
                holder.description.setText(topic.getPreview() == null ? "" : topic.getPreview().getCaption());

                holder.iconLang.setImageResource(Utils.getRightLanguageIcon(topic.getLang()));

                // A position missing from map, such as one beyond the list present when map was
                // built, shows the plus icon.
                if (map.containsKey(position) && map.get(position)) holder.iconAddToTopics.setImageResource(R.drawable.addtopics_checked);
                else holder.iconAddToTopics.setImageResource(R.drawable.addtopics_plus);

                holder.bottomBar.setVisibility(View.INVISIBLE);
                holder.iconAddToTopics.setVisibility(View.VISIBLE);

                // A fresh listener is set on each bind, so it always acts on the topic and
                // position bound last.
                convertview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (((ViewHolder) v.getTag()).uno.equals(holder.uno)) {

                            // Hides the menu and shadow 3 seconds after this tap. Each tap posts
                            // its own runnable, so if a second tap comes 2 seconds after the
                            // first, the first runnable hides the new menu 1 second later.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    holder.menu.setVisibility(RelativeLayout.GONE);
                                    holder.shadow.setVisibility(ImageView.GONE);

                                }
                            }, 3 * 1000);

                            // Snapshots the tile as it is drawn now. The blurred copy is shown
                            // under the menu.
                            v.setDrawingCacheEnabled(true);
                            v.buildDrawingCache();

                            Bitmap bm = v.getDrawingCache();

                            holder.shadow.setImageBitmap(Utils.fastblur(bm, 20));

                            holder.shadow.setVisibility(ImageView.VISIBLE);
                            holder.menu.setVisibility(RelativeLayout.VISIBLE);
                            holder.menu.setKeepScreenOn(true);

                            // The second action's icon and label follow current membership: remove
                            // when the topic is on home, add otherwise.
                            if (map.containsKey(position) && (map.get(position))) {
                                ((ImageView) holder.menu.findViewById(R.id.grid_menu_modifier)).setImageResource(R.drawable.grid_menu_supprimer);
                                ((TextView) holder.menu.findViewById(R.id.grid_menu_modifiertext)).setText(activity.getString(R.string.supprimerbuildboard));
                            } else {
                                ((ImageView) holder.menu.findViewById(R.id.grid_menu_modifier)).setImageResource(R.drawable.grid_menu_ajouter);
                                ((TextView) holder.menu.findViewById(R.id.grid_menu_modifiertext)).setText(activity.getString(R.string.ajouterbuildboard));
                            }

                            holder.menu.findViewById(R.id.grid_item_layout_voir).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    holder.menu.setVisibility(RelativeLayout.GONE);
                                    holder.shadow.setVisibility(ImageView.GONE);

                                    // Opens the topic's article list with its uno and title. The
                                    // back stack entry lets back return to the grid.
                                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                                    Fragment frag = new TopicListFragment();

                                    Bundle b = new Bundle();
                                    b.putString("topicUID", topic.getUno());
                                    b.putString("title", topic.getTitle());
                                    frag.setArguments(b);

                                    ft.setCustomAnimations(R.anim.slide_fragment_in, R.anim.slide_fragment_out);
                                    ft.replace(R.id.frag, frag, "topiclist").addToBackStack("topiclist");
                                    ft.commit();
                                    // Runs the commit at once instead of on a later pass of the
                                    // main loop.
                                    activity.getSupportFragmentManager().executePendingTransactions();

                                }
                            });

                            holder.menu.findViewById(R.id.grid_item_layout_modifier).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Toggles membership. Utils persists the change, then map and
                                    // the icon are updated so that later binds and menus for this
                                    // position agree.
                                    if (map.containsKey(position) && (map.get(position))) {

                                        Utils.removeTopicFromHome(topic);

                                        map.put(position, false);

                                        holder.iconAddToTopics.setImageResource(R.drawable.addtopics_plus);

                                        holder.menu.setVisibility(RelativeLayout.GONE);
                                        holder.shadow.setVisibility(ImageView.GONE);

                                        Toast.makeText(activity, R.string.suppression_topic, Toast.LENGTH_SHORT).show();

                                    } else {

                                        Utils.addTopicToHome(topic);

                                        map.put(position, true);

                                        holder.iconAddToTopics.setImageResource(R.drawable.addtopics_checked);

                                        holder.menu.setVisibility(RelativeLayout.GONE);
                                        holder.shadow.setVisibility(ImageView.GONE);

                                        Toast.makeText(activity, R.string.ajout_topic, Toast.LENGTH_SHORT).show();

                                    }

                                }
                            });

                        }

                    }
                });

                // The quick-look image is preferred and the logo is the fallback. A recycled tile
                // drops the image it shows or still loads; with neither, or no preview, bg keeps
                // the default image.
                Glide.clear(holder.bg);
                holder.bg.setImageResource(R.drawable.default_img);
                if (topic.getPreview() != null && topic.getPreview().getImgQuickLook() != null) {

                    holder.bg.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // centerCrop on the request matches the view's CENTER_CROP, so the quick-look
                    // image fills the tile.
                    Glide.with(parent.getContext())
                            .load(topic.getPreview().getImgQuickLook())
                            .placeholder(R.drawable.default_img).centerCrop()
                            .animate(R.anim.fade_in)
                            .into(holder.bg);

                } else if (topic.getPreview() != null && topic.getPreview().getLogoLook() != null) {

                    // FIT_CENTER is set on the view. The request's centerCrop and its override to
                    // the logo's own width and height shape the loaded bitmap, and
                    // DiskCacheStrategy.SOURCE caches the downloaded original.
                    holder.bg.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    Glide.with(parent.getContext())
                            .load(topic.getPreview().getLogoLook())
                            .placeholder(R.drawable.default_img)
                            .centerCrop()
                            .animate(R.anim.fade_in)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .override(topic.getPreview().getLogoWidth(), topic.getPreview().getLogoHeight())
                            .into(holder.bg);

                }
            } catch (Exception e) {

            }

        }

        // Returns the tile even when binding inside the try threw, so the grid still gets a view
        // for the position.
        return convertview;

    }

    /**
     * Clears the previously held map, which is the caller's instance, before switching to the new
     * one. Passing the same instance again leaves the adapter empty. The position map is rebuilt
     * for the new topics, as the constructor builds it.
     */
    public void refreshAdapter(LinkedHashMap<String, Topic> newTopics) {
        topics.clear();
        this.topics = newTopics;
        // A temporary adapter is built only for its map, which reads the saved home topics again
        // for newTopics.
        map = new GridMainAdapter(activity, newTopics).map;
        // Makes the grid call getView again for every visible position, using the new topics and
        // map.
        notifyDataSetChanged();
    }

}
