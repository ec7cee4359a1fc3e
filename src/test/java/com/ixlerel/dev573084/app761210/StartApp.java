/*
 * A runnable entry rather than a check: it asserts nothing, takes its port from the stub.port
 * property (8765 when unset) and fixes a 411 by 731 dp screen at xhdpi. Native graphics mode makes
 * drawing produce real pixels for the saved image.
 */
package com.ixlerel.dev573084.app761210;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.StreamServer;

/**
 * The start command (see README): starts the stand-in stream server, runs the app's launcher
 * screen in its host, writes a screenshot to target/screenshot.png and prints the listed tracks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer();
        server.start(Integer.getInteger("stub.port", 8765));
        try {
            Audioplayer_1590684639_a7ab05ab8d activity = AppHost.install().launch().get();
            View root = activity.getWindow().getDecorView();
            // xhdpi scales dp by 2, so a decor view spanning the 411 dp width gives a bitmap 822
            // pixels wide.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a missing target folder makes this
            // open fail.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            RecyclerView list = activity.findViewById(R.id.recycler);
            // getChildCount counts only rows the RecyclerView has laid out, so tracks beyond the
            // screen are not printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("track: " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
            }
            System.out.println("screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }
}
