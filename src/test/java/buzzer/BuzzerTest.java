package buzzer;

import static org.junit.Assert.assertEquals;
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
    JsBridge tv;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tv = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("TV");
    }

    @After public void stop() {
        if (activity.session != null) activity.session.stop();
    }

    /** Status code, content type and body of a request to the host under its token path. */
    String[] http(String method, String path, String body) throws Exception {
        var c = (HttpURLConnection) new URL("http://127.0.0.1:" + activity.session.serverSocket.getLocalPort()
                + path.replace("~", "/" + activity.session.token)).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[] {"" + code, c.getContentType(), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    @Test public void startGivesLanUrlAndQrCodeOfIt() throws Exception {
        var started = new JSONObject(tv.buzzerStart("en"));
        var url = started.getString("url");
        assertEquals("http://192.168.50.2:8790/" + activity.session.token, url);
        var png = started.getString("qr");
        assertTrue(png.startsWith("data:image/png;base64,"));
        var image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png.substring(22))));
        int w = image.getWidth(), h = image.getHeight();
        var source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        var decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Map.of(DecodeHintType.PURE_BARCODE, true));
        assertEquals(url, decoded.getText());
        assertEquals(url, new JSONObject(tv.buzzerStart("en")).getString("url"));
    }

    @Test public void servesMapFromAssets() throws Exception {
        tv.buzzerStart("en");
        var r = http("GET", "~/harita.svg", null);
        assertEquals("200", r[0]);
        assertEquals("image/svg+xml", r[1]);
        try (InputStream in = activity.getAssets().open("harita.svg")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), r[2]);
        }
    }
}
