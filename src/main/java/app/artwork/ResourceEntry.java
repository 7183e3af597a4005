/*
 * Parses one "name\tsize\tchecksum" entry line.
 */
package app.artwork;

import java.io.IOException;

public final class ResourceEntry {
	public final String name;
	public final int size;
	public final long checksum;

	public ResourceEntry(String line) throws IOException {
		// The -1 limit keeps trailing empty fields, so exactly three fields are required.
		String[] parts = line.split("\t", -1);
		if (parts.length != 3 || !ArtworkHelper.isSafeName(parts[0])) {
			throw ArtworkHelper.invalidIndexError();
		}
		this.name = parts[0];
		this.size = Integer.parseInt(parts[1]);
		this.checksum = Long.parseLong(parts[2]);
		if (this.size < 0 || this.checksum < 0) {
			throw ArtworkHelper.invalidIndexError();
		}
	}
}
