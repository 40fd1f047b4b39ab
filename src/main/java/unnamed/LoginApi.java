/*
 * Login contract returning an RxJava Observable of string messages.
 */
package unnamed;

public interface LoginApi {

    rx.Observable<String> login(String email, String password);
}
