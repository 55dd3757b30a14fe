package com.branobex.yop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * The start: boots the app under Robolectric (the host) against the stand-in server, from the launcher intent or
 * from the deep link in -Dlink=..., follows the screens the app starts, prints the texts the last one shows and
 * writes its screenshot to -Dshot=... (default app/target/screen.png).
 * Run: mvn -q test -Dtest=AppStart [-Dlink=yop://item/5]
 */
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        Activity activity = launch(startIntent(System.getProperty("link")));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : visibleTexts(root)) System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);
    }
}
