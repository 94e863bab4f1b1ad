/*
 * Launches the app to its main menu, gives it two seconds of wall-clock time to settle, then
 * prints the visible text of the window and saves a PNG picture of it under target. The printout
 * comes from a depth-first walk of the view tree starting at the window's decor view.
 */
package com.alletec.eurotaxi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app to its main menu, prints what the screen shows and saves a
 * picture of it. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = App.start().get();
        // The deadline is two seconds from now, so the menu's start-up requests and layout have
        // time to finish before the screen is read.
        long shown = System.currentTimeMillis() + 2000;
        Backend.waitFor(() -> System.currentTimeMillis() > shown);
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " ==");
        print(screen);
        // The bitmap takes the decor view's laid-out size, and drawing into it yields real pixels
        // only under the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start-screen.png");
    }

    private static void print(View view) {
        // Returning here skips the whole subtree, so children of a hidden view are never printed
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is tested before TextView because a Button is also a TextView; the other order
        // would print buttons without brackets.
        if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getId() == R.id.image) {
            System.out.println("(banner " + view.getWidth() + "x" + view.getHeight() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
