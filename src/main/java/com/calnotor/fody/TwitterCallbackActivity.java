/*
 * Receives the Twitter authentication callback and hands it to TwitterManager. On completion it
 * sets the twitter_auth_return flag, starts MainActivity and finishes.
 */
package com.calnotor.fody;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.calnotor.fody.utils.TwitterManager;

public class TwitterCallbackActivity extends BaseActivity{
    
    private static final String PREF_TWITTER_AUTH_RETURN = "twitter_auth_return";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        TwitterManager.dealWithTwitterResponse(getIntent(), new TwitterManager.TwitterHandleResponseCallback(){
            @Override
            public void onComplete() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TwitterCallbackActivity.this);
                SharedPreferences.Editor spe = sp.edit();
                // MainActivity reads and clears this flag in onCreate, then opens the device list.
                // The key must match its PREF_TWITTER_AUTH_RETURN.
                spe.putBoolean(PREF_TWITTER_AUTH_RETURN, true);
                spe.commit();
                
                Intent intent = new Intent(TwitterCallbackActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
