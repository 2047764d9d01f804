/*
 * Finds the launcher activity by its class name from the package manager's launch intent and
 * drives it through Robolectric's full setup with that intent. It then walks the activity's view
 * tree to print its texts and draws the decor view into a bitmap. NATIVE graphics mode makes that
 * drawing produce real pixels.
 */
package io.github.selravan.processkeepalive;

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

import java.io.FileOutputStream;

/**
 * Starts the app as Android does, with Robolectric as the host: the Application comes from the
 * manifest, then the manifest's launcher activity opens. Prints the screen's texts and saves
 * target/screen.png. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent gives the activity the same action and categories a real
        // launcher start would.
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        View decor = a.getWindow().getDecorView();
        print(decor);
        // Each side is at least 1 pixel, because creating a bitmap with a zero width or height
        // throws.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream os = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only non-empty texts are printed, in depth-first order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("| " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
