/*
 * Builds the main screen through AppStart.launch, prints every visible non-empty text in view-tree
 * order, and saves a PNG of the decor view. The native graphics mode and the fixed
 * w360dp-h780dp-xxhdpi qualifiers decide what is drawn and at what size.
 */
package com.evvabex.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvabex.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (not one of the tests: surefire's default includes do not match this name):
 * the stand-in up, the launcher started, consent given, then the main screen's texts printed and
 * its picture written to target/start-screen.png.
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        MainActivity main = AppStart.launch();
        View screen = main.getWindow().getDecorView();
        // pointAtStandIn is called again only to get the base URL for printing, and it also
        // reassigns ApiUrls and the system property to what it returns.
        System.out.println("Main screen (stand-in at " + AppStart.pointAtStandIn() + "):");
        printTexts(screen, "  ");

        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        // Returning here skips the whole subtree, since isShown is also false for children of a
        // hidden view.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The same indent is passed down, so the printed list is flat rather than nested.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
