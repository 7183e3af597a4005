package app.artwork;

import java.io.IOException;

// The download stopped because the connection turned out to be metered (cellular).
public final class MeteredNetworkException extends IOException {
}
