/*
 * Appends downloaded resources to world.part after an 8-byte "WPAR0001" header and logs a
 * "name\toffset\tsize\tcrc" line for each one in catalog.part. The count and both offsets go to
 * download.state, so an interrupted run resumes from its last checkpoint. The constructor loads
 * that state and truncates both files to it, writeResource appends, and saveState checkpoints.
 * finishCatalog appends the deflated catalog and a trailer, then returns a digest line.
 */
package app.artwork;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

// Owns world.part/catalog.part plus their resume state in download.state.
public final class DownloadStore implements Closeable {
	/**
	 * Without force, saveState writes only after 16 MiB more world data or 512 more files since
	 * the last checkpoint.
	 */
	private static final long SYNC_BYTES = 16L << 20;
	private static final int SYNC_FILES = 512;

	public final String stateTag;
	public final File stateFile;
	public final RandomAccessFile worldFile;
	public final RandomAccessFile catalogFile;
	public final byte[] buffer = new byte[128 * 1024];

	public long completedCount;
	public long worldOffset = 8;
	public long catalogOffset;
	public long lastSyncOffset;
	public long lastSyncCount;

	public DownloadStore(File directory, String stateTag) throws IOException {
		this.stateTag = stateTag;
		stateFile = new File(directory, "download.state");
		worldFile = new RandomAccessFile(new File(directory, "world.part"), "rw");
		try {
			catalogFile = new RandomAccessFile(new File(directory, "catalog.part"), "rw");
			try {
				loadState();
			} catch (IOException | RuntimeException failure) {
				catalogFile.close();
				throw failure;
			}
		} catch (IOException | RuntimeException failure) {
			worldFile.close();
			throw failure;
		}
	}

	public void writeResource(InputStream input, String name, ResourceEntry entry, DownloadProgress progress, long totalSize)
			throws IOException {
		worldFile.seek(worldOffset);
		CRC32 crc = new CRC32();
		int remaining = entry.size;
		while (remaining > 0) {
			progress.checkNetwork();
			int count = input.read(buffer, 0, Math.min(remaining, buffer.length));
			if (count <= 0) {
				throw new EOFException("Resource length");
			}
			worldFile.write(buffer, 0, count);
			crc.update(buffer, 0, count);
			remaining -= count;
			// Progress counts bytes past the header. For example, with worldOffset 108, size 50
			// and 30 bytes left, progress is 100 + 20 = 120.
			progress.reportProgress(worldOffset - 8 + entry.size - remaining, totalSize);
		}

		catalogFile.seek(catalogOffset);
		byte[] catalogLine = (name + "\t" + worldOffset + "\t" + entry.size + "\t" + crc.getValue() + "\n")
				.getBytes(StandardCharsets.UTF_8);
		// Caps the raw catalog at 160 MiB, which also keeps its length within an int for the
		// trailer.
		if (catalogOffset + catalogLine.length > 160L << 20) {
			throw ArtworkHelper.invalidIndexError();
		}
		catalogFile.write(catalogLine);

		catalogOffset += catalogLine.length;
		// The offsets advance only after both writes. If a resource fails partway, the next write
		// starts over at the same offset, and the next load truncates to the saved state.
		worldOffset += entry.size;
		completedCount++;
	}

	public String finishCatalog(File directory) throws IOException, NoSuchAlgorithmException {
		saveState(true);
		File compressed = new File(directory, "catalog.z");
		catalogFile.seek(0);
		try (DeflaterOutputStream output = new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(compressed)))) {
			for (long remaining = catalogOffset; remaining > 0; ) {
				int count = (int) Math.min(buffer.length, remaining);
				catalogFile.readFully(buffer, 0, count);
				output.write(buffer, 0, count);
				remaining -= count;
			}
		}
		// An empty result or one over 64 MiB is rejected; this bound keeps the int cast below
		// exact.
		if (compressed.length() <= 0 || compressed.length() > 64 << 20) {
			throw ArtworkHelper.invalidIndexError();
		}

		MessageDigest compressedDigest = MessageDigest.getInstance("SHA-256");
		worldFile.seek(worldOffset);
		try (InputStream input = new FileInputStream(compressed)) {
			int count;
			while ((count = input.read(buffer)) > 0) {
				worldFile.write(buffer, 0, count);
				compressedDigest.update(buffer, 0, count);
			}
		}
		// writeInt is big-endian, so reversing the bytes stores the compressed length and then the
		// raw catalog length little-endian, before the 8-byte "WPARIDX1" marker.
		worldFile.writeInt(Integer.reverseBytes((int) compressed.length()));
		worldFile.writeInt(Integer.reverseBytes((int) catalogOffset));
		worldFile.writeBytes("WPARIDX1");
		worldFile.getFD().sync();
		// The returned line is the SHA-256 hex of the compressed catalog, a space, and the final
		// world.part length.
		return ArtworkHelper.toHex(compressedDigest.digest()) + " " + worldFile.length() + "\n";
	}

	public void loadState() throws IOException {
		// This is reset first, so a missing, empty, malformed or differently tagged state file
		// starts just after the header. An empty file gives readLine null, and the resulting
		// NullPointerException is caught below.
		worldOffset = 8;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(stateFile), StandardCharsets.UTF_8))) {
			String[] fields = reader.readLine().split(" ");
			if (fields.length == 4 && stateTag.equals(fields[0])) {
				long count = Long.parseLong(fields[1]);
				long world = Long.parseLong(fields[2]);
				long catalog = Long.parseLong(fields[3]);
				// Saved offsets beyond the current file lengths are rejected, because the bytes
				// they claim are not on disk.
				if (count >= 0 && world >= 8 && world <= worldFile.length() && catalog >= 0 && catalog <= catalogFile.length()) {
					completedCount = count;
					worldOffset = world;
					catalogOffset = catalog;
				}
			}
		} catch (IOException | RuntimeException ignored) {
			// No usable state file; the current offsets are kept.
		}
		// Truncating drops any bytes written after the last checkpoint, and the header is
		// rewritten on each open.
		worldFile.setLength(worldOffset);
		catalogFile.setLength(catalogOffset);
		worldFile.seek(0);
		worldFile.writeBytes("WPAR0001");
		worldFile.seek(worldOffset);
		catalogFile.seek(catalogOffset);
		lastSyncOffset = worldOffset;
		lastSyncCount = completedCount;
	}

	@Override
	public void close() throws IOException {
		try {
			catalogFile.close();
		} finally {
			worldFile.close();
		}
	}

	public void saveState(boolean forceSync) throws IOException {
		if (!forceSync && worldOffset - lastSyncOffset < SYNC_BYTES
				&& completedCount - lastSyncCount < SYNC_FILES) {
			return;
		}
		// Both files are synced before the state file records their offsets, so the saved state
		// refers only to data already flushed.
		worldFile.getFD().sync();
		catalogFile.getFD().sync();
		String state = stateTag + " " + completedCount + " " + worldOffset + " " + catalogOffset + "\n";
		ArtworkHelper.writeStateFile(stateFile, state);
		lastSyncOffset = worldOffset;
		lastSyncCount = completedCount;
	}
}
