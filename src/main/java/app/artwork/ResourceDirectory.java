/*
 * Holds one index group. Its "/prefix\tmode" header line is parsed and checked here, and
 * CatalogReader then fills in entries, totalSize and hash.
 */
package app.artwork;

import java.io.IOException;
import java.util.ArrayList;

public final class ResourceDirectory {
	public final String prefix;
	public final boolean progressive;
	public final ArrayList<ResourceEntry> entries = new ArrayList<>();
	// FNV-1a style hash of the entry lines; changes whenever the directory's file set or order changes.
	public long hash = 1469598103934665603L;
	public long totalSize;

	public ResourceDirectory(String line) throws IOException {
		int split = line.indexOf('\t');
		// A leading slash and a tab are required; "/\tF" is valid and gives the empty root prefix.
		if (!line.startsWith("/") || split < 1) {
			throw ArtworkHelper.invalidIndexError();
		}
		prefix = line.substring(1, split);
		if (!prefix.isEmpty()) {
			// The -1 limit keeps empty components, so "a//b" or a trailing slash still sends each
			// piece through isSafeName.
			for (String component : prefix.split("/", -1)) {
				if (!ArtworkHelper.isSafeName(component)) {
					throw ArtworkHelper.invalidIndexError();
				}
			}
		}
		String mode = line.substring(split + 1);
		progressive = mode.equals("P") || mode.equals("PF");
		if (!progressive && !mode.equals("F")) {
			throw ArtworkHelper.invalidIndexError();
		}
	}

	public String getPrefix() {
		// "a/b" becomes "a/b/", ready to go in front of entry names.
		return prefix.isEmpty() ? "" : prefix + "/";
	}
}
