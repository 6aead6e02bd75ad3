/*
 * Runs the app's launcher activity under Robolectric as a smoke run with no assertions; its output
 * is what it prints and the picture it saves. The launch intent comes from the package manager, so
 * the manifest decides which activity starts. After setup it polls for the first toast or dialog
 * from the update check, then walks the view tree for visible texts and draws the decor view into
 * a bitmap.
 */
package com.calmefen.tjc_hymn_en;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric as the launcher would from the manifest, waits for the update
 * check, prints the screen's texts and saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
	Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
		.getLaunchIntentForPackage("com.calmefen.tjc_hymn_en");
	// asSubclass makes the run fail at once if the launcher class is not an Activity.
	Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
	Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
	// Stops at the first toast or dialog; otherwise it gives up after 500 rounds of 10 ms and
	// prints whatever is on screen.
	for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null && ShadowAlertDialog.getLatestDialog() == null; i++) {
	    Thread.sleep(10);
	    shadowOf(Looper.getMainLooper()).idle();
	}
	View screen = activity.getWindow().getDecorView();
	print(screen);
	if (ShadowToast.getLatestToast() != null) {
	    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
	AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
	if (dialog != null) {
	    System.out.println("dialog: " + shadowOf(dialog).getMessage());
	}
	// The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
	// real pixels.
	Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
	screen.draw(new Canvas(bitmap));
	// The path is relative to the working directory, and the target directory must already exist.
	FileOutputStream out = new FileOutputStream("target/start.png");
	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	out.close();
    }

    /**
     * Depth-first in child order, parents before children; isShown skips views that are hidden
     * themselves or inside a hidden parent.
     */
    static void print(View view) {
	if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
	    System.out.println(((TextView) view).getText());
	}
	if (view instanceof ViewGroup) {
	    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		print(((ViewGroup) view).getChildAt(i));
	    }
	}
    }
}
