/*
 * Starts a GameServerStandIn on loopback, passes its address in the idlebrave.server system
 * property, and builds the activity that the package's launcher intent names. It prints the screen
 * size and every visible view with an app resource id, adding its text for a TextView, and draws
 * the decor view into a PNG. The server is stopped in the finally block even when a step throws.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.solvotro.idlebrave.server.GameServerStandIn;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app as Android does, by the package's launcher intent, with the game
 * server stand-in on loopback, then prints what the screen shows and saves target/start.png.
 * Run by name: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        GameServerStandIn server = new GameServerStandIn();
        server.start(0);
        // The address is set before the launcher activity is built, so that activity can already
        // read it.
        System.setProperty("idlebrave.server", "127.0.0.1:" + server.port());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launcher's class name is turned into a Class so Robolectric can build that
            // activity with the launch intent itself.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            View root = activity.getWindow().getDecorView();
            System.out.println("screen " + activity.getClass().getSimpleName() + " " + root.getWidth() + "x" + root.getHeight());
            print(activity, root);
            // The bitmap matches the decor view's size; with native graphics the draw gives real
            // pixels, and the PNG format ignores the quality value of 100.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and try-with-resources closes the
            // stream after writing.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    static void print(Activity activity, View view) {
        // An invisible view and everything under it are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's own resource range, above 0x7f000000, are printed, by their entry
        // names.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(activity.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
