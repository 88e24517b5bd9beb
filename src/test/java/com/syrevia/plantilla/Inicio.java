package com.syrevia.plantilla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host would: MainActivity through create, start and resume, two seconds
 * of its timers, then its window saved as target/pantalla.png and the dialogs it opened listed.
 * Run it with mvn -B test -Dtest=Inicio.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {
    @Test
    public void inicia() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            Thread.sleep(550);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/pantalla.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String name = dialog == activity.pantallaCarga.getDialogo() ? "loading dialog"
                    : dialog.getClass().getSimpleName();
            System.out.println(name + (dialog.isShowing() ? ": showing" : ": closed"));
        }
    }
}
