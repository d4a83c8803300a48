package app.bridge;

// Stand-in for the WebView plug-in's channel error: a code, a message and details.
public final class NotificationHelper extends Throwable {
    public final String code;
    public final String message;
    public final Object details;

    public NotificationHelper(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
