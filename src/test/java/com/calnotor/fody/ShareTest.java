/*
 * Covers sharing readings over a photo background: choosing which blocks to share, writing a
 * comment, posting to Facebook, signing in to Twitter through a browser and callback, and
 * replacing the background with a cropped camera or gallery picture. shareScreen takes every test
 * from a paired station through the device list and share screen to the setup preview. comment
 * then submits text through the comment dialog. The Facebook Request and TwitterService classes
 * record uploads and tweets and can be switched offline, which the tests use to check the success
 * and failure toasts.
 */
package com.calnotor.fody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.calnotor.fody.fragment.DeviceListFragment;
import com.calnotor.fody.fragment.HomeFragment;
import com.calnotor.fody.fragment.ShareFragment;
import com.calnotor.fody.fragment.ShareSetupFragment;
import com.facebook.Request;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import twitter.TwitterService;

/** Sharing the station's readings to Facebook or Twitter, over a photo cropped as background. */
public class ShareTest extends AppTest {

    /**
     * Turns on the main console switch, after which the switch for channel 2 must be disabled,
     * then presses the given share button. The setup preview must end up with more than one child
     * view.
     */
    private MainActivity shareScreen(int button) {
        MainActivity activity = pairStationWithSensors();
        idle(3);
        drawer(activity, 2);
        assertTrue(shown(activity) instanceof DeviceListFragment);
        tapRow(activity, ADDRESS);
        assertTrue(shown(activity) instanceof ShareFragment);
        ((Switch) activity.findViewById(R.id.switch_main_console)).setChecked(true);
        assertTrue(!activity.findViewById(R.id.switch_channel_2).isEnabled());
        activity.findViewById(button).performClick();
        idle(2);
        assertTrue(shown(activity) instanceof ShareSetupFragment);
        assertTrue(((ViewGroup) activity.findViewById(R.id.share_setup_preview)).getChildCount() > 1);
        return activity;
    }

    /**
     * Submit opens the comment dialog; the text is set there and sent with the dialog's own submit
     * button. Callers must settle afterwards so the post can finish.
     */
    private static void comment(MainActivity activity, String text) {
        activity.findViewById(R.id.share_setup_submit).performClick();
        idle(1);
        EditText comment = (EditText) lastDialog().findViewById(R.id.dialog_share_comment);
        comment.setText(text);
        lastDialog().findViewById(R.id.dialog_share_submit).performClick();
    }

    @Test
    public void facebookPostsThePhotoWithTheComment() {
        MainActivity activity = shareScreen(R.id.share_facebook);
        // the system recreates the screen, which keeps the device and the choices it was given
        activity = recreate(activity);
        assertTrue(shown(activity) instanceof ShareSetupFragment);
        // After recreation the preview is rebuilt with more than one child, as before.
        assertTrue(((ViewGroup) activity.findViewById(R.id.share_setup_preview)).getChildCount() > 1);
        activity.findViewById(R.id.share_setup_submit).performClick();
        idle(1);
        EditText comment = (EditText) lastDialog().findViewById(R.id.dialog_share_comment);
        // 120 characters are typed but only 100 are kept, so the comment field caps its length at
        // 100.
        comment.setText(new String(new char[120]).replace('\0', 'x'));
        assertEquals(100, comment.getText().length());
        comment.setText("Sunny at home");
        lastDialog().findViewById(R.id.dialog_share_submit).performClick();
        settle(5);
        assertEquals(1, Request.uploads().size());
        Request upload = Request.uploads().get(0);
        // The posted message is a newline followed by the comment text.
        assertEquals("\nSunny at home", upload.getParameters().getString("message"));
        assertNotNull(upload.getPhoto());
        assertEquals(activity.getString(R.string.sharefb_succeed), ShadowToast.getTextOfLatestToast());

        // With the service offline, the next post must show the failure toast.
        Request.setServiceAvailable(false);
        comment(activity, "again");
        settle(5);
        assertEquals(activity.getString(R.string.sharefb_fail), ShadowToast.getTextOfLatestToast());

        // the user stops waiting and goes back before Facebook answers
        Request.setServiceAvailable(true);
        comment(activity, "once more");
        lastDialog().findViewById(R.id.alert_cancel).performClick();
        activity.onBackPressed();
        settle(5);
        // Cancelling the wait dialog and going back do not stop the post: its success toast still
        // arrives, and the share screen keeps its switch state.
        assertEquals(activity.getString(R.string.sharefb_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof ShareFragment);
        assertTrue(!activity.findViewById(R.id.switch_channel_2).isEnabled());
    }

    @Test
    public void aCameraPhotoIsCroppedIntoTheBackground() throws Exception {
        MainActivity activity = shareScreen(R.id.share_facebook);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the app's capture intent resolves to
        // an app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        activity.findViewById(R.id.share_setup_change_background).performClick();
        idle(1);
        // Item 0 of the source dialog is the camera; item 1, used later, is the gallery.
        shadowOf((android.app.AlertDialog) lastDialog()).clickOnItem(0);
        idle(1);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the app's process ends while the camera is in front, and its static fields with it
        ReflectionHelpers.setStaticField(ShareSetupFragment.class, "photoFile", null);
        // the camera app takes the photo into the picture it was given
        android.database.Cursor given = activity.getContentResolver().query(
                (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        given.moveToFirst();
        File photo = new File(given.getString(0));
        given.close();
        // The output Uri maps to a file path through the DATA column; a 400x300 red JPEG is
        // written there as the camera would write it.
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(200, 40, 40));
        FileOutputStream out = new FileOutputStream(photo);
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result is RESULT_OK with no data, so the app must find the photo through the output
        // Uri alone, since photoFile was cleared.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle(1);

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop request is run as a real CropActivity so its own UI and result can be checked.
        CropActivity cropper = launch(CropActivity.class, crop);
        settle(30);
        // The image is the first grandchild of the crop container. The down, move and up events
        // drag it from (200,200) to (150,180), 50 px left and 20 px up, before finishing.
        View image = ((ViewGroup) ((ViewGroup) cropper.findViewById(R.id.crop_container)).getChildAt(0)).getChildAt(0);
        long t = android.os.SystemClock.uptimeMillis();
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 200, 200, 0));
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 150, 180, 0));
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 80, android.view.MotionEvent.ACTION_UP, 150, 180, 0));
        cropper.findViewById(R.id.crop_image_finish_button).performClick();
        settle(20);
        assertTrue(cropper.isFinishing());
        Intent result = shadowOf(cropper).getResultIntent();
        // The crop returns a non-empty PNG file under the resultImage extra.
        File cropped = (File) result.getSerializableExtra("resultImage");
        assertTrue(cropped.getName().endsWith(".png") && cropped.length() > 0);

        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, result);
        settle(2);
        File kept = new File(Environment.getExternalStorageDirectory(), "bg.png");
        // Accepting the crop leaves bg.png in external storage, and restoring the background must
        // delete it.
        assertTrue(kept.exists());
        activity.findViewById(R.id.share_setup_restore_background).performClick();
        assertTrue(!kept.exists());

        // a gallery picture whose file cannot be opened, so has no EXIF data to read
        activity.findViewById(R.id.share_setup_change_background).performClick();
        idle(1);
        shadowOf((android.app.AlertDialog) lastDialog()).clickOnItem(1);
        idle(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // gone.jpg is never created here, so the picked image has a content Uri but no file behind
        // it; the screen must stay on the setup fragment.
        Uri gone = host.MediaStoreProvider.add(new File(activity.getExternalFilesDir(null), "gone.jpg"));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(gone));
        idle(1);
        assertTrue(shown(activity) instanceof ShareSetupFragment);
    }

    @Test
    public void twitterSignsTheUserInAndTweetsThePhoto() throws Exception {
        MainActivity activity = shareScreen(R.id.share_twitter);
        comment(activity, "Windy");
        settle(10);
        // With no saved token, the comment triggers sign-in, which opens the browser through an
        // ACTION_VIEW intent.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // TwitterService.signIn takes the authorisation page address and returns the callback Uri,
        // which must use the app's custom scheme.
        String callback = TwitterService.signIn(browser.getData().toString());
        assertTrue(callback, callback.startsWith("fody-android-tweet-to-twitter:///?"));

        // Launching the callback activity with that Uri completes the token exchange and posts the
        // pending tweet.
        TwitterCallbackActivity returned = launch(TwitterCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        settle(20);
        assertEquals("Tweet successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TwitterService.tweets().size());
        assertTrue(TwitterService.tweets().get(0).text.startsWith("FODY weather at "));
        // The tweet text starts with a fixed prefix and ends with ", Tempus" followed by the
        // comment on its own line; the tweet also carries the photo bytes.
        assertTrue(TwitterService.tweets().get(0).text.endsWith(", Tempus\nWindy"));
        assertTrue(TwitterService.tweets().get(0).mediaBytes > 0);
        assertTrue(returned.isFinishing());
        // The callback activity finishes and starts the main screen, which opens on the device
        // list; back from there leads home.
        Intent restart = shadowOf(returned).getNextStartedActivity();
        MainActivity again = launch(MainActivity.class, restart);
        idle(2);
        assertTrue(shown(again) instanceof DeviceListFragment);
        again.onBackPressed();
        idle(1);
        assertTrue(shown(again) instanceof HomeFragment);

        // a returning user tweets with the saved token
        comment(activity, "Still windy");
        settle(20);
        // A count of two tweets shows the second one went out with no further callback.
        assertEquals(2, TwitterService.tweets().size());
    }

    @Test
    public void anOfflineSignInOpensNoPage() {
        MainActivity activity = shareScreen(R.id.share_twitter);
        TwitterService.setAvailable(false);
        comment(activity, "Windy");
        settle(10);
        // When sign-in cannot reach the service, no activity starts and the user stays on the
        // setup screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(shown(activity) instanceof ShareSetupFragment);
    }

    @Test
    public void aFailedTokenExchangeReportsAFailedLogin() throws Exception {
        MainActivity activity = shareScreen(R.id.share_twitter);
        comment(activity, "Windy");
        settle(10);
        // The browser intent is taken off the queue and ignored; a callback with a token the
        // service never issued is launched instead.
        shadowOf(activity).getNextStartedActivity();
        launch(TwitterCallbackActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("fody-android-tweet-to-twitter:///?oauth_token=unknown&oauth_verifier=forged")));
        settle(20);
        // The failed exchange shows the auth error toast and posts nothing.
        assertEquals("Twitter auth error x01, try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TwitterService.tweets().size());
    }
}
