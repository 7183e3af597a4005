/*
 * Produces one group's packed bytes for a Future. It first builds the pack from local files, and
 * on an IOException downloads the group's packBytes-byte pack instead; other exceptions propagate.
 */
package app.artwork;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;

// Loads one directory group from local files, falling back to downloading its pack from the server.
public final class GroupLoadCallable implements Callable<byte[]> {
	public final ArtworkDownloader loader;
	public final ResourceDirectory group;
	public final File[] files;
	public final int packBytes;

	public GroupLoadCallable(ArtworkDownloader loader, ResourceDirectory group, File[] files, int packBytes) {
		this.loader = loader;
		this.group = group;
		this.files = files;
		this.packBytes = packBytes;
	}

	@Override
	public byte[] call() throws IOException {
		try {
			return ArtworkDownloader.buildPack(group, files, packBytes);
		} catch (IOException failure) {
			// The query carries the group hash as 16 lowercase hex digits, so a hash of 255 gives
			// v=00000000000000ff.
			String name = "c/p/" + ArtworkHelper.encodePath(group.getPrefix()) + "_.dpak?v="
					+ String.format(Locale.ROOT, "%016x", group.hash);
			return loader.downloadResource(name, packBytes);
		}
	}
}
