package com.mg.meteoearth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mg.meteoearth.stub.MapServerStub;
import com.mg.meteoearth.stub.account.AccountServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app for a person (README, "Start"): the application and MainActivity on Robolectric,
 * with the renderer and server stand-ins, plays some seconds of frames and writes the screen to
 * target/launch.png and its visible texts to target/launch.txt. -Dlaunch.tv=androidtv|firetv starts it
 * on a TV (TvDevice).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MapServerStub mapServer = MapServerStub.start(new File("stubs/mapserver"));
        AccountServer.start();
        // The activity class comes from TvDevice.set with -Dlaunch.tv, which is null when the
        // property is unset. The default of 4 seconds gives 100 frames.
        GlobeScreen screen = new GlobeScreen(TvDevice.set(System.getProperty("launch.tv")), null).frames(Float.parseFloat(System.getProperty("launch.seconds", "4")));
        // the globe is a GL surface, which no view drawing shows: its screenshot goes under the views
        Bitmap[] globe = new Bitmap[1];
        // The screenshot is delivered from a drawn frame, so the frames after this must run before
        // globe[0] is used.
        screen.earthView.takeScreenshot(shot -> globe[0] = shot);
        screen.frames(0.2f);
        View root = screen.activity.getWindow().getDecorView();
        // Without the window background, the view pixels over the globe stay transparent for the
        // globe to show through.
        screen.activity.getWindow().setBackgroundDrawable(null);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        int[] at = new int[2];
        screen.earthView.getLocationInWindow(at);
        Paint under = new Paint();
        // DST_OVER paints the globe only where the views left pixels that are not opaque.
        under.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        canvas.drawBitmap(globe[0], at[0], at[1], under);
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter("target/launch.txt", "UTF-8")) {
            writeTexts(root, texts);
        }
        screen.close();
        mapServer.stop();
    }

    private static void writeTexts(View view, PrintWriter out) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void main(String[] args) {
        // The exit code is 0 only when the test passed, so scripts can check it.
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }
}
