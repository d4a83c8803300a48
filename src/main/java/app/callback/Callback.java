package app.callback;

/**
 * The job monitor's pending callback: completed once monitoring ends, or by clearSession when
 * asked.
 */
public interface Callback {
    void complete();
}
