/*
 * Parses an R2IX index: the header must be "R2IX 1", and each group that follows is a
 * "/prefix\tmode" line and then its entry lines. currentLine holds the next unread header, so
 * readNextGroup returns groups in order and returns null at end of file. A malformed group, or one
 * that breaks a limit, throws the invalid-index error.
 */
package app.artwork;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

// Reads an R2IX index file one directory group at a time.
public final class CatalogReader implements Closeable {
	public final BufferedReader reader;
	public final HashSet<String> seenPaths = new HashSet<>();
	public String currentLine;

	public CatalogReader(File index) throws IOException {
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(index), StandardCharsets.UTF_8));
		if (!"R2IX 1".equals(reader.readLine())) {
			reader.close();
			throw ArtworkHelper.invalidIndexError();
		}
		currentLine = reader.readLine();
	}

	public ResourceDirectory readNextGroup() throws IOException {
		if (currentLine == null) {
			return null;
		}
		ResourceDirectory group = new ResourceDirectory(currentLine);
		// A prefix that repeats one from any earlier group is rejected.
		if (!seenPaths.add(group.prefix)) {
			throw ArtworkHelper.invalidIndexError();
		}
		while ((currentLine = reader.readLine()) != null && !currentLine.startsWith("/")) {
			ResourceEntry entry = new ResourceEntry(currentLine);
			// Rejects an entry over 64 MiB, a path of 1024 or more characters, or a name equal to
			// the previous entry's name; only adjacent repeats are caught.
			if (entry.size > 64 << 20 || group.prefix.length() + entry.name.length() >= 1024
					|| !group.entries.isEmpty()
					&& group.entries.get(group.entries.size() - 1).name.equals(entry.name)) {
				throw ArtworkHelper.invalidIndexError();
			}
			group.totalSize += entry.size;
			// A progressive group may total at most 16 MiB, so two 10 MiB entries fail on the
			// second one.
			if (group.progressive && group.totalSize > 16 << 20) {
				throw ArtworkHelper.invalidIndexError();
			}
			group.entries.add(entry);
			for (byte value : (currentLine + '\n').getBytes(StandardCharsets.UTF_8)) {
				group.hash = (group.hash ^ (value & 0xff)) * 1099511628211L;
			}
		}
		if (group.entries.isEmpty()) {
			throw ArtworkHelper.invalidIndexError();
		}
		return group;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
