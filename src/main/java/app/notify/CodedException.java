/*
 * Checked exception carrying a string code beside its message.
 */
package app.notify;

public final class CodedException extends Exception {
    public final String code;

    public CodedException(String code, String message) {
        super(message);
        this.code = code;
    }
}
