/*
 * Callback interface that receives a single integer through onError.
 */
package app.errors;

public interface ErrorCallback {
    void onError(int i);
}
