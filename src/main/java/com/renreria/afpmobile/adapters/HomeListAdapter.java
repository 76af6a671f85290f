/*
 * Lists the topics placed on the home screen as rows, each with a preview image, a language icon,
 * a title and a headline, and turns the last position into an add-topics row. Tapping a topic row
 * opens its article list, and tapping the add row opens the topic picker. Both do a replace into
 * R.id.frag with slide animations and a back stack entry.
 */
package com.renreria.afpmobile.adapters;

import android.content.Context;
import android.os.Bundle;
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

import com.renreria.afpmobile.R;
import com.renreria.afpmobile.fragments.AddtopicFragment;
import com.renreria.afpmobile.fragments.TopicListFragment;
import com.renreria.afpmobile.model.Topic;
import com.renreria.afpmobile.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.LinkedHashMap;

public class HomeListAdapter extends BaseAdapter {

    /**
     * Iteration order sets row order. The value at the last position is never shown, because that
     * slot is the add row.
     */
    private LinkedHashMap<String, Topic> topics;
    private FragmentActivity activity;

    /**
     * View type ids returned by getItemViewType. They must stay below getViewTypeCount, which is
     * 2.
     */
    private final int NORMAL_ITEM = 0;
    private final int ADDTOPIC_ITEM = 1;

    public HomeListAdapter(LinkedHashMap<String, Topic> newTopics, FragmentActivity activity) {
        this.topics = newTopics;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        // Copies all values to an array on each call, so each lookup is linear in the number of
        // topics.
        return topics.values().toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shared by every add row, since it reads no row state.
     */
    private View.OnClickListener addTopicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_fragment_in, R.anim.slide_fragment_out);
            // Fragment.instantiate builds the fragment from its class name with no arguments.
            ft.replace(R.id.frag, Fragment.instantiate(activity, AddtopicFragment.class.getName()), "addtopic").addToBackStack("addtopic");
            ft.commit();

        }

    };

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 4 topics, positions 0 to 2 are topic rows and position 3 is the add row.
        // With 1 topic, the only row is the add row.
        return position == getCount() - 1 ? ADDTOPIC_ITEM : NORMAL_ITEM;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {

        // Fetched for every position, the add row included, though only topic rows use it.
        Topic topic = (Topic) getItem(position);

        ChildHolder holder;

        if (convertview == null) {

            // Both view types inflate one layout that holds a topic part and an add part. Each
            // type shows one part and hides the other.
            convertview = View.inflate(parent.getContext(), R.layout.home_list_item, null);

            View v1 = convertview.findViewById(R.id.list_item_layout);
            holder = new ChildHolder();

            holder.bg = (ImageView) v1.findViewById(R.id.list_item_img);
            holder.iconLang = (ImageView) v1.findViewById(R.id.list_item_langImg);
            holder.description = (TextView) v1.findViewById(R.id.list_item_topicDescription);
            holder.title = (TextView) v1.findViewById(R.id.list_item_topicTitle);
            holder.mainLayout = (RelativeLayout) v1.findViewById(R.id.list_item_main);
            holder.addtopicsLayout = (LinearLayout) v1.findViewById(R.id.listitem_add);

            convertview.setTag(holder);

        } else {
            holder = (ChildHolder) convertview.getTag();
        }

        if (getItemViewType(position) == NORMAL_ITEM) loadTopicView(holder, topic, parent.getContext());
        else {

            holder.mainLayout.setVisibility(RelativeLayout.GONE);
            holder.addtopicsLayout.setVisibility(LinearLayout.VISIBLE);
            // The add row's click target is its add layout, while topic rows use the main layout.
            holder.addtopicsLayout.setOnClickListener(addTopicClickListener);

        }

        return convertview;

    }

    class ChildHolder {
        ImageView bg;
        ImageView iconLang;
        TextView description;
        TextView title;
        RelativeLayout mainLayout;
        LinearLayout addtopicsLayout;
    }

    private void loadTopicView(ChildHolder child, Topic topic, Context context) {

        // Captured by the click listener set below, which is replaced on every bind.
        final String topicUID = topic.getUno();
        final String topicTitle = topic.getTitle();

        child.mainLayout.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the add part's space in the layout, unlike the GONE used in the add-row
        // branch.
        child.addtopicsLayout.setVisibility(LinearLayout.INVISIBLE);

        // Appending "" shows "null" for a missing title instead of failing.
        child.title.setText(topic.getTitle() + "");
        child.iconLang.setImageResource(Utils.getRightLanguageIcon(topic.getLang()));

        // With no headline the description is emptied.
        if (topic.getHeadLine() != null) child.description.setText(topic.getHeadLine());
        else child.description.setText("");

        // A recycled row drops the image it shows or still loads. With no preview, or no image
        // URL, it keeps the default image.
        Glide.clear(child.bg);
        child.bg.setImageResource(R.drawable.default_img);
        if (topic.getPreview() != null) {

            if (topic.getPreview().getImgQuickLook() != null) {

                // Quick-look images fill the row cropped. Logos are fitted and requested at their
                // own width and height.
                child.bg.setScaleType(ImageView.ScaleType.CENTER_CROP);

                Glide.with(context)
                        .load(topic.getPreview().getImgQuickLook())
                        .placeholder(R.drawable.default_img)
                        .animate(R.anim.fade_in)
                        .into(child.bg);

            } else if (topic.getPreview().getLogoLook() != null) {

                child.bg.setScaleType(ImageView.ScaleType.FIT_CENTER);

                Glide.with(context)
                        .load(topic.getPreview().getLogoLook())
                        .placeholder(R.drawable.default_img)
                        .fitCenter()
                        .override(topic.getPreview().getLogoWidth(), topic.getPreview().getLogoHeight())
                        .animate(R.anim.fade_in)
                        .into(child.bg);

            }
        }

        child.mainLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                Fragment frag = new TopicListFragment();

                Bundle b = new Bundle();
                b.putString("topicUID", topicUID);
                b.putString("title", topicTitle);
                frag.setArguments(b);

                ft.setCustomAnimations(R.anim.slide_fragment_in, R.anim.slide_fragment_out);
                ft.replace(R.id.frag, frag, "topiclist").addToBackStack("topiclist");
                // The back stack entry lets back return to the home list.
                ft.commit();

            }
        });

    }

}
