// Stand-in for the app store's update manager (the store is not rebuilt): it answers "no update
// available", on the main thread, unless a test's own call to setUpdateAvailable offers one. The
// update flow is an activity started for result, as the store's screen would be.
package appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class AppUpdateManager {
    public static final String ACTION_UPDATE_FLOW = "appupdate.action.UPDATE_FLOW";

    private static int offeredVersionCode = 0;

    /** For tests only: 0 takes the offer back. */
    public static void setUpdateAvailable(int versionCode) {
        offeredVersionCode = versionCode;
    }

    public Task getAppUpdateInfo() {
        Task task = new Task();
        AppUpdateInfo info = new AppUpdateInfo(offeredVersionCode);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (task.onSuccess != null) {
                task.onSuccess.accept(info);
            }
        });
        return task;
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(ACTION_UPDATE_FLOW), requestCode);
        return true;
    }

    public static class Task {
        private Consumer<AppUpdateInfo> onSuccess;

        public Task addOnSuccessListener(Consumer<AppUpdateInfo> listener) {
            // Keeps only the latest success listener and replaces any earlier one; Play's Task
            // keeps every listener added.
            onSuccess = listener;
            return this;
        }

        public Task addOnFailureListener(Consumer<Exception> listener) {
            // Drops the listener, so failures are never reported; Play's Task calls it when the
            // request fails.
            return this;
        }
    }
}
