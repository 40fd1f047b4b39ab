package unnamed;

public interface LoginApi {

    /**
     * LoginRepository passes its login work to the result together with Schedulers.io.
     */
    bpu<String> login(String email, String password);
}
