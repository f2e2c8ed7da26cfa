/*
 * Exposes methods to the host page's JavaScript through WebView's JavascriptInterface, so each
 * method runs on a WebView background thread. buzzerStart creates the server if needed, binds a
 * listener and starts the accept thread. It then builds the phone URL from a site-local IPv4
 * address and returns it together with a QR code image. While a session runs, the page pushes game
 * state with buzzerState, drains phone events with buzzerPoll and removes players with buzzerKick,
 * each under the server's lock, and buzzerStop ends the session.
 */
package buzzer;

import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.concurrent.Executors;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.solrono.partyboxtv.MainActivity;

public final class JsBridge
{
    public final MainActivity activity;

    public JsBridge(final MainActivity activity)
    {
        this.activity = activity;
    }

    @JavascriptInterface
    public String get(final String k)
    {
        // Missing keys read as "".
        return this.activity.preferences.getString(k, "");
    }
    @JavascriptInterface
    public void set(final String k, final String v)
    {
        // apply() writes asynchronously and does not block the bridge thread.
        this.activity.preferences.edit().putString(k, v).apply();
    }
    @JavascriptInterface
    public String lang()
    {
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String buzzerStart(final String lang)
    {
        // The server is created once and reused across stop and start, so its token and phone URL
        // stay the same.
        if (this.activity.session == null)
            this.activity.session = new BuzzerServer(activity.getAssets());

        // The page lang used for phone
        this.activity.session.language = lang;

        final var session = this.activity.session;

        // Holds the same monitor as stop(), so a concurrent stop cannot close the listener while
        // it is being bound.
        synchronized (session)
        {
            final var listener = session.serverSocket;

            // When a listener is already open, nothing is rebound and the same port and token are
            // returned again.
            if (listener == null || listener.isClosed())
            {
                // Prefer the fixed port, fall back to any free one
                try
                {
                    // The socket is created unbound so that SO_REUSEADDR can be set before binding
                    // to port 8790 on all addresses.
                    session.serverSocket = new ServerSocket();
                    session.serverSocket.setReuseAddress(true);
                    session.serverSocket.bind(new InetSocketAddress(8790));
                }
                catch (final Exception ignored)
                {
                    try
                    {
                        // The socket that could not bind is closed before the fallback replaces it.
                        if (session.serverSocket != null)
                            session.serverSocket.close();

                        // Port 0 makes the system pick any free ephemeral port.
                        session.serverSocket = new ServerSocket(0);
                    }
                    catch (final Exception failed)
                    {
                        session.serverSocket = null;
                        return "";
                    }
                }

                // The executor is assigned before the accept thread starts, because that thread
                // hands each connection to it.
                session.executor = Executors.newFixedThreadPool(8);
                // Mode 0 makes SocketTask run the accept loop on this listener.
                final var thread = new Thread(new SocketTask(session, session.serverSocket, 0), "buzzer");
                // A daemon thread does not keep the process alive on its own.
                thread.setDaemon(true);
                thread.start();
            }
        }

        // First site-local IPv4 address of an active, non-loopback, non-VPN interface
        String ip = null;

        try
        {
            search:
            for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!ni.isUp() || ni.isLoopback())
                    continue;

                final var name = ni.getName();

                if (name.startsWith("tun") || name.startsWith("ppp"))
                    continue;

                for (final InetAddress address : Collections.list(ni.getInetAddresses()))
                {
                    // Site-local means 10/8, 172.16/12 or 192.168/16, the address ranges phones on
                    // the same network can reach.
                    if (address instanceof Inet4Address && address.isSiteLocalAddress())
                    {
                        ip = address.getHostAddress();
                        break search;
                    }
                }
            }
        }
        catch (final Exception ignored)
        {
        }

        String url = null;

        // Without a usable address "" is returned, while the listener started above keeps running.
        if (ip != null && session.serverSocket != null)
            url = "http://" + ip + ":" + session.serverSocket.getLocalPort() + "/" + session.token;

        if (url == null)
            return "";

        var qr = "";

        try
        {
            final var hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1);
            // Width and height 0 give the smallest matrix, one cell per module, with a one-module
            // quiet zone.
            final var matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, hints);
            final int w = matrix.getWidth();
            final int h = matrix.getHeight();
            final var pixels = new int[w * h];

            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? 0xFF0B0E22 : 0xFFFFFFFF;

            final var bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            final var out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP keeps the base64 on one line, so it can sit inside the JSON string; if
            // encoding fails, qr stays "".
            qr = "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        catch (final Exception ignored)
        {
        }

        // Neither value is escaped: the URL holds only digits, dots, the token alphabet and
        // punctuation, and base64 uses no quotes or backslashes.
        return "{\"url\":\"" + url + "\",\"qr\":\"" + qr + "\"}";
    }

    @JavascriptInterface
    public void buzzerState(final String state, final String players)
    {
        var session = activity.session;

        if (session != null)
        {
            synchronized (session.lock)
            {
                // The state is stored as text and spliced unparsed into /s responses.
                session.state = (state == null ? "{}" : state);

                // Parse the player board; an invalid one becomes empty
                try
                {
                    // The board is parsed so that /s can look up a single player's entry by ID.
                    session.players = new JSONObject(players == null ? "{}" : players);
                }
                catch (final Exception ignored)
                {
                    session.players = new JSONObject();
                }
            }
        }
    }

    @JavascriptInterface
    public String buzzerPoll()
    {
        final var session = activity.session;
        
        if (session == null)
            return "[]";

        synchronized (session.lock)
        {
            // Swapping in a new array under the lock returns each event exactly once. With two
            // joins and one answer queued, the call returns a 3-element array and the next call
            // returns "[]".
            var array = session.events.toString();
            session.events = new JSONArray();
            return array;
        }
    }

    @JavascriptInterface
    public void buzzerKick(final String id)
    {
        final var session = activity.session;

        if (session != null)
        {
            synchronized (session.lock)
            {
                // kickedIds blocks reuse of the ID in /join and /s, and removing it from joinedIds
                // makes /a reject it.
                session.kickedIds.add(id);
                session.joinedIds.remove(id);
            }
        }
    }

    @JavascriptInterface
    public void buzzerStop()
    {
        final var session = activity.session;

        // Only the session's state is reset; the instance stays on the activity for the next
        // buzzerStart.
        if (session != null)
            session.stop();
    }

    @JavascriptInterface
    public void exit()
    {
        // finish() must run on the UI thread, not the bridge thread.
        this.activity.runOnUiThread(activity::finish);
    }

    // No ads are shown; intentionally empty.
    @JavascriptInterface
    public void showAd()
    {
    }
}
