package app.artwork;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bravenor.phone.ArtworkSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Test helpers: opening the setup screen, waiting for its worker thread, and a CDN that answers
// what a test gives it.
public final class Screens {
    public static ArtworkSetup open(String action) {
        return Robolectric.buildActivity(ArtworkSetup.class, new Intent(action)).setup().get();
    }

    /** Runs the main looper until done holds (at most 10 s). */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the status line starts with the text. */
    public static void shows(ArtworkSetup setup, String text) throws InterruptedException {
        settle(() -> setup.statusText.getText().toString().startsWith(text));
        assertTrue(setup.statusText.getText().toString(), setup.statusText.getText().toString().startsWith(text));
    }

    /** The activity the setup screen started, once it started one. */
    public static Intent started(ArtworkSetup setup) throws InterruptedException {
        settle(() -> shadowOf(setup).peekNextStartedActivity() != null);
        return shadowOf(setup).getNextStartedActivity();
    }

    public static void wifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
    }

    /** Points the app at a server answering each path with the given bytes (else 404), logging the paths. */
    public static HttpServer cdn(Map<String, byte[]> answers, List<String> asked) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            byte[] body = answers.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("artwork.cdn", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    public static byte[] deflate(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
