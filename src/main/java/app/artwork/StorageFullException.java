package app.artwork;

import java.io.IOException;

// There is not enough storage space for the full download.
public final class StorageFullException extends IOException {
}
