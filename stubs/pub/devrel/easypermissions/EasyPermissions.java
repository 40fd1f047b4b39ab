// Stand-in for the runtime-permission library (pub.devrel:easypermissions 1.x, not served on Maven
// Central), with the members the app calls. It asks the platform directly: no rationale dialog is
// shown before a request, so RationaleCallbacks are never called.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public interface RationaleCallbacks {
        void onRationaleAccepted(int requestCode);

        void onRationaleDenied(int requestCode);
    }

    private EasyPermissions() {}

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(host, perms, requestCode);
    }

    /** Splits the result into granted and denied lists and reports each non-empty one. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (!(receiver instanceof PermissionCallbacks)) continue;
            if (!granted.isEmpty()) ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
            if (!denied.isEmpty()) ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
        }
    }

    /** A denied permission whose rationale the platform will no longer show was denied for good. */
    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> deniedPermissions) {
        for (String perm : deniedPermissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(host, perm)) {
                return true;
            }
        }
        return false;
    }
}
