/*
 * Builds the side menu from one list: a navigation header, the navigation entries, a language
 * header, then the language entries. The two header rows are added to the list's count, and
 * getView maps each position around them to a list index. withMenu decides whether the list's
 * first entry is kept, and so where the second header falls.
 */
package com.renreria.afpmobile.adapters;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.afpmobile.R;
import com.renreria.afpmobile.model.MenuLateral;
import com.tellalix.mvolveappcore.MMApplication;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    private ArrayList<MenuLateral> list;
    private Typeface policeHeader, policeItem;
    /**
     * Also sets the position of the language header: 6 when the first entry is kept, 5 when it is
     * not.
     */
    private boolean withMenu = false;

    public MenuAdapter(ArrayList<MenuLateral> mList, Typeface typeHeader, Typeface typeItem, boolean withMenu) {

        this.list = mList;
        this.policeHeader = typeHeader;
        this.policeItem = typeItem;
        this.withMenu = withMenu;

        // Removes the first entry from the caller's own list, not a copy. An empty list makes this
        // throw.
        if (!withMenu) list.remove(0);

    }

    @Override
    public int getCount() {
        // Adds two for the header rows. Example: 9 entries give 11 rows.
        return list.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Takes a list index, not a row position. getView converts the position before calling it.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every row is inflated fresh and convertView is ignored, so headers and items never reuse
        // each other's layout.
        View itemView = null;

        if (position == 0) {

            itemView = View.inflate(parent.getContext(), R.layout.menulateral_header, null);
            TextView header = (TextView) itemView.findViewById(R.id.menulateral_header);
            header.setText(parent.getContext().getString(R.string.navigation));
            header.setTypeface(policeHeader);

        } else if ((withMenu && position == 6) || (!withMenu && position == 5)) {

            itemView = View.inflate(parent.getContext(), R.layout.menulateral_header, null);
            TextView header = (TextView) itemView.findViewById(R.id.menulateral_header);
            header.setText(parent.getContext().getString(R.string.chooselang));
            header.setTypeface(policeHeader);

        } else {

            itemView = View.inflate(parent.getContext(), R.layout.menulateral_item, null);

            int finalposition = 0;

            // Example with withMenu: rows 1 to 5 map to indexes 0 to 4, and row 7 maps to index 5.
            // Without it: rows 1 to 4 map to indexes 0 to 3, and row 6 maps to index 4.
            if (withMenu) {
                if (position > 0 && position < 6) finalposition = position - 1;
                if (position > 6) finalposition = position - 2;
            } else {
                if (position > 0 && position < 5) finalposition = position - 1;
                if (position > 5) finalposition = position - 2;
            }

            MenuLateral menu = (MenuLateral) getItem(finalposition);

            ((ImageView) itemView.findViewById(R.id.menulateral_img)).setImageResource(menu.getDrawable());
            ((TextView) itemView.findViewById(R.id.menulateral_title)).setText(menu.getName());
            ((TextView) itemView.findViewById(R.id.menulateral_title)).setTypeface(policeItem);

            // The row before the language header and the last row hide their separators.
            if (withMenu) {
                if (position == 5 || position == getCount() - 1) itemView.findViewById(R.id.menulateral_item_separator).setVisibility(ImageView.INVISIBLE);
            } else {
                if (position == 4 || position == getCount() - 1) itemView.findViewById(R.id.menulateral_item_separator).setVisibility(ImageView.INVISIBLE);
            }

            // A check mark appears on the language entry whose value equals the saved lang
            // setting, which falls back to "en".
            if (menu.isItemLang() && menu.getValueLang().equals(MMApplication.getStringSetting("lang", "en"))) itemView.findViewById(R.id.menulateral_check).setVisibility(ImageView.VISIBLE);

        }

        return itemView;

    }

}
