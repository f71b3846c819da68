/*
 * Lets the user browse ten wallpapers in a pager sized to 55% of the screen, stepping with left
 * and right arrows. The pager starts on the index saved in shared preferences. While this screen
 * is resumed, a Save text view owned by the activity is shown. Tapping it stores the current pager
 * index and sets the activity's background image to that wallpaper. onPause hides the Save view
 * again.
 */
package com.calnotor.fody.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;

/**
 * This fragment is the wallpaper selection screen.
 * 
 * 
 */
public class WallpaperFragment extends BaseFragment {

    /**
     * Name of the preferences file; the key below stores an index into backgrounds, not a drawable
     * id.
     */
    public static final String WALLPAPER_PREFERENCE = "wallpaper_preference";
    
    public static final String WALLPAPER_PREFERENCE_KEY = "wallpaper_preference_key";
    
    /**
     * The saved preference is a position in this array. Reordering or removing entries changes
     * which wallpaper a stored index selects, and a stored index past the new end would fall
     * outside it.
     */
    public static final int[] backgrounds = {
        R.drawable.bg1_1920, R.drawable.bg2_1920, R.drawable.bg3_1920,
        R.drawable.bg4_1920, R.drawable.bg5_1920, R.drawable.bg6_1920,
        R.drawable.bg7_1920, R.drawable.bg8_1920, R.drawable.bg9_1920,
        R.drawable.bg10_1920
    };
    
    ViewPager viewPager;
    
    ImageView left;
    
    ImageView right;
    
    TextView save;
    
    
    /**
     * Creates a new instance of this fragment.
     * 
     * @return a new instance of WallpaperFragment.
     */
    public static WallpaperFragment newInstance() {
        WallpaperFragment fragment = new WallpaperFragment();
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.change_wallpaper_title));

        // This Save text view belongs to the activity and is shared with other screens. It is
        // shown and given a new listener each time this screen resumes, and hidden again in
        // onPause.
        final SharedPreferences preferences = getActivity().getSharedPreferences(
                WALLPAPER_PREFERENCE, Activity.MODE_PRIVATE);
        save = (TextView) ((MainActivity) getActivity()).findViewById(R.id.right_text);
        save.setText(R.string.save);
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pager index is saved, and commit writes it synchronously. The activity
                // background is then swapped to the drawable at the same index.
                int position = viewPager.getCurrentItem();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(WALLPAPER_PREFERENCE_KEY, position);
                editor.commit();
                ImageView imageView = (ImageView) getActivity()
                        .findViewById(R.id.background);
                imageView.setImageResource(backgrounds[position]);
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wallpaper, container,
                false);
        
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        
        // Size the wallpaper preview to 55% of the screen.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point(); 
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        // Example: a 1080 by 1920 screen gives a 594 by 1056 pager. Each cast truncates toward
        // zero, and the existing params object is changed in place.
        params.width = (int) (width * 0.55);
        params.height = (int) (height * 0.55);
        
        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return backgrounds.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key is its own ImageView, so pages are matched by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        R.dimen.tutorial1_iv1_width,
                        R.dimen.tutorial1_iv1_height));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(backgrounds[position]);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                    Object object) {
                // Removes a page the pager no longer keeps; instantiateItem builds it again if it
                // comes back into range.
                container.removeView((View) object);
            }
        };

        viewPager.setAdapter(adapter);
        
        final SharedPreferences preferences = getActivity().getSharedPreferences(
                WALLPAPER_PREFERENCE, Activity.MODE_PRIVATE);
        // Falls back to the first wallpaper when nothing has been saved yet.
        int i = preferences.getInt(WALLPAPER_PREFERENCE_KEY, 0);
        viewPager.setCurrentItem(i);
        
        left = (ImageView) rootView.findViewById(R.id.left);
        right = (ImageView) rootView.findViewById(R.id.right);
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                // Left does nothing on page 0; otherwise it scrolls smoothly to the previous page.
                if (position > 0) {
                    viewPager.setCurrentItem(--position, true);
                }
            }
        });
        
        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                // Right stops at the last page, index 9 of the ten backgrounds.
                if (position < backgrounds.length - 1) {
                    viewPager.setCurrentItem(++position, true);
                }
            }
        });
        
        
       
        return rootView;
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
        // The view is looked up again from the activity. Only its visibility is reset here, and
        // onResume gives it a fresh listener next time.
        save = (TextView) ((MainActivity) getActivity()).findViewById(R.id.right_text);
        save.setVisibility(View.GONE);
    }
}
