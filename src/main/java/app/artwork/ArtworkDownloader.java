/*
 * Downloads a catalog's resources through a bounded, ordered pipeline. queueItems turns each
 * directory into tasks: one per file, or one pack for a progressive directory. Each task either
 * reads matching cache files or fetches from the CDN on a six-thread pool. submitTask appends
 * tasks to a FIFO queue, first draining the oldest through completeNextTask while the queue holds
 * six tasks or the new one would push pendingBytes past 32 MiB. completeNextTask waits for the
 * head task, checks pack headers, writes bytes to the store in queue order and saves store state;
 * callers drain the queue before close cancels what is left.
 */
package app.artwork;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Fetches artwork resources from the CDN, with at most six requests and 32 MiB in flight,
// and reuses files from the cache directory where they still match the index.
public final class ArtworkDownloader implements AutoCloseable {
    /**
     * Upper bound on a progressive directory's computed pack length; queueItems rejects larger
     * packs, which keeps the int cast and the single buffer allocation bounded.
     */
    private static final long MAX_PACK_BYTES = 64 * 1024 * 1024;
    // "DPAK", written big-endian at the start of every pack
    private static final int PACK_MAGIC = 0x4450414B;
    public final String cdnBase;
    /**
     * Tasks in submission order; completeNextTask always takes the head, so resources reach the
     * store in catalog order even when downloads finish out of order.
     */
    public final ArrayDeque<PendingGroup> queue = new ArrayDeque<>();
    /**
     * Six threads match the limit of six queued tasks in submitTask.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(6);
    public final DownloadStore store;
    public final DownloadProgress progress;
    public final long expectedBytes;
    public final File cacheDir;
    /**
     * Sum of groupBytes of queued tasks, added in submitTask and subtracted in completeNextTask
     * once the future succeeds.
     */
    public long pendingBytes;
    /**
     * Counted when a task is queued rather than when it is written; for packs only entries from
     * nextIndex onward count.
     */
    public long cachedBytes;

    public ArtworkDownloader(DownloadStore store, DownloadProgress progress, long expectedBytes, File cacheDir) {
        cdnBase = ArtworkHelper.cdnBase();
        this.store = store;
        this.progress = progress;
        this.expectedBytes = expectedBytes;
        this.cacheDir = cacheDir;
    }

    // Assembles a pack in the CDN's layout from files that are all present in the cache.
    public static byte[] buildPack(ResourceDirectory directory, File[] files, int packBytes) throws IOException {
        // Sized by the caller's precomputed length; for one entry "a.png" of 100 bytes that is 8 +
        // 6 + 5 + 100 = 119, and a mismatch shows up as leftover space or a
        // BufferOverflowException.
        ByteBuffer pack = ByteBuffer.allocate(packBytes).order(ByteOrder.LITTLE_ENDIAN);
        ArrayList<ResourceEntry> entries = directory.entries;
        // Only the magic is big-endian; the rest of the pack is little-endian.
        pack.order(ByteOrder.BIG_ENDIAN).putInt(PACK_MAGIC).order(ByteOrder.LITTLE_ENDIAN);
        pack.putInt(entries.size());
        for (ResourceEntry entry : entries) {
            byte[] nameBytes = entry.name.getBytes(StandardCharsets.UTF_8);
            // Each record is a 2-byte name length, the UTF-8 name and a 4-byte content size, the
            // layout completeNextTask parses.
            pack.putShort((short) nameBytes.length).put(nameBytes).putInt(entry.size);
        }
        // files must be parallel to entries with no null slots; contents follow in entry order.
        for (int i = 0; i < files.length; i++) {
            pack.put(readCachedFile(files[i], entries.get(i).size));
        }
        // Leftover space means packBytes exceeded header plus contents; the array must be exactly
        // as long as completeNextTask will parse.
        if (pack.hasRemaining()) {
            throw new IOException("pack length");
        }
        return pack.array();
    }

    // Reads a cached file that must be exactly the given length.
    public static byte[] readCachedFile(File file, int length) throws IOException {
        byte[] data = new byte[length];
        // readFully throws EOFException if the file shrank since findCachedFile checked its
        // length; the extra read rejects a file that grew.
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(data);
            if (input.read() != -1) {
                throw new IOException("cache changed");
            }
        }
        return data;
    }

    /**
     * nextIndex is the first entry the store lacks. Per-file directories skip earlier entries,
     * while a pack is still fetched whole and completeNextTask skips them.
     */
    public void queueItems(ResourceDirectory directory, int nextIndex) throws IOException, InterruptedException, ExecutionException {
        if (!directory.progressive) {
            for (int i = nextIndex; i < directory.entries.size(); i++) {
                ResourceEntry entry = directory.entries.get(i);
                String remote = directory.getPrefix() + entry.name;
                // The version query is the entry's checksum and size, e.g. "?v=1700000000-4096".
                String requestPath = "c/f/" + ArtworkHelper.encodePath(remote)
                        + "?v=" + entry.checksum + "-" + entry.size;
                File cached = findCachedFile(directory, entry);
                // A cache hit is still queued, so its write keeps its place in order behind
                // earlier downloads.
                if (cached != null) {
                    cachedBytes += entry.size;
                    submitTask(directory, i, entry.size, new SingleLoadCallable(this, cached, entry, requestPath));
                } else {
                    submitTask(directory, i, entry.size, () -> downloadResource(requestPath, entry.size));
                }
            }
        } else {
            // 4-byte magic plus 4-byte count, then 6 bytes per entry (2 for name length, 4 for
            // size) plus name bytes, plus all contents, summed in long so the limit check sees the
            // true total.
            long packBytes = 8 + directory.totalSize;
            for (ResourceEntry entry : directory.entries) {
                packBytes += 6 + entry.name.getBytes(StandardCharsets.UTF_8).length;
            }
            if (packBytes > MAX_PACK_BYTES) {
                throw ArtworkHelper.invalidIndexError();
            }
            File[] cached = new File[directory.entries.size()];
            boolean allCached = true;
            // A pack is rebuilt from cache only if every entry, including those before nextIndex,
            // is cached; the loop stops at the first miss.
            for (int i = 0; i < directory.entries.size() && allCached; i++) {
                cached[i] = findCachedFile(directory, directory.entries.get(i));
                allCached = cached[i] != null;
            }
            int requestPackBytes = (int) packBytes;
            if (allCached) {
                long loadBytes = 0;
                // Only entries from nextIndex onward are written, so only their sizes count toward
                // cachedBytes.
                for (int i = nextIndex; i < directory.entries.size(); i++) {
                    loadBytes += directory.entries.get(i).size;
                }
                cachedBytes += loadBytes;
                submitTask(directory, nextIndex, requestPackBytes,
                        new GroupLoadCallable(this, directory, cached, requestPackBytes));
            } else {
                // The pack request is versioned by the directory hash as 16 lowercase hex digits,
                // e.g. hash 255 gives "?v=00000000000000ff".
                String requestPath = "c/p/" + ArtworkHelper.encodePath(directory.getPrefix()) + "_.dpak?v="
                        + String.format(Locale.ROOT, "%016x", directory.hash);
                submitTask(directory, nextIndex, requestPackBytes,
                        () -> downloadResource(requestPath, requestPackBytes));
            }
        }
    }

    /**
     * A cache file matches when its path under cacheDir is prefix plus name, its length equals the
     * entry size and its modification time in whole seconds equals the entry checksum; otherwise,
     * or with no cache directory, null.
     */
    public File findCachedFile(ResourceDirectory directory, ResourceEntry entry) {
        if (cacheDir == null) {
            return null;
        }
        File file = new File(cacheDir, directory.getPrefix() + entry.name);
        if (file.isFile() && file.length() == entry.size
                && file.lastModified() / 1000 == entry.checksum) {
            return file;
        }
        return null;
    }

    /**
     * Reads exactly resourceBytes in chunks of at most 128 KiB, calling progress.checkNetwork
     * before the request and each chunk. A non-200 status, early end (EOFException) or extra
     * trailing bytes (invalid-index error) fail, and the connection is disconnected in every case.
     */
    public byte[] downloadResource(String requestPath, int resourceBytes)
            throws IOException {
        progress.checkNetwork();
        HttpURLConnection connection = ArtworkHelper.openConnection(cdnBase, requestPath);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("CDN resource HTTP " + responseCode);
            }
            byte[] resource = new byte[resourceBytes];
            try (InputStream input = connection.getInputStream()) {
                int copied = 0;
                while (copied < resourceBytes) {
                    progress.checkNetwork();
                    int read = input.read(
                            resource, copied, Math.min(131072, resourceBytes - copied));
                    if (read <= 0) {
                        throw new EOFException("Resource length");
                    }
                    copied += read;
                }
                if (input.read() != -1) {
                    throw ArtworkHelper.invalidIndexError();
                }
            }
            return resource;
        } finally {
            connection.disconnect();
        }
    }

    public void submitTask(ResourceDirectory directory, int nextIndex, int groupBytes, Callable<byte[]> downloader)
            throws IOException, InterruptedException, ExecutionException {
        // E.g. five tasks holding 30 MiB and a new 4 MiB group: 34 MiB exceeds 32 MiB, so the
        // oldest completes first. An empty queue accepts any size, so a pack of up to 64 MiB runs
        // alone.
        while (!queue.isEmpty() &&
                !(queue.size() < 6 && pendingBytes + groupBytes <= 33554432)) {
            completeNextTask();
        }
        queue.addLast(new PendingGroup(directory, nextIndex, groupBytes, executor.submit(downloader)));
        pendingBytes += groupBytes;
    }

    public void completeNextTask() throws IOException, InterruptedException, ExecutionException {
        // The head is removed before waiting, so a failed task leaves the queue; an IOException
        // thrown inside the task is rethrown unwrapped.
        PendingGroup task = queue.removeFirst();
        byte[] rawData;
        int startIndex;
        ResourceDirectory directory;
        ArrayList<ResourceEntry> entries;
        try {
            rawData = task.future.get();
            startIndex = task.index;
            directory = task.group;
            entries = directory.entries;
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            throw ex;
        }
        // Reduced only after the future succeeds.
        pendingBytes -= task.count;
        ByteArrayInputStream bufferInput = new ByteArrayInputStream(rawData);

        if (!directory.progressive) {
            // A per-file task carries exactly one entry, the one at task.index.
            ResourceEntry fileEntry = entries.get(startIndex);
            String remotePath = directory.getPrefix() + fileEntry.name;
            store.writeResource(
                    bufferInput, remotePath, fileEntry, progress, expectedBytes);
        } else {
            DataInputStream packInput = new DataInputStream(bufferInput);
            // DataInputStream reads big-endian, so the magic is compared as read and the
            // little-endian count is byte-reversed.
            if (packInput.readInt() != PACK_MAGIC
                    || Integer.reverseBytes(packInput.readInt()) != entries.size()) {
                throw ArtworkHelper.invalidIndexError();
            }
            for (ResourceEntry entry : entries) {
                // The name length is read as unsigned 16-bit and accepted only from 1 to 1020
                // bytes.
                int nameLen = Short.reverseBytes(packInput.readShort()) & 0xFFFF;
                if (nameLen == 0 || nameLen > 255 * 4) {
                    throw ArtworkHelper.invalidIndexError();
                }
                byte[] nameBytes = new byte[nameLen];
                packInput.readFully(nameBytes);
                // Names and sizes must match the index entry for entry, in order.
                if (!entry.name.equals(new String(nameBytes, StandardCharsets.UTF_8))
                        || Integer.reverseBytes(packInput.readInt()) != entry.size) {
                    throw ArtworkHelper.invalidIndexError();
                }
            }
            for (int i = 0; i < entries.size(); i++) {
                ResourceEntry entry = entries.get(i);
                // Entries before startIndex are already in the store; skipBytes may skip fewer
                // bytes than asked, and zero means the data ended early.
                if (i < startIndex) {
                    int remaining = entry.size;
                    while (remaining != 0) {
                        int skipped = packInput.skipBytes(remaining);
                        if (skipped <= 0) {
                            throw new EOFException();
                        }
                        remaining -= skipped;
                    }
                } else {
                    String remotePath = directory.getPrefix() + entry.name;
                    store.writeResource(
                            packInput, remotePath, entry, progress, expectedBytes);
                }
            }
            // Trailing bytes after the last entry reject the pack.
            if (packInput.read() != -1) {
                throw ArtworkHelper.invalidIndexError();
            }
        }
        // State is saved after each completed task, not only at the end of the download.
        store.saveState(false);
    }

    @Override
    public final void close() {
        // Queued futures are cancelled with interruption and their results are never written to
        // the store.
        for (PendingGroup task : queue) {
            task.future.cancel(true);
        }
        executor.shutdownNow();
    }
}
