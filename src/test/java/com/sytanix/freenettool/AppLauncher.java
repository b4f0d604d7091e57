/*
 * Drives MainActivity through its full start-up under Robolectric, then polls until the list has
 * rows and the first row's image has loaded. Only then does it print the titles and draw the
 * window, so both show the finished screen.
 */
package com.sytanix.freenettool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanix.freenettool.MainActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: MainActivity under Robolectric against the blog stand-in. Prints the titles
 * that the list shows and saves a picture of the screen to target/screen.png.
 * Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        BlogServer.await();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        BlogServer.waitFor(() -> list.getAdapter().getCount() > 0);
        // Without a default image, getDrawable stays null until the image loader delivers the
        // bitmap, so this wait ensures the picture includes a thumbnail.
        BlogServer.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.imgNetwork)).getDrawable() != null);
        // getChildCount counts only the rows laid out on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size. The qualifiers fix this at 360 by 640
        // dp at xhdpi, which is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
