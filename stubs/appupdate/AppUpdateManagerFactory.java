// Stand-in for the app store's update manager factory (the store is not rebuilt).
package appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
