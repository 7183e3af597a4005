/*
 * Yields one file's bytes for a Future. It reads the local copy with readCachedFile, and any
 * IOException there switches to downloading fallbackName at the same entry size.
 */
package app.artwork;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

// Loads one file from local storage, falling back to downloading it.
public final class SingleLoadCallable implements Callable<byte[]> {
	public final ArtworkDownloader loader;
	public final File file;
	public final ResourceEntry entry;
	public final String fallbackName;

	public SingleLoadCallable(ArtworkDownloader loader, File file, ResourceEntry entry, String fallbackName) {
		this.loader = loader;
		this.file = file;
		this.entry = entry;
		this.fallbackName = fallbackName;
	}

	@Override
	public byte[] call() throws IOException {
		try {
			return ArtworkDownloader.readCachedFile(file, entry.size);
		} catch (IOException failure) {
			return loader.downloadResource(fallbackName, entry.size);
		}
	}
}
