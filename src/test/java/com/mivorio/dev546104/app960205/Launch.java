/*
 * Starts the app's launcher activity headless and reports what it shows, as a quick check of the
 * first screen. The launch intent comes from the package manager, so any change of launcher in the
 * manifest is followed without code changes. The visible texts are printed depth first. The window
 * is drawn into a bitmap and written as a PNG, which needs NATIVE graphics to produce real pixels.
 */
package com.mivorio.dev546104.app960205;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start: `mvn -B test -Dtest=Launch` resolves the manifest's launcher activity, runs it through
 * its lifecycle under Robolectric, prints its title and texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Returns null when the manifest has no launcher activity, which would fail on the next
        // line.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed on, so the activity gets the same action and categories it
        // gets from the launcher.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws when the decor view has zero width or height, that is, when it has
        // not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which must hold a target folder;
        // otherwise the stream cannot open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void printTexts(View view) {
        // Skipping an INVISIBLE or GONE view also skips its whole subtree, since its children are
        // never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels print no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
