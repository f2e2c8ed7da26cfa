package org.solrono.partyboxtv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import buzzer.BuzzerServer;
import buzzer.JsBridge;

/** Single fullscreen WebView that hosts the game page from assets. Remote keys are forwarded to
 *  the page by name; the D-pad is left to the page. DPAD_CENTER is never forwarded. */
public class MainActivity extends Activity {

    public WebView webView;
    public SharedPreferences preferences;   // SharedPreferences("partybox")
    public BuzzerServer session;            // stopped on destroy

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preferences = getSharedPreferences("partybox", MODE_PRIVATE);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#0b0e22"));
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        // Lets page audio start without a tap, which a remote cannot give.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);                       // never let the OS scale the text
        s.setUseWideViewPort(true);              // scale the page to fit the screen
        s.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.addJavascriptInterface(new JsBridge(this), "TV"); // native bridge, exposed as window.TV
        setContentView(webView);

        webView.loadUrl("file:///android_asset/game.html");
        webView.requestFocus(View.FOCUS_DOWN);
    }

    /** Remote keys → names passed to window.tvKey. D-pad is left to the page. */
    @Override public final boolean dispatchKeyEvent(KeyEvent ev) {
        int kc = ev.getKeyCode();
        // Only the first key-down of a press is forwarded, so holding a key never fires the page
        // handler twice.
        if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
            String name = null;
            switch (kc) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: name = "ok"; break;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:           name = "back"; break;
                case KeyEvent.KEYCODE_MENU:             name = "menu"; break;
                case KeyEvent.KEYCODE_PROG_RED:         name = "a0"; break;
                case KeyEvent.KEYCODE_PROG_GREEN:       name = "a1"; break;
                case KeyEvent.KEYCODE_PROG_YELLOW:      name = "a2"; break;
                case KeyEvent.KEYCODE_PROG_BLUE:        name = "a3"; break;
            }
            if (name != null) {
                // The names are fixed literals, so they need no escaping inside the quotes. The
                // guard skips the call while the page has not defined tvKey yet.
                webView.evaluateJavascript("window.tvKey&&window.tvKey('"+name+"')", null);
                return true;                                 // consumed
            }
        } else if (kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_ESCAPE) {
            return true;                                     // swallow the other back/escape events too
        }
        // D-pad keys, including DPAD_CENTER, fall through here to the focused WebView.
        return super.dispatchKeyEvent(ev);
    }

    // Tell the page it is being paused; the session is stopped only in onDestroy.
    @Override public final void onPause() { super.onPause(); webView.evaluateJavascript("window.tvPause&&window.tvPause()", null); }
    /**
     * Nothing in this class assigns the session, so it may still be null here.
     */
    @Override public final void onDestroy() { if (session != null) session.stop(); super.onDestroy(); }
}
