/*
 * Wraps the Facebook SDK's Session and Request APIs to log in, check login state, log out and
 * share content. Sharing a photo first checks for an open active session. Without one, it opens or
 * widens a session through openSessionWithUI and publishes from the session callback once the
 * state is opened. Feed sharing goes through the legacy Facebook dialog instead and does not check
 * for a session. The static context field is set only by the constructor, so an instance must be
 * created before openSessionWithUI or isFacebookInstalled run.
 */
package com.calnotor.fody.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.calnotor.fody.R;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

   public static final String FB_PERMISSION_PUBLISH_STREAM = "publish_stream";
   public static final String FB_PERMISSION_PUBLISH_ACTIONS = "publish_actions";

   public static final String TAG = "FacebookManager";

   /**
    * Shared by all static calls; each new FacebookManager replaces it.
    */
   private static Context context = null;

   public FacebookManager(Context mContext) {
      context = mContext;
   }

   /**
    * Handles three cases. With no open session, it opens a new one for publish or read. With an
    * open session missing any requested permission, it asks for the extra ones. Otherwise it calls
    * callback at once with the current state.
    */
   private static void openSessionWithUI(Activity activity, Session.StatusCallback callback,
         String... permissions) {
      Session session = Session.getActiveSession();
      Log.d(TAG, "openSessionWithUIForUpdate - session: " + session);
      if (session == null || session.isOpened() == false) {
         Log.d(TAG, "openSessionWithUI - : open new session");
         // The first permission alone decides publish versus read, so a mixed list is requested as
         // the kind of its first entry, and this branch needs at least one permission.
         session = new Session(context);
         if (Session.isPublishPermission(permissions[0]))
            session.openForPublish(createSessionOpenRequest(activity, callback, permissions));
         else
            session.openForRead(createSessionOpenRequest(activity, callback, permissions));
         // Registered as active right after the open request, so later getActiveSession calls,
         // including those in publishPhoto, see this session.
         Session.setActiveSession(session);
      } else {
         List<String> permissionList = Arrays.asList(permissions);
         if (!session.getPermissions().containsAll(permissionList)) {
            Log.d(TAG, "openSessionWithUI - : ask for permissions");
            Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(activity, permissions);
            // The callback is optional in the last two branches; when it is null, permissions are
            // still requested but no one is notified.
            if (callback != null)
               reauthRequest.setCallback(callback);
            if (Session.isPublishPermission(permissions[0]))
               session.requestNewPublishPermissions(reauthRequest);
            else
               session.requestNewReadPermissions(reauthRequest);
         } else {
            Log.d(TAG, "openSessionWithUI - : already have permissions");
            if (callback != null)
               callback.call(session, session.getState(), null);
         }
      }
      Log.d(TAG, "openSessionWithUI - session: " + session);
   }

   /**
    * Builds the login request for both open paths, tagged with the SDK's default authorize request
    * code.
    */
   private static Session.OpenRequest createSessionOpenRequest(Activity activity, Session.StatusCallback callback,
         String... permissions) {
      Session.OpenRequest openRequest = new Session.OpenRequest(activity);
      openRequest.setPermissions(permissions);
      openRequest.setCallback(callback);
      openRequest.setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
      return openRequest;
   }

   /**
    * Clears the stored token before closing, so the next open starts without the cached token,
    * then drops the active session so isSessionValid returns false.
    */
   public static void logout() {
      Session session = Session.getActiveSession();
      if (session != null) {
         session.closeAndClearTokenInformation();
         session.close();
         Session.setActiveSession(null);
      }
   }

   public static boolean isSessionValid() {
      Session session = Session.getActiveSession();
      return (session != null && session.isOpened());
   }

   /**
    * Detects the native Facebook app by its package name; a NameNotFoundException means it is not
    * installed.
    */
   public static boolean isFacebookInstalled() {
      boolean isInstalled = false;
      try {
         context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
         isInstalled = true;
      } catch (PackageManager.NameNotFoundException e) {}
      return isInstalled;
   }

   /**
    * Returns true when every element of subset is in superset, which includes an empty subset.
    */
   private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
      for (String string : subset) {
         if (!superset.contains(string)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Publishes at once when the session is valid. Otherwise it logs in asking for publish_actions
    * and publishes only if the returned state is opened, so a cancelled or failed login never
    * reaches callback.
    */
   public static void share(Activity activity, Bitmap img, String description,
         com.facebook.Request.Callback callback) {
      if (isSessionValid()) {
         publishPhoto(img, description, callback);
      } else {
         FacebookManager.openSessionWithUI(activity, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
               if (state.isOpened()) {
                  publishPhoto(img, description, callback);
               }
            }
         }, FB_PERMISSION_PUBLISH_ACTIONS);
      }
   }
   
   /**
    * Same flow as the Bitmap overload, but the photo is given as a path string.
    */
   public static void share(Activity activity, String path, String description,
         com.facebook.Request.Callback callback) {
      if (isSessionValid()) {
         publishPhoto(path, description, callback);
      } else {
         FacebookManager.openSessionWithUI(activity, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
               if (state.isOpened()) {
                  publishPhoto(path, description, callback);
               }
            }
         }, FB_PERMISSION_PUBLISH_ACTIONS);
      }
   }
   
   /**
    * Delegates straight to publishFeed without any session check.
    */
   public static void share(Context ctx, String link, String name, String description, String image, Facebook.DialogListener listener) {
      publishFeed(ctx, link, name, description, image, listener);
   }

   private static void publishPhoto(Bitmap img, String description,
         com.facebook.Request.Callback callback) {
      // Relies on the active session, so it is reached only after isSessionValid or an opened
      // state; the description becomes the photo's "message" parameter.
      Request photoRequest = Request.newUploadPhotoRequest(Session.getActiveSession(), img, callback);
      photoRequest.getParameters().putString("message", description);
      photoRequest.executeAsync();
   }
   
   private static void publishPhoto(String path, String description,
         com.facebook.Request.Callback callback) {   
      
      // The path is sent as "url" and the description as "name" in an asynchronous POST to
      // /me/photos.
      Bundle parameters = new Bundle();
      parameters.putString("url", path);
      parameters.putString("name", description);
      Request eventRequest = 
              new Request(Session.getActiveSession(), "/me/photos", parameters,
              HttpMethod.POST, callback);
      eventRequest.executeAsync();
   }
   
   private static void publishFeed(Context ctx, String link, String name, String description, String image, Facebook.DialogListener listener) {
      
      // The app id is read from resources, and a new Facebook object is built on each call.
      String app_id = ctx.getResources().getString(R.string.facebook_app_id);
      Facebook fb = new Facebook(app_id);

      Bundle params = new Bundle();
      // Each field is added only when it is non-null, so omitted fields are simply absent from the
      // dialog parameters.
      if(link != null) {
          params.putString("link", link);
      }
      if(name != null) {
          params.putString("name", name);
      }
      if(description != null) {
          params.putString("description", description);
      }
      
      if(image != null) {
          params.putString("picture", image);
      }
      
      // The "actions" entry is a JSON object holding name and link; if building it throws, the
      // dialog is shown without actions.
      JSONObject jso = new JSONObject();
      String jsons = null;
      try {
          jso.put("name", name);
          jso.put("link", link);
          jsons = jso.toString();
      } catch (JSONException e) {
          e.printStackTrace();
      }
      if(jsons != null)
          params.putString("actions", jsons);
      fb.dialog(ctx, "feed", params, listener);
   }
}
