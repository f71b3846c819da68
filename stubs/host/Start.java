/*
 * The start: runs the app with Robolectric as its host, as a user would meet it. It starts the
 * app's services, puts the stand-in weather station in range, launches MainActivity, lets the main
 * looper run, and prints what each screen shows (its visible views and their texts) with a
 * screenshot PNG of it in the given folder: first the tutorial of the first launch, then, after
 * its Skip button, Home. Not a test: run it with "mvn -B -q test-compile exec:exec@start".
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.TutorialActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import station.WeatherStation;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {RealBackShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static File out = new File("target");

    public static void main(String[] args) {
        if (args.length > 0) out = new File(args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WeatherStation station = new WeatherStation("C4:BE:84:12:34:56");
        station.startAdvertising();
        AppHost.startServices(RuntimeEnvironment.getApplication());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(2);
        Intent tutorialIntent = shadowOf(main.get()).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main.get()).getNextStartedActivityForResult().intent;
        if (tutorialIntent != null) {
            // MainActivity stays resumed all the while, where Android would pause and stop it
            // while the tutorial covers it.
            ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup();
            idle(1);
            show("tutorial", tutorial.get());
            tutorial.get().findViewById(R.id.btn_skip).performClick();
            // The result's data intent is passed as null, whatever the tutorial set with
            // setResult.
            shadowOf(main.get()).receiveResult(tutorialIntent, shadowOf(tutorial.get()).getResultCode(), null);
            tutorial.pause().stop().destroy();
        }
        idle(5);
        show("home", main.get());
        main.pause().stop().destroy();
        station.stopAdvertising();
    }

    private static void idle(int seconds) {
        // The looper's clock jumps ahead by this much, and nothing waits in real time as it would
        // on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        print(root, 0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.mkdirs();
        File png = new File(out, "start-" + name + ".png");
        FileOutputStream stream = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("   screenshot: " + png.getPath());
    }

    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException unnamed) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1);
        }
    }
}
