/*
 * Launches the app the way a user would, through splash, login and main screen, and saves a PNG of
 * each screen. Each step waits for the intent the previous screen started and builds the next
 * activity from it. The counter n numbers the images in the order taken, so the final check
 * expects 1-TelaSplach, 2-LoginActivity and 3-TelaPrincipal.
 */
package com.talretia.amsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.talretia.amsn.Core.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Starts the app as its user would (launcher -> login -> main) and draws each screen into target/screens.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Screenshot counter, incremented before use so the first file is numbered 1.
     */
    int n;

    void foto(Activity a) throws IOException {
        TestSupport.idle();
        View root = a.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height.
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, ++n + "-" + a.getClass().getSimpleName() + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static Intent proxima(Activity a) {
        // Waits until a start is recorded without consuming it, then takes it.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void start() throws IOException {
        TestSupport.backend();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        TelaSplach splash = Robolectric.buildActivity(TelaSplach.class).setup().get();
        foto(splash);
        splash.findViewById(R.id.chNaoVer).performClick();
        // Ticking chNaoVer stores NAOVER true in CONF.
        assertTrue(App.instance.getSharedPreferences("CONF", 0).getBoolean("NAOVER", false));
        splash.findViewById(R.id.btnContinuar).performClick();
        Intent paraLogin = proxima(splash);
        assertEquals(LoginActivity.class.getName(), paraLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, paraLogin).setup().get();
        ((EditText) login.findViewById(R.id.edtEmail)).setText("ana@exemplo.com");
        ((EditText) login.findViewById(R.id.edtSenha)).setText("senha123");
        foto(login);
        login.findViewById(R.id.btnEntrar).performClick();
        Intent paraPrincipal = proxima(login);
        assertEquals(TelaPrincipal.class.getName(), paraPrincipal.getComponent().getClassName());

        TelaPrincipal principal = Robolectric.buildActivity(TelaPrincipal.class, paraPrincipal).setup().get();
        // The main screen is idled for two seconds of wall time so its asynchronous loading
        // settles before the screenshot.
        long fim = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < fim) TestSupport.idle();
        foto(principal);
        for (String png : new String[]{"1-TelaSplach", "2-LoginActivity", "3-TelaPrincipal"})
            assertTrue(new File("target/screens", png + ".png").length() > 0);
    }
}
