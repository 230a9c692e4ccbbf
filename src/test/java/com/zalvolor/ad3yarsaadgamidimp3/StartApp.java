/*
 * Opens whatever activity the package's launch intent names, rather than a fixed class, so it
 * follows the manifest. After the services run and the main looper is drained, it prints the list
 * rows currently attached and draws the whole window into a PNG.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command, mvn -q test -Dtest=StartApp: the launcher activity under Robolectric with the
 * stub podcast host running. It prints the screen's title and the titles its list shows, and
 * writes target/screenshot.png. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
  @Test
  public void start() throws Exception {
    final AppServices services = new AppServices();
    try {
      final Intent launch = services.app.getPackageManager().getLaunchIntentForPackage(services.app.getPackageName());
      // The class comes from the intent's component by reflection and is cast to an Activity
      // subclass, so a changed launcher activity is picked up without editing this class.
      final Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
      services.run();
      // Drains posts queued on the main looper so list updates reach the RecyclerView before its
      // rows are read.
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println(activity.getTitle());
      final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      // getChildCount only counts rows attached to the RecyclerView, so only the episodes laid out
      // at the configured screen size are printed.
      for (int i = 0; i < list.getChildCount(); i++) {
        System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
      }
      final View screen = activity.getWindow().getDecorView();
      // The decor view's size follows the configured qualifiers, and native graphics mode is what
      // makes draw() produce real pixels.
      final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      // A relative path, resolved against the working directory, so the run must start where
      // target exists.
      try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: target/screenshot.png");
    } finally {
      // Stops the services even when a step above throws.
      services.stop();
    }
  }
}
