/*
 * Serves a small HTTP/1.1 API to phones on the local network and closes each connection after one
 * response. Requests are accepted only when the target starts with a random path token.
 * handleRequest parses one request from a socket, routes it by path, and reads or updates the
 * shared session fields under lock. Phone joins and answers are appended to events, while the host
 * page writes state and players, which polling phones read back. joinedIds and kickedIds decide
 * which IDs may poll and answer, and stop() closes the listener, shuts down the executor and
 * resets that state.
 */
package buzzer;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
   LAN buzzer host: phones on the local network open the QR URL and talk to
   this small HTTP server, which only answers under a random path token.

   Endpoints (relative to the token path):
     - /harita.svg, /harita-etiket.json -> static assets
     - POST /join (name, id) -> {ok:true,id} | {ok:false} when the name is empty
     - POST /a    (id, c, q) -> answer event, or {ok:false,kicked:true}
     - GET  /s?id=X          -> {g:state,p:player} | {kicked:true}
     - anything else         -> phone.html
*/
public final class BuzzerServer
{
    /**
     * Used to open phone.html and the two static assets on every request; nothing is cached in
     * memory.
     */
    public final AssetManager assets;
    /**
     * Source for both the mount token and the player IDs produced by randomToken.
     */
    public final SecureRandom random = new SecureRandom();
    /**
     * Read on every phone-page request to fill __LANG__. It is volatile so that a write from the
     * bridge thread is seen by the HTTP worker threads.
     */
    public volatile String language = "en"; // overwritten by buzzerStart()

    // Phone->TV events and the latest game state and player boards, shared between the HTTP threads and the JS poll.
    public final Object lock = new Object();
    /**
     * Pending join and answer events for the host page. The field is replaced, not cleared, by
     * buzzerPoll and stop, so readers must take lock before reading it.
     */
    public JSONArray events   = new JSONArray();
    /**
     * JSON text spliced unparsed into every /s response, so it must stay valid JSON.
     */
    public String state       = "{}";
    /**
     * Board keyed by player ID; /s returns only the entry for the polling ID, or null.
     */
    public JSONObject players = new JSONObject();

    // Kicked player IDs by TV
    public final HashSet<String> kickedIds = new HashSet<>();
    /**
     * IDs issued by /join. /a accepts only these IDs, and /s reports any other non-empty ID as
     * kicked.
     */
    public final HashSet<String> joinedIds = new HashSet<>();

    /**
     * Six characters from a 31-character alphabet, giving 31^6 = 887,503,681 possible mount paths.
     * The token is kept across stop(), so a restart on the same instance serves the same URL.
     */
    public final String token;
    /**
     * Assigned by JsBridge.buzzerStart and closed and cleared by stop().
     */
    public ServerSocket serverSocket;
    public ExecutorService executor;

    public BuzzerServer(final AssetManager assets)
    {
        this.assets = assets;
        this.token  = randomToken(6);
    }

    // Extract a parameter from an x&y=z& query string.
    public static String getQueryParam(final String query, final String name)
    {
        // The first pair whose key matches wins. A pair with no '=' is skipped, so "x&c=3" with
        // name "c" returns "3".
        for (final String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');

            if (eq < 0 || !pair.substring(0, eq).equals(name))
                continue;

            try
            {
                // Decoding turns '+' into a space and resolves %xx escapes; a malformed escape
                // throws, and the break then returns "" without looking at later pairs.
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
            catch (final Exception ignored)
            {
            }

            break;
        }

        // Missing keys give "" instead of null, so callers only test isEmpty().
        return "";
    }

    // Write HTTP response
    public static void writeResponse(final OutputStream cout, final int code, final String type, final String body) throws IOException
    {
        // Content-Length must count UTF-8 bytes rather than chars; "ü" is one char but two bytes.
        final var bytes = body.getBytes(StandardCharsets.UTF_8);
        // Every non-200 code gets the reason phrase "Error". Connection: close matches the single
        // request handled per socket.
        final var text = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n" + "Content-Type: " + type + "\r\n" + "Content-Length: " + bytes.length + "\r\n" + "Cache-Control: no-store\r\n" + "Connection: close\r\n\r\n";
        cout.write(text.getBytes(StandardCharsets.UTF_8));
        cout.write(bytes);
        cout.flush();
    }

    // Random token without easily confused characters (i, l, o, 0, 1)
    public String randomToken(final int len)
    {
        // The alphabet has 23 letters and 8 digits, 31 characters in all.
        final var ALPHA = "abcdefghjkmnpqrstuvwxyz23456789";
        var sb = new StringBuilder();

        for (int i = 0; i < len; i++)
            sb.append(ALPHA.charAt(random.nextInt(ALPHA.length())));

        return sb.toString();
    }

    /** Handles one request: static assets, the phone page, and the join/answer/state endpoints. */
    public void handleRequest(final Socket client) throws IOException, JSONException
    {
        // Buffered reader wrapper
        final var reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));

        // Request line: method, target, version
        final var first = reader.readLine();

        if (first == null)
            return;

        // "GET /tok/s?id=x HTTP/1.1" splits into three parts; a line with fewer than two parts
        // closes the connection with no response.
        final var parts = first.split(" ");

        if (parts.length < 2)
            return;

        final var method = parts[0]; // e.g. GET or POST
        final var target = parts[1];

        int len     = 0;
        String line = reader.readLine();

        // Headers end at the first blank line, and only Content-Length is kept. A non-numeric
        // value throws NumberFormatException out of handleRequest.
        while (line != null && !line.isEmpty())
        {
            if (line.toLowerCase().startsWith("content-length:"))
                len = Integer.parseInt(line.substring("content-length:".length()).trim());

            line = reader.readLine();
        }

        final var cout = client.getOutputStream();
        final var mount = "/" + token;

        // Any target outside the token path gets a 404 before the body is read.
        if (!target.startsWith(mount))
        {
            writeResponse(cout, 404, "text/plain", "Not found");
            return;
        }

        // A bare "/<token>" leaves an empty path, and "/<token>x" also matches the mount; both
        // fall through to the phone page.
        var path        = target.substring(mount.length());
        var queryString = "";
        // For example, /<token>/s?id=ab splits into path /s and query string id=ab.
        final var queryStart = path.indexOf('?');

        if (queryStart >= 0)
        {
            queryString = path.substring(queryStart + 1);
            path        = path.substring(0, queryStart);
        }

        String data = "";

        if (method.equals("POST"))
        {
            // The body is read up to 4000 characters
            var blen = Math.min(len, 4000);
            var buf  = new char[blen];
            int off  = 0;

            while (off < blen)
            {
                // A single read may return less than requested, so the loop keeps reading until
                // blen characters arrive or the stream ends.
                int n = reader.read(buf, off, blen - off);

                if (n <= 0)
                    break;

                off += n;
            }

            data = new String(buf, 0, off);
        }

        switch (path)
        {
            case "/harita.svg":
                serveAsset(cout, "harita.svg", "image/svg+xml");
                return;
            case "/harita-etiket.json":
                serveAsset(cout, "harita-etiket.json", "application/json; charset=utf-8");
                return;
            case "/s":
                // With an empty id the kick check is skipped and the state is returned with the
                // player entry taken from the board.
                var id = getQueryParam(queryString, "id");
                String status;

                synchronized (lock)
                {
                    // Both sets and the board are read under one lock, so a concurrent kick cannot
                    // be seen halfway.
                    if (!id.isEmpty() && (kickedIds.contains(id) || !joinedIds.contains(id)))
                        status = "{\"kicked\":true}";
                    else
                        status = "{\"g\":" + state + ",\"p\":" + (players.optJSONObject(id) == null ? "null" : players.optJSONObject(id).toString()) + "}";
                }

                writeResponse(cout, 200, "application/json", status);
                return;
            case "/join":
                // The name is trimmed and then capped, so a 20-character name keeps its first 16
                // characters.
                var name = getQueryParam(data, "name").trim();

                if (name.isEmpty())
                {
                    writeResponse(cout, 400, "application/json", "{\"ok\":false}");
                    return;
                }

                if (name.length() > 16)
                    name = name.substring(0, 16);
                
                var joinId = getQueryParam(data, "id");
                
                synchronized (lock)
                {
                    // Random new ID if missing or no longer ours
                    if (joinId.isEmpty() || kickedIds.contains(joinId) || !joinedIds.contains(joinId))
                        joinId = randomToken(8);

                    joinedIds.add(joinId);
                }

                final var joinEvent = new JSONObject().put("t", "join").put("id", joinId).put("name", name);

                synchronized (lock)
                {
                    // The host page drains this queue with buzzerPoll.
                    events.put(joinEvent);
                }

                writeResponse(cout, 200, "application/json", new JSONObject().put("ok", true).put("id", joinId).toString());
                return;
            case "/a":
                var ansId = getQueryParam(data, "id");
                var ansc  = getQueryParam(data, "c");
                synchronized (lock)
                {
                    // buzzerKick removes the ID from joinedIds, so this single check rejects both
                    // kicked and unknown IDs, including an empty one.
                    if (!joinedIds.contains(ansId))
                    {
                        writeResponse(cout, 200, "application/json", "{\"ok\":false,\"kicked\":true}");
                        return;
                    }
                }

                final var ansq = getQueryParam(data, "q");
                // c and q are passed through as raw strings. ts is the server clock in
                // milliseconds, so the host can order answers by when they arrived here.
                final var ansEvent = new JSONObject().put("t", "ans").put("id", ansId).put("c", ansc).put("q", ansq).put("ts", System.currentTimeMillis());

                synchronized (lock)
                {
                    events.put(ansEvent);
                }

                writeResponse(cout, 200, "application/json", "{\"ok\":true}");
                return;
            default:
            {
                String page;

                try (final InputStream is = this.assets.open("phone.html"))
                {
                    var bout = new ByteArrayOutputStream();
                    var chunk = new byte[8192];
                    int read;

                    while ((read = is.read(chunk)) > 0)
                        bout.write(chunk, 0, read);

                    page = bout.toString("UTF-8");
                    // HTML language code, reduced to lowercase letters
                    var lang = language.replaceAll("[^a-z]", "");
                    page = page.replace("__LANG__", lang.isEmpty() ? "en" : lang);
                }
                catch (final Exception ignored)
                {
                    // A missing or unreadable page still gets a plain-text body with status 200.
                    page = "Party Box TV";
                }
                
                writeResponse(cout, 200, "text/html; charset=utf-8", page);
                return;
            }
        }
    }

    // Serve a static asset
    public void serveAsset(final OutputStream cout, final String name, final String type) throws IOException
    {
        // The whole asset is buffered so that Content-Length is known before the headers are
        // written. If open throws, no response is sent and the caller closes the socket.
        try (final InputStream in = this.assets.open(name))
        {
            var bos = new ByteArrayOutputStream();
            var buf = new byte[16384];
            int read;

            while ((read = in.read(buf)) > 0)
                bos.write(buf, 0, read);

            var body = bos.toByteArray();
            // Static assets may be cached for 86400 seconds (one day), unlike the no-store API
            // responses.
            var head = "HTTP/1.1 200 OK\r\n" + "Content-Type: " + type + "\r\n" + "Content-Length: " + body.length + "\r\n" + "Cache-Control: max-age=86400\r\n" + "Connection: close\r\n\r\n";
            cout.write(head.getBytes(StandardCharsets.UTF_8));
            cout.write(body);
            cout.flush();
        }
    }

    /**
     * Synchronized on the instance, the same monitor buzzerStart holds, so a start and a stop
     * never interleave. Closing the listener ends the accept loop in SocketTask, and shutdownNow
     * interrupts the workers.
     */
    public synchronized void stop()
    {
        try
        {
            if (serverSocket != null)
                serverSocket.close();
        }
        catch (final Exception ignored)
        {
        }
        
        serverSocket = null;

        if (executor != null)
            executor.shutdownNow();

        executor = null;

        // Clear the per-session state.
        synchronized (lock)
        {
            // The token survives this reset, so phones still on the old URL are now answered with
            // kicked:true by /s until they join again.
            events  = new JSONArray();
            players = new JSONObject();
            state   = "{}";
            joinedIds.clear();
            kickedIds.clear();
        }
    }
}
