/*
 * Draws the drawer rows from three parallel resource arrays and shows the current row with its
 * highlighted icon. The host activity must implement NavigationDrawerCallbacks. It must also call
 * setUp with its DrawerLayout before any tap, open or close, because openDrawer and closeDrawer
 * act through that layout. On a tap, the fragment calls setSelectedItem, then closeDrawer, then
 * the callback. The listener installed by setUp then syncs the CheckBox and sends the close
 * broadcast.
 */
package com.calnotor.fody;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The navigation drawer: the rows Home, Alerts, Device list and Settings, in the positions
 * MainActivity maps to its sections. A tap tells the activity and closes the drawer; every close
 * sends the local broadcast "drawer_close". The action bar's drawer CheckBox follows the drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Action of the local broadcast sent on every drawer close, whatever closed the drawer;
     * receivers must register for this exact string.
     */
    public static final String DRAWER_CLOSE = "drawer_close";

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * TITLES, ICONS and SELECTED_ICONS are indexed by drawer position and must keep the same
     * length and order. getCount uses TITLES.length, so a shorter icon array would throw in
     * getView.
     */
    private static final int[] TITLES = {R.string.title_section1, R.string.title_section2,
            R.string.title_section3, R.string.title_section5};
    private static final int[] ICONS = {R.drawable.menu_icon_home, R.drawable.menu_icon_alert,
            R.drawable.menu_icon_share, R.drawable.menu_icon_setting};
    private static final int[] SELECTED_ICONS = {R.drawable.menu_icon_home_on, R.drawable.menu_icon_alert_on,
            R.drawable.menu_icon_share_on, R.drawable.menu_icon_setting_on};

    /**
     * Set from the host activity in onAttach and cleared in onDetach, so a tap after detach
     * reaches no one.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    /**
     * Position drawn as selected; it starts at the first row and changes only through
     * setSelectedItem.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public Object getItem(int position) {
                return getString(TITLES[position]);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Recycled rows are reused as they are; icon, title and selected state are all set
                // again below, so an old row never shows another row's values.
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.custom_navigation_drawer, parent, false);
                }
                // Checked on every draw, which is why setSelectedItem calls notifyDataSetChanged:
                // the icons change only when rows are redrawn.
                boolean selected = position == mCurrentSelectedPosition;
                ((ImageView) view.findViewById(R.id.drawerIcon))
                        .setImageResource(selected ? SELECTED_ICONS[position] : ICONS[position]);
                ((TextView) view.findViewById(R.id.drawerTitle)).setText(TITLES[position]);
                view.setSelected(selected);
                return view;
            }
        });
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is recorded before anything else, so the redrawn list already
                // shows the new row when the activity switches sections.
                setSelectedItem(position);
                closeDrawer();
                if (mCallbacks != null) {
                    mCallbacks.onNavigationDrawerItemSelected(position);
                }
            }
        });
        return mDrawerListView;
    }

    /**
     * @param fragmentId the id of this fragment's view in the drawer layout
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId must name this fragment's own view inside drawerLayout; open, close and
        // isDrawerOpen all act on that view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                syncDrawerIcon(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                syncDrawerIcon(false);
                // Sent after the CheckBox update, through LocalBroadcastManager, so only receivers
                // in this process get it.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(DRAWER_CLOSE));
            }
        });
    }

    /** Keeps the action bar's drawer CheckBox in step with the drawer, and the options menu too. */
    private void syncDrawerIcon(boolean open) {
        // The drawer can report a change after the fragment has left its activity; then there is
        // nothing to update.
        if (getActivity() == null) {
            return;
        }
        CheckBox icon = (CheckBox) getActivity().findViewById(R.id.drawer_icon);
        // The CheckBox is written only when its state differs from the drawer's; when it is
        // missing, the menu is still refreshed.
        if (icon != null && icon.isChecked() != open) {
            icon.setChecked(open);
        }
        // Makes the activity rebuild its options menu, so menu items can follow the new drawer
        // state.
        getActivity().invalidateOptionsMenu();
    }

    public boolean isDrawerOpen() {
        // False before setUp, when there is no layout yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        // Requires setUp to have run, since mDrawerLayout is null before it; closeDrawer has the
        // same precondition.
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /** Marks a row as the current section, without telling the activity. */
    public void setSelectedItem(int position) {
        // Without a view yet, only the position is kept; getView reads it when the list is first
        // drawn.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
            ((BaseAdapter) mDrawerListView.getAdapter()).notifyDataSetChanged();
        }
    }
}
