/*
 * Builds the app's main activity under Robolectric with native graphics, so drawing yields real
 * pixels. It lays the window out at a fixed 1080×1920 size, then prints the title, the visible
 * texts of each list row and the texts of the music controls. Finally it draws the window into a
 * PNG under target/. The host is created before the activity and closed in the finally block, even
 * when a step throws.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app's screen in Robolectric, its host (README: mvn -q test -Dtest=AppStart), prints
 * what it shows and saves a screenshot as target/screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        try {
            // setup() takes the activity through create, start and resume and makes it visible, so
            // the views below exist before they are read.
            ActivityController<Audio613099> controller = Robolectric.buildActivity(Audio613099.class).setup();
            Audio613099 activity = controller.get();
            host.pump();
            View screen = activity.getWindow().getDecorView();
            // EXACTLY specs force the window to 1080×1920 whatever its content wants. The
            // RecyclerView only attaches its rows during layout, so without this the row loop
            // could print nothing.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            System.out.println("Title: " + activity.getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // getChildCount counts only the rows attached after layout, that is those that fit in
            // 1920 pixels, not every item the list holds.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
            }
            System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
            // The bitmap matches the laid-out size, so draw fills it completely.
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream throws when target/ does not exist; the stream is closed even if
            // compress fails.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
            // Runs the remaining lifecycle steps before the host is closed in finally.
            controller.pause().stop().destroy();
        }
        finally {
            host.close();
        }
    }

    /***
     * The visible texts of a view and its children.
     */
    static String texts(View view) {
        // A TextView, or any subclass such as a Button, is a leaf. Only its own visibility is
        // checked, and shown text comes back bracketed with a trailing space, for example "[Play]
        // [0:00] ".
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "] " : "";
        }
        // A view that is neither a TextView nor a ViewGroup adds nothing; a group joins its
        // children's texts depth first, in child order.
        StringBuilder result = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.append(texts(group.getChildAt(i)));
            }
        }
        return result.toString();
    }
}
