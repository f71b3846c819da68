/*
 * Hosts the main screen, where a navigation drawer picks one of four top-level fragments for a
 * single container and other fragments request switches through the FragmentTransitionHandler
 * methods. On creation it sets up the action bar and drawer, starts and binds FodyService, starts
 * FodyNotificationCenter, applies the saved wallpaper and may open the tutorial. Drawer positions
 * 0 to 3 map to the same fragment classes in onNavigationDrawerItemSelected, onSectionAttached and
 * onBackStackChanged. Fragments are tagged and stacked under their class names, so
 * onBackStackChanged can find them and keep the drawer highlight in sync.
 */
package com.calnotor.fody;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotor.fody.db.Device;
import com.calnotor.fody.fragment.AlertFragment;
import com.calnotor.fody.fragment.BaseFragment;
import com.calnotor.fody.fragment.DeviceListFragment;
import com.calnotor.fody.fragment.FragmentTransitionHandler;
import com.calnotor.fody.fragment.HomeFragment;
import com.calnotor.fody.fragment.RegisterFragment;
import com.calnotor.fody.fragment.SensorSetupFragment;
import com.calnotor.fody.fragment.WallpaperFragment;
import com.calnotor.fody.fragment.setting.MainSettingFragment;
import com.calnotor.fody.service.FodyNotificationCenter;
import com.calnotor.fody.service.FodyService;
import com.calnotor.fody.utils.TwitterManager;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, FragmentTransitionHandler, FragmentManager.OnBackStackChangedListener {

    /**
     * Request code for the tutorial. onActivityResult matches on it to open registration after the
     * tutorial completes.
     */
    private static final int RESULT_CODE_TUTORIAL_ACTIVITY = 1;
    private static final String PREF_APP_FIRST_LAUNCH = "app_first_launch";
    /**
     * TwitterCallbackActivity sets this key to true before it relaunches this activity. onCreate
     * reads it and clears it.
     */
    private static final String PREF_TWITTER_AUTH_RETURN = "twitter_auth_return";

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * Key under which onSaveInstanceState stores the action bar's selected navigation index.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    
    // Intents for the Fody services
    Intent serviceIntent;
    /**
     * Kept so that onDestroy can stop the notification center with the same intent.
     */
    Intent notificationCenterIntent;
    /**
     * Set once the binder connects, and null until then.
     */
    private FodyService mService;
    private UiLifecycleHelper uiHelper;
    
    //for double back exit
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Set by softKeyboardBack. While it is true, the next onBackPressed only clears it and does no
     * navigation.
     */
    boolean softBacked = false;
    
    // the devices currently paired, as reported by the service
    List<Device> currentDevices = new ArrayList<Device>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {    
        
        super.onCreate(savedInstanceState);
        
        // Makes sure a Fody folder exists on external storage. mkdirs also creates any missing
        // parents, and its result is not checked.
        File dir = new File(Environment.getExternalStorageDirectory() + "/Fody/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        // The Facebook helper receives this activity's lifecycle calls (create, save state,
        // activity result, destroy) so it can track the dialogs it starts.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // A null title leaves the action bar title empty, as for the Home section.
        mTitle = null;

        // Set up the drawer.
        restoreActionBar();
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        
        // Start and bind the Fody background service
        serviceIntent = new Intent(this, FodyService.class);
        startService(serviceIntent);
        // Binding delivers the service instance to mConn asynchronously, so mService is still null
        // for the rest of onCreate.
        bindService(serviceIntent, mConn, BIND_AUTO_CREATE);

        // Start the Fody Notification Center Service
        notificationCenterIntent = new Intent(this, FodyNotificationCenter.class);
        startService(notificationCenterIntent);

        // pass this activity to TwitterManager
        TwitterManager.setActivity(this);
        TwitterManager.initializeTwitter();
        
        SharedPreferences prefs = getSharedPreferences("wallpaper_preference", MODE_PRIVATE);
        // Index into WallpaperFragment.backgrounds. With no saved choice it is 0, the first
        // background.
        int id = prefs.getInt("wallpaper_preference_key", 0);
        ImageView iv = (ImageView) findViewById(R.id.background);
        iv.setImageResource(WallpaperFragment.backgrounds[id]);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // if the app is launched for the first time, show tutorial screen
        boolean appFirstLaunch = sp.getBoolean(PREF_APP_FIRST_LAUNCH, true);
        // The default of true makes a missing key count as a first launch. The flag is written
        // false before the tutorial starts, so the tutorial opens only once even if the user
        // abandons it.
        if(appFirstLaunch){
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean(PREF_APP_FIRST_LAUNCH, false);
            spe.commit();
            
            Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
            startActivityForResult(intent, RESULT_CODE_TUTORIAL_ACTIVITY);
        }
        
        // to check when back stack is changed, in order to sync with nav drawer
        getFragmentManager().addOnBackStackChangedListener(this);

        // if returning from twitter authentication, show device list
        boolean returnedFromTwitterAuth = sp.getBoolean(PREF_TWITTER_AUTH_RETURN, false);
        if(returnedFromTwitterAuth){
            //dismiss "return" flag first
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean(PREF_TWITTER_AUTH_RETURN, false);
            spe.commit();
            
            //put the user to the device list, with Home beneath it as after a drawer choice
            onNavigationDrawerItemSelected(0);
            // Position 0 empties the back stack and shows Home. Position 2 then replaces it with
            // the device list and pushes a back-stack entry, so Back returns to Home.
            onNavigationDrawerItemSelected(2);
            // Returning here skips the savedInstanceState check below, so Home is not selected
            // again.
            return;
        }
        
        // Position 0 clears the back stack and shows HomeFragment. A recreated activity keeps the
        // sections and back stack that the fragment manager restored.
        if (savedInstanceState == null) {
            onNavigationDrawerItemSelected(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        // Serialize the current dropdown position.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM,
                getActionBar().getSelectedNavigationIndex());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        unbindService(mConn);
        // Only the notification center is stopped here. FodyService was started with startService
        // as well, so it stays running after the unbind above.
        stopService(notificationCenterIntent);
        getFragmentManager().removeOnBackStackChangedListener(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((FodyService.FodyBinder) service).getService();
            // Takes a snapshot of the paired devices when the connection comes up. currentDevices
            // holds an empty list until then and is not refreshed later by this class.
            currentDevices = mService.getPairedDevices();
        }
        // Nothing is cleared on disconnect, so mService keeps the last instance.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }  
    };
    
    
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        Fragment fragment = HomeFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        switch(position){
            case 0:
                fragment = HomeFragment.newInstance();
                break;
            case 1:
                fragment = AlertFragment.newInstance();
                break;
            case 2:
                fragment = DeviceListFragment.newInstance();
                break;
            case 3:
                fragment = MainSettingFragment.newInstance();
                break;
        }
        
        // Updates mTitle before restoreActionBar rebuilds the custom bar with it. An unknown
        // position keeps the previous title.
        onSectionAttached(position);
        restoreActionBar();
        
        // The tag is the class name, which lets onBackStackChanged find the section with
        // findFragmentByTag.
        FragmentTransaction ft = fragmentManager
        .beginTransaction()
        .replace(R.id.container, fragment, fragment.getClass().getName());
        
        // A non-Home section first pops SensorSetupFragment's entry and everything above it, then
        // pushes itself. For example, a stack of [DeviceList, SensorSetup] becomes [DeviceList,
        // Alerts] when Alerts is chosen. Home instead pops the whole stack, so it is the
        // empty-stack base.
        if (position != 0) {
            fragmentManager.popBackStack(SensorSetupFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ft.addToBackStack(fragment.getClass().getName());
        } else {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        
        // The pops were queued ahead of this commit, so they run before the replace.
        ft.commit();
        
    }

    /**
     * Maps a drawer position to the action bar title. Home gets no title, and an unknown position
     * leaves mTitle as it was.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 0:
                mTitle = null;
                break;
            case 1:
                mTitle = getString(R.string.title_section2);
                break;
            case 2:
                mTitle = getString(R.string.title_section3);
                break;
            case 3:
                mTitle = getString(R.string.title_section5);
                break;
        }
    }

    public void moveToFragment(Fragment fragment) {
        moveToFragment(fragment, true);
    }
    
    /**
     * Both branches push a back-stack entry tagged with the class name. When addtobackstack is
     * false, the current top entry is popped first, so the new fragment takes its place. For
     * example, a stack of [A, B] becomes [A, C] after moveToFragment(C, false), and Back then
     * shows A.
     */
    public void moveToFragment(Fragment fragment, boolean addtobackstack) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        
        if (addtobackstack == true) {
            ft.replace(R.id.container, fragment, fragment.getClass().getName())
                    .addToBackStack(fragment.getClass().getName()).commit();
        } else {
            fragmentManager.popBackStack();
            ft.replace(R.id.container, fragment, fragment.getClass().getName())
                    .addToBackStack(fragment.getClass().getName()).commit();
        }
    }
    
    /**
     * Adds the fragment over the current one instead of replacing it, so the fragment beneath
     * stays in the container. Back removes only the added one.
     */
    public void addFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.container, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName())
                .commit();
    }

    /**
     * Sets the custom action bar view again on each call, so the title and the drawer toggle must
     * have their text and listener set again. findViewById on the activity reaches them because
     * the action bar is part of the window.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.custom_actionbar);

        TextView title = (TextView) findViewById(R.id.barTitle);
        title.setText(mTitle);
        
        CheckBox customIcon = (CheckBox)findViewById(R.id.drawer_icon);
        customIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox state drives the drawer. Nothing here updates the checkbox when the
                // drawer opens or closes some other way.
                if(isChecked){
                    mNavigationDrawerFragment.openDrawer();
                }else{
                    mNavigationDrawerFragment.closeDrawer();
                }
            }
        });
    }
    
    /**
     * this is called in order to change a title for texts like "Home", "Alerts", etc at the center of the action bar
     * @param barTitle the title text
     */
    public void setActionBarTitle(String barTitle) {
        TextView v = (TextView)findViewById(R.id.barTitle);
        if(v != null) {
            v.setText(barTitle);
        }
    }

    @Override
    public void onBackPressed() {
        // close drawer if it's open during pressing Back button
        if(mNavigationDrawerFragment.isDrawerOpen()){
            mNavigationDrawerFragment.closeDrawer();
        } else {
            // A Back press right after softKeyboardBack is consumed here: the flag is cleared and
            // nothing navigates.
            if(softBacked == true) {
                softBacked = false;
            } else {
            // if about to close app
                int bsen = getFragmentManager().getBackStackEntryCount();
                // With an empty back stack the next Back would leave, so leaving takes two presses
                // within 2000 ms. The first press shows a toast and arms the flag, and the second
                // calls super. Presses at 0 and 1500 ms exit. Presses at 0 and 2500 ms do not,
                // because the flag has reset and the second press only shows the toast again.
                if(bsen == 0){
                    if (doubleBackToExitPressedOnce) {
                        super.onBackPressed();
                    } else {
                        doubleBackToExitPressedOnce = true;
                        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                        
                        new Handler().postDelayed(new Runnable() {                
                            @Override
                            public void run() {
                                doubleBackToExitPressedOnce=false;                
                            }
                        }, 2000);
                    }
                }
                // if pressed back button to go to previous fragment
                else{
                    // Pops the top back-stack entry, and onBackStackChanged then moves the drawer
                    // highlight.
                    super.onBackPressed();
                }
            }
            
        }
    }
    
    /**
     * Sets softBacked, then goes straight to the parent's Back handling, skipping the drawer and
     * double-press checks in onBackPressed.
     */
    public void softKeyboardBack() {
        softBacked = true;
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean success = false;
        // While the drawer is open the main menu is not inflated, leaving only what the parent
        // adds.
        if(mNavigationDrawerFragment.isDrawerOpen()){
            success = super.onCreateOptionsMenu(menu);
        } else{
            getMenuInflater().inflate(R.menu.main, menu);
            success = true;
        }
        return success;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void requestSwitchFragment(Fragment fragment, boolean addtobackstack) {
        moveToFragment(fragment, addtobackstack);
        // close drawer if it's open
        if(mNavigationDrawerFragment.isDrawerOpen()){
            mNavigationDrawerFragment.closeDrawer();
        }
    }
    
    @Override
    public void requestAddFragment(Fragment fragment) {
        addFragment(fragment);
        // close drawer if it's open
        if(mNavigationDrawerFragment.isDrawerOpen()){
            mNavigationDrawerFragment.closeDrawer();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The Facebook helper gets every result first, with callbacks that do nothing, before the
        // request code is checked.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback(){

            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            }
            
        });
        switch(requestCode){
            case RESULT_CODE_TUTORIAL_ACTIVITY:
                // The tutorial's end button returns RESULT_OK. Skip returns RESULT_CANCELED, so
                // nothing happens in that case.
                if(resultCode == RESULT_OK){
                    // take the user to registration page, reached from Settings
                    onNavigationDrawerItemSelected(3);
                    RegisterFragment rf = RegisterFragment.newInstance();
                    MainActivity.this.moveToFragment(rf);
                }
                break;
        }
            
    }

    @Override
    public void onBackStackChanged() {
        // if back stack changed, mark the corresponding tag on the navigation index on the drawer.
        FragmentManager fragmentManager = getFragmentManager();
        // The order of this list must match drawer positions 0 to 3 as used in
        // onNavigationDrawerItemSelected.
        ArrayList<Class<? extends BaseFragment>> classes = 
                Lists.newArrayList(HomeFragment.class, AlertFragment.class, DeviceListFragment.class, MainSettingFragment.class);
        for(int i=0; i<classes.size(); i++) {
            Fragment f = fragmentManager.findFragmentByTag(classes.get(i).getName());
            // The first visible section wins. If none is visible, for example when a
            // RegisterFragment has replaced it, the highlight stays unchanged.
            if(f != null && f.isVisible()) {
                mNavigationDrawerFragment.setSelectedItem(i);
                break;
            }
        }
    }
}
