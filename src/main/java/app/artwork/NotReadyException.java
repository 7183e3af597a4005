package app.artwork;

import java.io.IOException;

// The full artwork set is not ready yet.
public final class NotReadyException extends IOException {
}
