// Stand-in for the secure-storage plug-in's result callback: one success or one failure per operation.
package storage;

public interface Callback {
    void onSuccess(Object result);

    void onFailure(Exception e);
}
