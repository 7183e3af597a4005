package app.artwork;

import java.util.concurrent.Future;

// A directory group together with its pending load.
public final class PendingGroup {
	/**
	 * Keeps the group, the index of its first entry to store and its byte count alongside the
	 * Future of its submitted load.
	 */
	public final ResourceDirectory group;
	public final int index;
	public final int count;
	public final Future<byte[]> future;

	public PendingGroup(ResourceDirectory group, int index, int count, Future<byte[]> future) {
		this.group = group;
		this.index = index;
		this.count = count;
		this.future = future;
	}
}
