// Stand-in for the permission helper library (not served): asks Android for the permissions, so
// the answer comes back through the activity's onRequestPermissionsResult.
package permissions;

import android.app.Activity;

public class PermissionRequester {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
