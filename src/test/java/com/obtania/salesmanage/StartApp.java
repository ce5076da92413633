package com.obtania.salesmanage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.obtania.salesmanage.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: {@code mvn -B -ntp test -Dtest=StartApp}. Starts the server stand-in, launches the launcher activity,
 * creates each activity the app starts in turn, prints the texts of the top screen and writes
 * target/screenshots/start.png. Its name matches none of Surefire's default patterns, so a plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness.start();
        Activity top = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (Activity next = AppHarness.next(); next != null; next = AppHarness.next()) top = next;
        System.out.println("Top screen: " + top.getClass().getSimpleName());
        for (String text : AppHarness.texts(top)) System.out.println("  " + text);
        View view = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : top.getWindow().getDecorView();
        Bitmap bitmap = AppHarness.shot(view);
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshots/start.png");
    }
}
