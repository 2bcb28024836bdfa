/*
 * Application class that sets up shared state at startup: static references to itself, the Volley
 * queue, the session and the terms dialog. Each request URL goes through rewriteUrl, which sends
 * backend hosts to a test server when the "amsn.server" system property is set. onCreate also
 * installs the emoji provider and applies the saved night mode before any activity starts.
 */
package com.talretia.amsn.Core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.talretia.amsn.R;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.entity.UserSession;

public class App extends Application {
    /**
     * Both fields point to the same instance and stay null until onCreate runs.
     */
    public static App instance, network;
    public static RequestQueue requestQueue;
    /**
     * Taken from the singleton when the class loads, before onCreate.
     */
    public static UserSession currentUser = UserSession.getInstance();
    /**
     * Both names refer to the same TermsDialog object.
     */
    public static final TermsDialog dialogs = new TermsDialog(), termsOfUse = dialogs;

    // Backend hosts (*.example) and YouTube go to the test server named by "amsn.server", same path.
    public static final Pattern SERVER_HOSTS = Pattern.compile("https://([^/?#]+\\.example|www\\.youtube\\.com)([/?#].*)?");

    @Override
    public void onCreate() {
        super.onCreate();
        instance = network = this;
        // HurlStack calls rewriteUrl on every request URL before connecting, so the redirect
        // covers every request on this queue.
        requestQueue = Volley.newRequestQueue(this, new HurlStack(App::rewriteUrl));
        EmojiManager.install(new GoogleEmojiProvider());
        // DESIGN/DARKMODE: 0 follows the system, 16 light, 32 dark.
        int dark = getSharedPreferences("DESIGN", MODE_PRIVATE).getInt("DARKMODE", Configuration.UI_MODE_NIGHT_UNDEFINED);
        // Undefined or unknown values follow the system mode.
        AppCompatDelegate.setDefaultNightMode(dark == Configuration.UI_MODE_NIGHT_YES ? AppCompatDelegate.MODE_NIGHT_YES
                : dark == Configuration.UI_MODE_NIGHT_NO ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static String rewriteUrl(String url) {
        // With the property unset or empty, every URL passes through unchanged.
        String server = System.getProperty("amsn.server");
        if (server == null || server.isEmpty()) return url;
        Matcher m = SERVER_HOSTS.matcher(url);
        // The whole URL must match, so plain http and other hosts are left alone.
        if (!m.matches()) return url;
        // Keeps the path, query or fragment: a URL on api.example with path /amigos/5 becomes the
        // server value followed by /amigos/5. Without a path, a slash is appended.
        return server + (m.group(2) == null ? "/" : m.group(2));
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Uses the static queue, so it only works after onCreate has run.
        requestQueue.add(request);
    }

    public static boolean isDarkMode(Context context) {
        // Reads the mode currently in effect from the configuration, not the saved preference, so
        // the automatic option reports the system's current state.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean shouldDimImages(Context context) {
        return isDarkMode(context);
    }

    public static class TermsDialog {
        public void showTerms(Activity activity) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.termos_de_uso)
                    .setMessage(R.string.texto_termos_de_uso)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        /**
         * Alias for showTerms.
         */
        public void show(Activity activity) {
            showTerms(activity);
        }
    }
}
