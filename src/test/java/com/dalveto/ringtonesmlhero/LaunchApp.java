/*
 * Builds the same MAIN/LAUNCHER intent the home screen sends, drives MainActivity through setup(),
 * then draws its whole decor view into an ARGB_8888 bitmap and writes that as a PNG. The native
 * graphics mode is what makes the draw call produce real pixels.
 */
package com.dalveto.ringtonesmlhero;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): Robolectric stands in for the device. Launches the launcher
 * activity as Android does and saves its screen to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dalveto.ringtonesmlhero", MainActivity.class.getName());
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // has a laid-out size; a zero width or height would make createBitmap throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
