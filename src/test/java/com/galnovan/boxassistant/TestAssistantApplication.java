package com.galnovan.boxassistant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part (Robolectric takes Test + the manifest's application class for every test and the start
 * example): before the app starts, encodes one tiny PNG to a file and decodes it as the app's image loaders do,
 * on the test thread, so that Robolectric's native graphics do their one-time setup there and not first in the
 * loaders' worker threads, where the setup races (the run aborts or hangs). The app's own onCreate follows.
 */
public class TestAssistantApplication extends AssistantApplication {

    @Override
    public void onCreate() {
        try {
            File png = File.createTempFile("warm", ".png");
            FileOutputStream out = new FileOutputStream(png);
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(png.getAbsolutePath(), bounds);
            BitmapFactory.decodeFile(png.getAbsolutePath());
            png.delete();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
