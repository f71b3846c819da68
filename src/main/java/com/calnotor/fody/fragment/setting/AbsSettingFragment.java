/*
 * Builds a settings screen made of a header image, an optional footer caption and a list of
 * tappable rows, with subclasses supplying the image and the rows. onCreateView inflates the
 * shared layout, keeps its three child views in fields, then calls the two abstract hooks and
 * passes their results to the image view and to a new Adapter. The adapter turns each SettingItem
 * into a row. A TextSettingItem becomes a centered text view, while any other item places its own
 * prebuilt view into the row's container, and every row's tap goes to the item's listener.
 * setImageFooterText writes into a view field, so it only works once onCreateView has run.
 */
package com.calnotor.fody.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotor.fody.R;
import com.calnotor.fody.fragment.BaseFragment;

import hk.teldato.view.CustomFontTextView;

import java.util.List;

/**
 * Base setting fragment.
 */
abstract class AbsSettingFragment extends BaseFragment {
    /**
     * These view fields are null until onCreateView assigns them from the inflated layout.
     */
    ImageView imageView;
    TextView textImageFooter;
    ListView listView;

    /**
     * Rebuilt on every onCreateView call from a fresh getSettingItems result.
     */
    Adapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_abs_setting, null);
        imageView = (ImageView) view.findViewById(R.id.image_setting);
        textImageFooter = (TextView) view.findViewById(R.id.text_image_footer);
        listView = (ListView) view.findViewById(R.id.list_setting);

        // The hooks are called only after the views are looked up, because both setters write into
        // those views. Subclass onCreateView bodies run after this returns, so the list already
        // exists when they set titles or footers.
        setImageResource(getImageResource());
        setSettingItems(getSettingItems(getActivity()));
        return view;
    }

    /**
     * Sets image footer text.
     * 
     * @param text
     */
    protected void setImageFooterText(String text) {
        // Throws NullPointerException if called before onCreateView, since textImageFooter is
        // still null then.
        textImageFooter.setText(text);
    }

    /**
     * Gets a list of {@link SettingItem}.
     * 
     * @param context
     * @return The list of {@link SettingItem}.
     */
    protected abstract List<? extends SettingItem> getSettingItems(Context context);

    /**
     * Sets a list of {@link SettingItem}.
     * 
     * @param itemList
     */
    private void setSettingItems(List<? extends SettingItem> itemList) {
        // The adapter keeps the given list itself, so row count and order follow that list
        // exactly.
        adapter = new Adapter(itemList);
        listView.setAdapter(adapter);
    }

    /**
     * Gets image resource.
     * 
     * @return Image resource
     */
    protected abstract int getImageResource();

    /**
     * Sets image resource.
     * 
     * @param imageResource
     */
    private void setImageResource(int imageResource) {
        imageView.setImageResource(imageResource);
    }

    /**
     * {@link SettingItem} adapter.
     */
    private class Adapter extends BaseAdapter {
        List<? extends SettingItem> itemList;

        private Adapter(List<? extends SettingItem> itemList) {
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int location) {
            return itemList.get(location);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so everything below rebinds the row fully for
            // the current position.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.cell_setting, null);
            }
            SettingItem item = (SettingItem) getItem(position);
            ViewGroup viewGroup = (ViewGroup) convertView.findViewById(R.id.container);
            // A recycled row may still hold a different item's content, so the container is
            // emptied before the new content is added.
            viewGroup.removeAllViews();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // Text items get a new text view on every bind, so nothing of theirs is shared between
            // rows.
            if (item instanceof TextSettingItem) {
                TextView textView = new CustomFontTextView(getActivity());
                textView.setText(((TextSettingItem) item).title);
                textView.setTextColor(getResources().getColor(R.color.action_bar_title));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimensionPixelSize(R.dimen.cell_setting_text_size));
                viewGroup.addView(textView, layoutParams);
            } else {
                // Detach the custom view from any previous cell before reusing it
                if (item.view.getParent() != null) {

                    ViewParent oldParent = item.view.getParent();
                    if (oldParent instanceof ViewGroup) {

                        ViewGroup oldParentGroup = (ViewGroup) oldParent;

                        // A view can have only one parent, and addView on a view that still has a
                        // parent throws IllegalStateException.
                        oldParentGroup.removeView(item.view);
                    }
                }
                viewGroup.addView(item.view, layoutParams);
            }
            // Set on every bind, even when null, so a recycled row does not keep the tap action of
            // the item it showed before.
            convertView.setOnClickListener(item.onClickListener);
            return convertView;
        }
    }

    /**
     * Text setting item (setting item with no layout, only text).
     */
    protected static class TextSettingItem extends SettingItem {
        String title;

        /**
         * Creates a text setting item.
         * 
         * @param context
         * @param title
         * @param onClickListener
         */
        public TextSettingItem(Context context, String title, View.OnClickListener onClickListener) {
            // Text items carry a null view. This is harmless only because getView checks for
            // TextSettingItem before it touches item.view.
            super(context, null, onClickListener);
            this.title = title;

        }

        private static TextView initTextView(Context context, String str) {
            TextView tv = new CustomFontTextView(context);
            tv.setText(str);
            tv.setTextColor(context.getResources().getColor(R.color.action_bar_title));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimensionPixelSize(R.dimen.cell_setting_text_size));
            return tv;
        }
    }

    /**
     * Setting item which has its custom layout.
     */
    protected static class SettingItem {
        Context context;
        /**
         * For items that are not TextSettingItem this must be non-null, because getView calls
         * getParent on it and adds it to the row.
         */
        View view;
        /**
         * May be null, in which case the row has no tap action.
         */
        View.OnClickListener onClickListener;

        /**
         * Creates a setting item.
         * 
         * @param context
         * @param view
         * @param onClickListener
         */
        public SettingItem(Context context, View view, View.OnClickListener onClickListener) {
            this.context = context;
            this.view = view;
            this.onClickListener = onClickListener;
        }
    }
}
