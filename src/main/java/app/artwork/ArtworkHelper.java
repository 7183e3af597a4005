/*
 * Runs a full artwork install. downloadArtwork inflates the CDN index into index.tmp while hashing
 * it, reads it once to total entries and bytes, then again to queue through an ArtworkDownloader
 * every entry the store has not completed, and drains the queue. After checking counts and world
 * length it renames world.part to world.wpk, commits the ready id with writeStateFile and deletes
 * work files. The other methods are CDN helpers for path encoding, connection setup, hex
 * formatting and the shared invalid-index error.
 */
package app.artwork;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.zip.InflaterInputStream;

// High-level artwork download orchestration and CDN HTTP helpers.
public abstract class ArtworkHelper {
    /**
     * Assigned outside this class; SdlLaunchTask reads it for the native library directory.
     */
    public static Context appContext;

    // A single path component: not empty, not a dot entry, no separators or control characters.
    public static boolean isSafeName(String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.length() >= 256) {
            return false;
        }
        for (int n = 0; n < name.length(); n++) {
            char c = name.charAt(n);
            // Characters below space, '/', '\\' and ':' are rejected; all others, including
            // non-ASCII, pass.
            if (c < ' ' || c == '/' || c == '\\' || c == ':') {
                return false;
            }
        }
        return true;
    }

    public static String encodePath(String relativePath) throws UnsupportedEncodingException {
        // Spaces are encoded as %20 and slashes are left as they are.
        return URLEncoder.encode(relativePath, "UTF-8").replace("+", "%20").replace("%2F", "/");
    }

    // The CDN base URL; the system property artwork.cdn points it at another server.
    public static String cdnBase() {
        return System.getProperty("artwork.cdn", "https://img.artwork-cdn.example/");
    }

    public static HttpURLConnection openConnection(String base, String requestPath) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(base + requestPath).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        // Identity encoding keeps the byte counts the callers check equal to what arrives; with
        // redirects off, a 3xx fails their status checks.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Two lowercase digits per byte, high nibble first: {0x0A, 0xFF} gives "0aff", and an empty
     * array gives "".
     */
    public static String toHex(byte[] data) {
        final char[] digits = "0123456789abcdef".toCharArray();
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xFF;
            hex[i * 2] = digits[value >>> 4];
            hex[i * 2 + 1] = digits[value & 0x0F];
        }
        return new String(hex);
    }

    // Downloads the artwork index and every resource the store does not hold yet, reusing
    // matching files from cacheDir, then installs the finished world file.
    public static void downloadArtwork(File directory, File cacheDir, DownloadProgress progress)
            throws IOException, InterruptedException, NoSuchAlgorithmException, ExecutionException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Artwork directory");
        }
        File indexFile = new File(directory, "index.tmp");
        progress.checkNetwork();
        HttpURLConnection catalogConnection = openConnection(cdnBase(), "c/index.z");
        MessageDigest catalogHash = MessageDigest.getInstance("SHA-256");
        String catalogIdentity;
        try {
            int responseCode = catalogConnection.getResponseCode();
            // 403 and 404 raise NotReadyException, separate from other HTTP failures.
            if (responseCode == 404 || responseCode == 403) {
                throw new NotReadyException();
            }
            if (responseCode != 200) {
                throw new IOException("CDN index HTTP " + responseCode);
            }

            // The 160 MiB limit and the SHA-256 apply to inflated bytes, so catalogIdentity
            // identifies the index content.
            try (InputStream catalogInput = new InflaterInputStream(catalogConnection.getInputStream());
                 OutputStream writer = new BufferedOutputStream(new FileOutputStream(indexFile))) {
                byte[] buffer = new byte[131072];
                int read;
                int catalogBytes = 0;
                while ((read = catalogInput.read(buffer)) >= 0) {
                    progress.checkNetwork();
                    catalogBytes += read;
                    if (catalogBytes > 160 * 1024 * 1024) {
                        throw ArtworkHelper.invalidIndexError();
                    }
                    writer.write(buffer, 0, read);
                    catalogHash.update(buffer, 0, read);
                }
            }
            catalogIdentity = ArtworkHelper.toHex(catalogHash.digest());
        } finally {
            catalogConnection.disconnect();
        }

        long totalEntries = 0;
        long totalResourceBytes = 0;
        try (CatalogReader reader = new CatalogReader(indexFile)) {
            ResourceDirectory group;
            while ((group = reader.readNextGroup()) != null) {
                totalEntries += group.entries.size();
                totalResourceBytes += group.totalSize;
            }
        }
        // First pass only totals the index; an empty index is rejected before the store is opened.
        if (totalEntries == 0 || totalResourceBytes == 0) {
            throw ArtworkHelper.invalidIndexError();
        }

        String readyId;
        try (CatalogReader scanner = new CatalogReader(indexFile);
             DownloadStore store = new DownloadStore(directory, catalogIdentity)) {
            // The store is opened with catalogIdentity; a completed count or world offset beyond
            // this index's totals means its state does not fit.
            if (store.completedCount > totalEntries) {
                throw ArtworkHelper.invalidIndexError();
            }
            // The world file is 8 header bytes plus all contents, and worldOffset includes those
            // 8, so offset 8 means nothing is written yet.
            long worldBytes = 8 + totalResourceBytes;
            if (store.worldOffset > worldBytes) {
                throw ArtworkHelper.invalidIndexError();
            }

            long availableBytes = directory.getUsableSpace();
            long downloadedBytes = store.worldOffset - 8;
            long remainingBytes = totalResourceBytes - downloadedBytes;
            final long reserveBytes = 256 * 1024 * 1024;
            // E.g. 1 GiB total with 400 MiB written needs 600 MiB plus the 256 MiB reserve free.
            if (availableBytes < remainingBytes + reserveBytes) {
                throw new StorageFullException();
            }

            long completedCount = store.completedCount;
            progress.reportProgress(downloadedBytes, totalResourceBytes);

            try (ArtworkDownloader downloader = new ArtworkDownloader(store, progress, totalResourceBytes, cacheDir)) {
                // Skip the entries the store already holds and queue the rest.
                long entriesSeen = 0;
                ResourceDirectory group;
                while ((group = scanner.readNextGroup()) != null) {
                    int entryCount = group.entries.size();
                    // E.g. completedCount 10 with groups of 4, 4 and 4: the first two are skipped
                    // whole (min(4,10), min(4,6)), and the third is queued from index 2
                    // (min(4,2)).
                    int entriesToSkip = (int) Math.min(entryCount, Math.max(0, completedCount - entriesSeen));
                    entriesSeen += entryCount;
                    if (entriesToSkip != entryCount) {
                        downloader.queueItems(group, entriesToSkip);
                    }
                }
                while (!downloader.queue.isEmpty()) {
                    downloader.completeNextTask();
                }
                Log.i(
                        "Droiyan",
                        "full artwork: " + downloader.cachedBytes
                                + " bytes from the pictures already on the phone");
            } catch (Exception failure) {
                try {
                    store.saveState(true);
                } catch (IOException saveFailure) {
                    failure.addSuppressed(saveFailure);
                }
                throw failure;
            }
            // Every entry must be written and the world file exactly its full length.
            if (store.completedCount != totalEntries || store.worldOffset != worldBytes) {
                throw ArtworkHelper.invalidIndexError();
            }
            readyId = store.finishCatalog(directory);
        }

        // The store has been closed by the previous block before world.part is renamed.
        File installedWorld = new File(directory, "world.wpk");
        if (!new File(directory, "world.part").renameTo(installedWorld)) {
            throw new IOException("Could not install artwork");
        }
        writeStateFile(new File(directory, "ready.id"), readyId);
        String[] leftovers = {"download.state", "catalog.part", "catalog.z", "index.tmp"};
        for (String leftover : leftovers) {
            // Delete results are not checked, so a leftover that cannot be removed does not fail
            // the install.
            new File(directory, leftover).delete();
        }
    }

    public static IOException invalidIndexError() {
        return new IOException("Invalid or incomplete artwork index");
    }

    // Writes the value to a temporary file, syncs it, then renames it over the target.
    public static void writeStateFile(File file, String value) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        // The value is written as US-ASCII and synced before the rename; renameTo reports failure
        // by returning false, hence the check.
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(value.getBytes(StandardCharsets.US_ASCII));
            output.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Could not commit artwork state");
        }
    }
}
