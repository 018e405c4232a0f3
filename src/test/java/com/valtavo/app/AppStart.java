/*
 * Starts the app through the harness, calls pass(3000), then renders the main activity's decor
 * view into a bitmap and writes it out as a PNG. It then reads the token, server and selection
 * state from the static stores and prints them on one line. The main method runs the same test
 * through JUnitCore, so it can be launched as a plain program.
 */
package com.valtavo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valtavo.app.activities.MainActivity;
import com.valtavo.app.retrofit.api.ServerCache;
import com.valtavo.app.retrofit.api.TokenStore;
import com.valtavo.app.retrofit.model.Server;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: runs the app under Robolectric against the backend replacement, saves the main
 * screen as target/main-screen.png and prints what it saw.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        MainActivity main = startApp();
        pass(3000);
        View decor = main.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target directory.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Server selected = ServerCache.getSelectedServer();
        System.out.println("App started: token " + (TokenStore.isTokenMissing() ? "missing" : "present")
                + ", servers " + ServerCache.getServers().size()
                + ", selected server " + (selected != null ? selected.label : "none")
                + ", screen saved to " + png.getAbsolutePath());
    }

    public static void main(String[] args) {
        // Failure traces go to stderr, and the exit code is 0 only when the single test passed, so
        // scripts can check it.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
