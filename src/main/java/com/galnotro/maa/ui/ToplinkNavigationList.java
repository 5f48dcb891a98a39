/*
 * Builds the navigation drawer list for the Toplink screens, which holds a single settings entry.
 * The constructor fills the item list, hands it to an adapter and wires clicks. Choosing a row
 * asks the hosting ToplinkActivity to navigate to that item and then closes the enclosing
 * DrawerLayout. A nested adapter draws each item as a title with an optional scaled icon and
 * reports each item's enabled state to the list.
 */
package com.galnotro.maa.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotro.maa.R;

import java.util.ArrayList;

public class ToplinkNavigationList extends ListView {

    private static final String CLASS = ToplinkNavigationList.class.getName();
    private ArrayList<NavigationItem> mItems = new ArrayList<>();

    public static final NavigationItem SETTINGS = new NavigationItem(R.string.settings,
            R.drawable.ic_settings, 8, null);

    public ToplinkNavigationList(Context context, AttributeSet attrs) {
        super(context, attrs);

        mItems.clear();
        mItems.add(SETTINGS);

        final NavigationList.NavigationAdapter adapter = new NavigationList.NavigationAdapter(getContext(), mItems);
        setAdapter(adapter);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both casts are preconditions: the list must be created with a ToplinkActivity
                // context and sit directly inside a DrawerLayout, or the first click throws a
                // ClassCastException.
                NavigationItem item = (NavigationItem) adapter.getItem(position);
                ((ToplinkActivity) getContext()).navigateTo(item, null);
                DrawerLayout drawer = (DrawerLayout) getParent();
                drawer.closeDrawer(ToplinkNavigationList.this);
            }
        });

    }

    public static class NavigationAdapter extends ArrayAdapter<NavigationItem> {

        public NavigationAdapter(Context context, ArrayList<NavigationItem> items) {
            super(context, R.layout.navigation_item, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            NavigationItem item = getItem(position);

            if (item != null) {
                TextView tvTitle = (TextView) view.findViewById(R.id.title);

                String text = getContext().getString(item.titleId);
                tvTitle.setText(text);

                view.setEnabled(item.enabled);

                // A negative resource id means the item has no icon, so the row shows text only.
                if (item.iconResId >= 0) {
                    Drawable icon = getContext().getResources().getDrawable(item.iconResId);
                    // This converts 22 dp to pixels so the icon keeps the same physical size on
                    // every screen; at density 2.0 it becomes 44 by 44 pixels, and the int cast
                    // drops any fraction.
                    int dp = (int) (22 * getContext().getResources().getDisplayMetrics().density);
                    icon.setBounds(0, 0, dp, dp);
                    tvTitle.setCompoundDrawables(icon, null, null, null);
                }
            }

            return view;
        }

        /**
         * Returning false makes ListView ask isEnabled for each row, so rows for disabled items
         * cannot be clicked.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            NavigationItem item = getItem(position);
            return item.enabled;
        }

    }
}
