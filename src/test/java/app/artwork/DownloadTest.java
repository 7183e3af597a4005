/*
 * Runs the full-artwork download end to end under Robolectric against a local HTTP server, then
 * checks what landed in the artwork folder. The server is either CdnServer, which serves a folder
 * of files, or Screens.cdn, which answers from a map. Each server start points the artwork.cdn
 * system property at its port. installed() opens the resulting world.wpk through its trailing
 * catalog, so the assertions can tell whether each resource came from the server or from the
 * on-demand picture cache.
 */
package app.artwork;

import static app.artwork.Screens.cdn;
import static app.artwork.Screens.deflate;
import static app.artwork.Screens.open;
import static app.artwork.Screens.shows;
import static app.artwork.Screens.started;
import static app.artwork.Screens.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cdn.CdnServer;

import com.bravenor.phone.ArtworkSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String FULL_ART = "com.bravenor.phone.FULL_ART";
    /**
     * The application's files directory, which is the folder ArtworkSetup.prepareArtwork searches
     * for artwork, pictures and hk.unreachable.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final File artwork = new File(files, "artwork");

    @Before
    public void onWifi() {
        // Makes Wi-Fi the active network before every test, so that downloads go ahead instead of
        // waiting for the user to allow mobile data.
        wifi();
    }

    private static void write(File file, String text, long modified) throws IOException {
        file.getParentFile().mkdirs();
        // ISO_8859_1 turns each char into exactly one byte, so "served a" and "cached a" are both
        // 8 bytes long and the files differ only in content.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        // Giving both copies the same time, as well as the same size, leaves their bytes as the
        // only thing that differs.
        file.setLastModified(modified);
    }

    /** Each resource of world.wpk by name, read at the offset its catalog gives. */
    private Map<String, String> installed() throws IOException {
        // The checks below expect an 8-byte magic at each end of the file, the compressed
        // catalog's length as a little-endian int 16 bytes from the end, and the catalog itself
        // just before that int.
        byte[] world = Files.readAllBytes(new File(artwork, "world.wpk").toPath());
        assertEquals("WPAR0001", new String(world, 0, 8, StandardCharsets.US_ASCII));
        assertEquals("WPARIDX1", new String(world, world.length - 8, 8, StandardCharsets.US_ASCII));
        int compressed = ByteBuffer.wrap(world, world.length - 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // For example, with a 1000-byte file and a 40-byte catalog, the catalog is inflated from
        // bytes 944 up to 984.
        String catalog = new String(new InflaterInputStream(new ByteArrayInputStream(
                world, world.length - 16 - compressed, compressed)).readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> resources = new TreeMap<>();
        for (String line : catalog.split("\n")) {
            // Each catalog line is a name, an offset and a length, separated by tabs; the
            // resource's bytes are read from world.wpk at that offset.
            String[] fields = line.split("\t");
            int offset = Integer.parseInt(fields[1]);
            String bytes = new String(world, offset, Integer.parseInt(fields[2]), StandardCharsets.ISO_8859_1);
            // put returns the earlier value when a name repeats, so any resource listed twice
            // fails the test here.
            assertNull("written twice: " + fields[0], resources.put(fields[0], bytes));
        }
        return resources;
    }

    @Test
    public void downloadsTheFullArtworkReusingCachedPictures() throws Exception {
        File served = new File(files, "served");
        File cache = new File(files, "pictures");
        // 71680 bytes that exist only on the server, so whatever of it reaches world.wpk can only
        // have been downloaded.
        String huge = "h".repeat(70 * 1024);
        write(new File(served, "a.png"), "served a", 1_700_000_000_000L);
        write(new File(served, "b b.png"), "served b", 1_700_000_000_000L);
        write(new File(served, "big/huge.png"), huge, 1_700_000_000_000L);
        write(new File(served, "big/small.png"), "served small", 1_700_000_000_000L);
        // Same sizes and times as served, other bytes: what lands in world.wpk tells where it came from.
        write(new File(cache, "a.png"), "cached a", 1_700_000_000_000L);
        write(new File(cache, "b b.png"), "cached b", 1_700_000_000_000L);
        write(new File(cache, "big/small.png"), "cached small", 1_700_000_000_000L);
        // Port 0 leaves the port choice to the system, and the real port is then read back from
        // the server's address.
        HttpServer server = CdnServer.start(served, 0);
        System.setProperty("artwork.cdn", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // The FULL_ART action sends prepareArtwork into its download branch even though the
            // artwork folder does not exist yet.
            ArtworkSetup setup = open(FULL_ART);
            assertEquals("com.bravenor.phone.DroiyanActivity", started(setup).getComponent().getClassName());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server holding its
            // port.
            server.stop(0);
        }
        // Cached bytes for the three files present in both places show that they were reused,
        // while huge.png had to be fetched.
        assertEquals(Map.of("a.png", "cached a", "b b.png", "cached b", "big/huge.png", huge,
                "big/small.png", "cached small"), installed());
        assertTrue(new File(artwork, "ready.id").isFile());
        // The leftovers of the download are gone.
        assertEquals(Set.of("ready.id", "world.wpk"), Set.of(artwork.list()));
    }

    @Test
    public void resumesAfterAFailureWritingEachResourceOnce() throws Exception {
        Map<String, byte[]> answers = new HashMap<>();
        // A Vector because the server thread appends the requested paths while the test thread
        // later reads them.
        List<String> asked = new Vector<>();
        // The index gives b.png 4 bytes, but the first answer below has only 2, so the first run
        // fails partway.
        answers.put("/c/index.z", deflate("R2IX 1\n/\tF\na.png\t4\t0\nb.png\t4\t0\nc.png\t4\t0\n"));
        answers.put("/c/f/a.png", "aaaa".getBytes());
        answers.put("/c/f/b.png", "bb".getBytes());
        answers.put("/c/f/c.png", "cccc".getBytes());
        HttpServer server = cdn(answers, asked);
        try {
            ArtworkSetup setup = open(FULL_ART);
            shows(setup, "전체 그림 다운로드를 완료하지 못했습니다.");
            assertTrue(new File(artwork, "download.state").isFile());
            // Gives b.png the 4 bytes the index expects, so the second run can complete.
            answers.put("/c/f/b.png", "bbbb".getBytes());
            // The next start finds the started download and resumes it.
            assertEquals("com.bravenor.phone.DroiyanActivity", started(open(Intent.ACTION_MAIN)).getComponent().getClassName());
        } finally {
            server.stop(0);
        }
        assertEquals(Map.of("a.png", "aaaa", "b.png", "bbbb", "c.png", "cccc"), installed());
        // a.png is requested once across both runs, so the resume keeps what the first run already
        // had; installed() separately checks that nothing was written twice.
        assertEquals(1, asked.stream().filter("/c/f/a.png"::equals).count());
    }

    @Test
    public void rejectsAnswersThatDoNotMatchTheIndex() throws Exception {
        // The screen waits on its offer while the test downloads through its progress.
        new File(files, "hk.unreachable").createNewFile();
        ArtworkSetup setup = open(Intent.ACTION_MAIN);
        // Built the same way prepareArtwork builds it, so the download below reports progress to
        // this screen.
        DownloadProgress progress = new DownloadProgress(setup,
                (ConnectivityManager) setup.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A 27-byte body: a 4-byte big-endian constant, then 2 as a little-endian int, with the
        // remaining bytes zero.
        byte[] wrongCount = ByteBuffer.allocate(27).putInt(0x4450414B)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(2).array();
        // Each case is an index and one answer that disagree. The first differs from a valid index
        // only in the number on its R2IX line, the second serves 4 bytes for a 3-byte entry, and
        // the third serves the body above for its P entry.
        String[][] cases = {
                {"R2IX 2\n/\tF\na.png\t3\t0\n", "/c/f/a.png", "aaa"},
                {"R2IX 1\n/\tF\na.png\t3\t0\n", "/c/f/a.png", "aaaa"},
                {"R2IX 1\n/\tP\na.png\t8\t0\n", "/c/p/_.dpak", new String(wrongCount, StandardCharsets.ISO_8859_1)},
        };
        for (int i = 0; i < cases.length; i++) {
            String[] answer = cases[i];
            HttpServer server = cdn(Map.of("/c/index.z", deflate(answer[0]),
                    answer[1], answer[2].getBytes(StandardCharsets.ISO_8859_1)), new Vector<>());
            try {
                // Each case downloads into its own case folder, so leftovers from an earlier case
                // cannot affect a later one, and no picture cache is passed.
                ArtworkHelper.downloadArtwork(new File(files, "case" + i), null, progress);
                fail(answer[0]);
            } catch (IOException expected) {
                // All three mismatches must fail with this same IOException message.
                assertEquals("Invalid or incomplete artwork index", expected.getMessage());
            } finally {
                server.stop(0);
            }
        }
    }
}
