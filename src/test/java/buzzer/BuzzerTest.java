/*
 * Tests the buzzer host by driving it through the activity. Each test builds MainActivity, takes
 * the object the activity registered as the page's "TV" interface, and calls its buzzer methods as
 * the game page would. It then talks to the resulting server over HTTP as a phone would. Requests
 * need the session that buzzerStart creates, because the http helper reads both the port and the
 * token from activity.session. Events that phones cause are read back through buzzerPoll as a JSON
 * array, and each event is returned by only one poll.
 */
package buzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solrono.partyboxtv.MainActivity;

/** The buzzer host as the activity joins it: the bridge registered as TV, phones over plain HTTP. */
@RunWith(RobolectricTestRunner.class)
public class BuzzerTest {
    MainActivity activity;
    /**
     * The bridge as the page sees it, taken from the WebView's shadow by the name the activity
     * registered it under.
     */
    JsBridge tv;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tv = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("TV");
    }

    @After public void stop() {
        // The session is null if the host was never started; stopping it keeps the listener and
        // its accept thread from outliving the test.
        if (activity.session != null) activity.session.stop();
    }

    /** Status code, content type and body of a request to the host under its token path. */
    String[] http(String method, String path, String body) throws Exception {
        // The port comes from the live server socket, not from the URL the host advertises. Every
        // "~" becomes "/" plus the session token, so with token abc the path "~/join" is sent as
        // "/abc/join", while "/elsewhere" goes out unchanged.
        var c = (HttpURLConnection) new URL("http://127.0.0.1:" + activity.session.serverSocket.getLocalPort()
                + path.replace("~", "/" + activity.session.token)).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // The body is sent as a form, so "+" stands for a space. The join test relies on this:
            // "name=+" is a single blank, and "++Ann++" is Ann with two spaces on each side.
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies,
        // such as the refused join, must be read from getErrorStream.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            // Index 0 holds the status as text, index 1 the content type and index 2 the body.
            return new String[] {"" + code, c.getContentType(), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    String asset(String name) throws Exception {
        // Reads through the activity's assets, so expectations are built from the same files the
        // host is meant to serve.
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Joins as a phone would and returns the id the host gives. */
    String join(String name, String id) throws Exception {
        // An empty id asks for a new one, and an existing id is kept on rejoin unless it was
        // kicked. The name is not URL-encoded, so callers pass form-encoded text.
        return new JSONObject(http("POST", "~/join", "name=" + name + "&id=" + id)[2]).getString("id");
    }

    @Test public void startGivesLanUrlAndQrCodeOfIt() throws Exception {
        var started = new JSONObject(tv.buzzerStart("en"));
        var url = started.getString("url");
        assertEquals("http://192.168.50.2:8790/" + activity.session.token, url);
        var png = started.getString("qr");
        assertTrue(png.startsWith("data:image/png;base64,"));
        // Strips the 22-character "data:image/png;base64," prefix before decoding the PNG.
        var image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png.substring(22))));
        int w = image.getWidth(), h = image.getHeight();
        var source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        // PURE_BARCODE tells ZXing the image holds only the code, with no other content to search
        // past.
        var decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Map.of(DecodeHintType.PURE_BARCODE, true));
        assertEquals(url, decoded.getText());
        // Starting while a session already runs keeps the same token, so the URL does not change.
        assertEquals(url, new JSONObject(tv.buzzerStart("en")).getString("url"));
    }

    @Test public void servesMapFromAssets() throws Exception {
        tv.buzzerStart("en");
        var r = http("GET", "~/harita.svg", null);
        assertEquals("200", r[0]);
        assertEquals("image/svg+xml", r[1]);
        assertEquals(asset("harita.svg"), r[2]);
        assertEquals("application/json; charset=utf-8", http("GET", "~/harita-etiket.json", null)[1]);
    }

    @Test public void phonePageInHostLanguageOnlyUnderToken() throws Exception {
        // The host language "t-r" reaches the page as "tr".
        tv.buzzerStart("t-r");
        assertEquals(asset("phone.html").replace("__LANG__", "tr"), http("GET", "~", null)[2]);
        // A second start with an unusable code such as "??" falls back to "en". Any path under the
        // token, even "~/x", gets the phone page, while a path outside the token gives 404.
        tv.buzzerStart("??");
        assertEquals(asset("phone.html").replace("__LANG__", "en"), http("GET", "~/x", null)[2]);
        assertEquals("404", http("GET", "/elsewhere", null)[0]);
    }

    @Test public void joinTrimsCutsAndQueuesOneEvent() throws Exception {
        tv.buzzerStart("en");
        // A name that is only a space is refused with 400 and queues no event.
        var empty = http("POST", "~/join", "name=+&id=");
        assertEquals("400", empty[0]);
        assertEquals("{\"ok\":false}", empty[2]);
        assertEquals("[]", tv.buzzerPoll());
        var id = join("++Ann++", "");
        var events = new JSONArray(tv.buzzerPoll());
        assertEquals(1, events.length());
        assertEquals("join", events.getJSONObject(0).getString("t"));
        assertEquals(id, events.getJSONObject(0).getString("id"));
        assertEquals("Ann", events.getJSONObject(0).getString("name"));
        assertEquals("[]", tv.buzzerPoll());
        // Rejoining with the same id keeps it. The 18-letter name is cut to its first 16 letters,
        // and the join is queued as a new event.
        assertEquals(id, join("abcdefghijklmnopqr", id));
        assertEquals("abcdefghijklmnop", new JSONArray(tv.buzzerPoll()).getJSONObject(0).getString("name"));
    }

    @Test public void answerQueuedOnlyFromJoinedPhone() throws Exception {
        tv.buzzerStart("en");
        var id = join("Ann", "");
        tv.buzzerPoll();
        // The answer's c and q come back in the event as strings, with a positive timestamp.
        assertEquals("{\"ok\":true}", http("POST", "~/a", "id=" + id + "&c=2&q=3")[2]);
        var answer = new JSONArray(tv.buzzerPoll()).getJSONObject(0);
        assertEquals("ans 2 3", answer.getString("t") + " " + answer.getString("c") + " " + answer.getString("q"));
        assertTrue(answer.getLong("ts") > 0);
        // An id that never joined gets the kicked reply, and its answer is not queued.
        assertEquals("{\"ok\":false,\"kicked\":true}", http("POST", "~/a", "id=nobody&c=2&q=3")[2]);
        assertEquals("[]", tv.buzzerPoll());
    }

    @Test public void stateReachesPhonesAndKickTakesEffect() throws Exception {
        tv.buzzerStart("en");
        var id = join("Ann", "");
        // The game state comes first and the players second, as a JSON object keyed by phone id.
        tv.buzzerState("{\"s\":\"lobby\"}", "{\"" + id + "\":{\"name\":\"Ann\",\"score\":0}}");
        // A phone asking with its id gets the game as g and its own player entry as p. Without an
        // id, p is null.
        var s = new JSONObject(http("GET", "~/s?id=" + id, null)[2]);
        assertEquals("lobby", s.getJSONObject("g").getString("s"));
        assertEquals("Ann", s.getJSONObject("p").getString("name"));
        assertTrue(new JSONObject(http("GET", "~/s", null)[2]).isNull("p"));
        // After a kick, state requests get only the kicked flag, answers are refused, and
        // rejoining with the old id gives a new one.
        tv.buzzerKick(id);
        assertEquals("{\"kicked\":true}", http("GET", "~/s?id=" + id, null)[2]);
        assertEquals("{\"ok\":false,\"kicked\":true}", http("POST", "~/a", "id=" + id + "&c=0&q=1")[2]);
        var fresh = join("Ann", id);
        assertNotEquals(id, fresh);
        // The players argument here is not valid JSON, and the phone then gets a null p rather
        // than a failed request.
        tv.buzzerState("{\"s\":\"lobby\"}", "{\"" + fresh + "\":");
        assertTrue(new JSONObject(http("GET", "~/s?id=" + fresh, null)[2]).isNull("p"));
    }

    @Test public void stopClosesPortAndClearsSessionThenServesAgain() throws Exception {
        var url = new JSONObject(tv.buzzerStart("en")).getString("url");
        var id = join("Ann", "");
        var listener = activity.session.serverSocket;
        // After the stop, the listener is closed and no queued events remain.
        tv.buzzerStop();
        assertTrue(listener.isClosed());
        // The port is freed only when the accept thread's blocked accept returns.
        for (var thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("buzzer")) thread.join(2000);
        assertEquals("[]", tv.buzzerPoll());
        // The restarted host gives the same URL, token included. Yet the id from before the stop
        // is treated as kicked, so players do not survive a stop.
        assertEquals(url, new JSONObject(tv.buzzerStart("en")).getString("url"));
        assertEquals("{\"kicked\":true}", http("GET", "~/s?id=" + id, null)[2]);
    }
}
