/*
 * Opens the radio server from stubs/radio/files for the whole run and stops it in finally, even if
 * showing the screen fails. Between those, show() opens the launcher activity, optionally taps a
 * home row and a screen row, prints every visible non-empty text depth-first, then lays the window
 * out at exactly 1080x1920 px and saves it as a PNG. Those pixel sizes match the qualifiers:
 * xxhdpi is three pixels per dp, so 360dp x 3 = 1080 and 640dp x 3 = 1920. ScreenTestSupport
 * supplies idle() and, through the ServiceCalls shadow, routes the app's service starts and binds.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import radio.RadioServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as the README's run command does: starts the stand-in radio
 * server of stubs/ on its port setting (radio.port, 8765), launches the manifest's launcher activity, taps the home-screen entry given by -Dtap=N if any, then the
 * screen's row given by -Dplay=N if any, prints the text the screen shows and writes a screenshot
 * of a 1080x1920 phone. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenTestSupport.ServiceCalls.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class RunApp
{
    @Rule
    public final ScreenTestSupport app = new ScreenTestSupport();

    @Test
    public void run() throws Exception
    {
        // The port comes from -Dradio.port, default 8765; the file directory is relative to the
        // working directory.
        RadioServer server = RadioServer.start(Integer.getInteger("radio.port", 8765), new File("stubs/radio/files"));
        try
        {
            show();
        }
        finally
        {
            server.stop();
        }
    }

    private void show() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The intent of the activity marked as launcher in the manifest.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = start(launch);
        String tap = System.getProperty("tap", "");
        if(!tap.isEmpty())
        {
            AdapterView<?> list = (AdapterView<?>) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // Parsed as an int; anything else ends the run with NumberFormatException.
            int position = Integer.parseInt(tap);
            list.performItemClick(list.getChildAt(position), position, position);
            // Builds and shows the activity the tap asked to start.
            activity = start(Shadows.shadowOf(activity).getNextStartedActivity());
        }
        String play = System.getProperty("play", "");
        if(!play.isEmpty())
        {
            // The host's part: every track is 60 s long and prepared at once.
            ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(Integer.parseInt(play)).performClick();
            // Lets the started service prepare and start the track so the screen shows it playing.
            app.idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root);
        // EXACTLY specs force the window to the full phone size whatever the content wants.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path comes from -Dscreenshot, default target/screenshot.png, made absolute for the
        // printout.
        File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try(FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    private Activity start(Intent _intent) throws Exception
    {
        // Loads the class named by the intent's component; it must be an Activity.
        Class<? extends Activity> type = Class.forName(_intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(type, _intent).setup().get();
        app.idle();
        return activity;
    }

    private static void print(View _view)
    {
        // INVISIBLE and GONE views are skipped together with all their children.
        if(_view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if(_view instanceof TextView && ((TextView) _view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) _view).getText());
        }
        if(_view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) _view).getChildCount(); i++)
            {
                print(((ViewGroup) _view).getChildAt(i));
            }
        }
    }
}
