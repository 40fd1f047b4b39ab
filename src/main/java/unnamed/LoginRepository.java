/*
 * Runs the sign-in sequence as an RxJava Observable on the io scheduler, emitting progress
 * messages as strings and ending with either onCompleted or onError. The active email and
 * subscriber id are stored first. If the configuration already holds device credentials, the API
 * client only checks the device. Otherwise it signs the subscriber in and then makes sure the
 * device is registered. Any failure ends up in the subscriber's onError, including a missing
 * configuration or a first error code that is not zero.
 */
package unnamed;

import android.content.res.Resources;

import com.drariro.sdk.api.DrariRoConfiguration;
import com.drariro.sdk.observables.ApiException;

import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class LoginRepository implements LoginApi {

    public static PublishSubject<String> loginSubject = PublishSubject.create();
    private DrariRoConfiguration configuration = DependencyContainer.getInstance().getDrariRoConfiguration();
    private ApiClient apiClient = DependencyContainer.getInstance().getApiClient();
    private final Resources resources = DependencyContainer.getInstance().getResources();

    @Override
    public Observable<String> login(final String email, final String password) {
        // Observable.create defers performLogin until someone subscribes, so each subscription
        // runs its own login on the io scheduler.
        return Observable.create(new Observable.OnSubscribe<String>() {

            @Override
            public void call(Subscriber<? super String> subscriber) {
                performLogin(subscriber, email, password);
            }
        }).subscribeOn(Schedulers.io());
    }

    private void performLogin(Subscriber<? super String> subscriber, String email, String password) {
        try {
            DrariRoConfiguration.setActiveEmail(email);
            if (configuration != null) {
                configuration.setSubscriberId(email);
                configuration.saveData();
                ApiClient.requestUnblocking();
            } else
                throw new Exception("No Configuration Detected");

            // With existing device credentials only the device is checked, which skips the
            // password sign-in and device registration.
            if (configuration.hasDeviceCredentials()) {

                subscriber.onNext(resources.getString(ResourceIds.StringRes.login_progress_checking_device));

                // if we have device credentials then just check that the device is there
                Vector<ErrorStatus> errors = apiClient.loginDevice();

                // Success needs a non-empty vector whose first entry has error code 0; every other
                // case ends in onError through the catch below, an empty vector included.
                if (errors.size() == 0 || errors.get(0).errorCode != 0) {
                    throw new ApiException(errors.get(0));
                }
            } else {

                subscriber.onNext(resources.getString(ResourceIds.StringRes.login_progress_signing_in));

                // if we don't have the device credentials the we need to login the user and add the device
                Vector<ErrorStatus> errors = apiClient.loginSubscriber(email, password);
                // Same success rule as the device check: the first entry must exist and carry code
                // 0.
                if (errors.size() == 0 || errors.get(0).errorCode != 0) {
                    throw new ApiException(errors.get(0));
                }

                subscriber.onNext(resources.getString(ResourceIds.StringRes.login_progress_adding_device));

                DeviceCredentialsResult deviceResult = apiClient.ensureDeviceRegistered();

                // Only the first of the registration errors is passed on in the exception.
                if (!deviceResult.isSuccess()) {
                    throw new ApiException(deviceResult.getErrors().get(0));
                }
            }

            // Unlike the earlier progress messages, this last one is a fixed English string rather
            // than a resource.
            subscriber.onNext("Login Completed");
            subscriber.onCompleted();
        } catch (Exception e) {
            // Every exception is caught here, so a subscriber gets either onCompleted or onError
            // and never both.
            subscriber.onError(e);
        }
    }
}
