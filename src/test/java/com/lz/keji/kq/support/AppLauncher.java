package com.lz.keji.kq.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does (the manifest's application, its launcher activity from the launcher
 * intent) against the backend stand-in, answers each permission request as a user would, lets the
 * splash's 3 s pass, then prints the screen it reaches and writes it to target/launcher.png.
 * Run: mvn -B test -Dtest=AppLauncher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestCase {

    @Test
    public void launch() throws Exception {
        System.out.println("backend stand-in: " + backend.url());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Object answered = null;
        while (shadowOf(activity).getLastRequestedPermission() != answered) {
            answered = shadowOf(activity).getLastRequestedPermission();
            System.out.println("permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0] + " - granted");
            answerPermissions(activity, true);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity screen = next(activity);
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getName());
        System.out.println("texts: " + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
