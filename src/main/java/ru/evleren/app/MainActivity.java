/*
 * The app's screen: its web app at Reminders.BASE in a WebView, whose login cookie Reminders reads
 * for background requests. Opening the app asks for exact alarms and notifications and syncs the
 * reminder rules; leaving it saves the cookie and syncs again, so changes made in the web app reach
 * the alarms.
 */
package ru.evleren.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    /** True while the activity is resumed; fire stays silent for regular reminders then. */
    static volatile boolean FOREGROUND = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside the WebView.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(Reminders.BASE);
        Reminders.askExact(this);
        // From API 33 no notification shows until the user grants this permission.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        Reminders.syncAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FOREGROUND = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        FOREGROUND = false;
        Reminders.saveCookie(this);
        Reminders.syncAsync(this);
    }
}
