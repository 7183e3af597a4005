package app.artwork;

import java.util.concurrent.Future;

// A directory group together with its pending load.
public final class PendingGroup {
	/**
	 * Keeps the group, its load mode and its index alongside the Future of its submitted load.
	 */
	public final ResourceDirectory group;
	public final int mode;
	public final int index;
	public final Future future;

	public PendingGroup(ResourceDirectory group, int mode, int index, Future future) {
		this.group = group;
		this.mode = mode;
		this.index = index;
		this.future = future;
	}
}
