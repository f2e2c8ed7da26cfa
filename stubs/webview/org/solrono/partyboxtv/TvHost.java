package org.solrono.partyboxtv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the TV's WebView, which runs no JavaScript under Robolectric. Starts the real activity and
 * serves the page it loaded on http://127.0.0.1:8791/ for a real browser, with window.TV joined to the
 * object the activity registered as "TV" (each call a synchronous request, run on a server thread), the
 * scripts passed to evaluateJavascript run in the page, and keys typed there sent to dispatchKeyEvent on the
 * main thread. Runs until the activity finishes, then destroys it. Start: mvn -q test -Dtest=TvHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvHost.QueuedWebView.class)
public class TvHost {
    static final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();
    static final BlockingQueue<Integer> keys = new LinkedBlockingQueue<>();

    /** Queues the scripts for the page instead of dropping them. */
    @Implements(WebView.class)
    public static class QueuedWebView extends ShadowWebView {
        /**
         * The callback is never called and the script is not run here; it is only queued for the
         * browser page to fetch. Android's WebView runs the script in its page and, when a
         * callback is given, passes it the script's result.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    static final String BRIDGE = """
        <script>(() => {
          const send = (path, body) => {
            const x = new XMLHttpRequest(); x.open("POST", path, false); x.send(body); return x.responseText;
          };
          window.TV = {};
          for (const name of NAMES) window.TV[name] = (...args) => send("/call/" + name, JSON.stringify(args));
          setInterval(() => { const js = send("/js", ""); if (js) (0, eval)(js); }, 100);
          addEventListener("keydown", e => send("/key", e.key));
        })();</script>""";

    @Test public void run() throws Exception {
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        var activity = controller.get();
        var web = shadowOf(activity.webView);
        var bridge = web.getJavascriptInterface("TV");
        var methods = new HashMap<String, Method>();
        for (Method m : bridge.getClass().getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) methods.put(m.getName(), m);
        var page = Files.readString(Path.of("src/main/assets",
                web.getLastLoadedUrl().substring("file:///android_asset/".length())));
        var html = page.replace("<head>", "<head>" + BRIDGE.replace("NAMES", new JSONArray(methods.keySet()).toString()));

        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8791), 0);
        server.createContext("/", exchange -> {
            var path = exchange.getRequestURI().getPath();
            var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (path.equals("/")) answer(exchange, "text/html; charset=utf-8", html);
                else if (path.equals("/js")) answer(exchange, "text/javascript", drain());
                else if (path.equals("/key")) { keys.add(keyCode(body)); answer(exchange, "text/plain", ""); }
                else if (path.startsWith("/call/")) answer(exchange, "text/plain", call(bridge, methods.get(path.substring(6)), body));
                else exchange.sendResponseHeaders(404, -1);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("TV page: http://127.0.0.1:8791/");

        var looper = shadowOf(Looper.getMainLooper());
        while (!activity.isFinishing()) {
            var code = keys.poll(50, TimeUnit.MILLISECONDS);
            if (code != null && code != 0) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            looper.idle();
        }
        controller.pause().stop().destroy();
        server.stop(0);
    }

    static String drain() {
        var js = new StringBuilder();
        for (String s; (s = scripts.poll()) != null; ) js.append(s).append(";\n");
        return js.toString();
    }

    /** The remote's key for a key typed in the browser; 0 for the keys left to the page. */
    static int keyCode(String key) {
        switch (key) {
            case "Escape": return KeyEvent.KEYCODE_ESCAPE;
            case "m": case "M": return KeyEvent.KEYCODE_MENU;
            case "p": case "P": return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            case "1": return KeyEvent.KEYCODE_PROG_RED;
            case "2": return KeyEvent.KEYCODE_PROG_GREEN;
            case "3": return KeyEvent.KEYCODE_PROG_YELLOW;
            case "4": return KeyEvent.KEYCODE_PROG_BLUE;
            default: return 0;
        }
    }

    /** Calls the bridge's method with the page's arguments, as the WebView would. */
    static String call(Object bridge, Method method, String body) throws Exception {
        var args = new JSONArray(body);
        var values = new Object[method.getParameterCount()];
        for (int i = 0; i < values.length; i++) values[i] = args.isNull(i) ? null : String.valueOf(args.get(i));
        var result = method.invoke(bridge, values);
        return result == null ? "" : result.toString();
    }

    static void answer(HttpExchange exchange, String type, String text) throws java.io.IOException {
        var bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
