/*
 * Reports either a typed result or an ErrorStatus.
 */
package unnamed;

public interface ResultCallback<T> {

    void onSuccess(T result);

    void onError(ErrorStatus error);
}
