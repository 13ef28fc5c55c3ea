// Stand-in for the app store's update info (the store is not rebuilt). Availability 1 means no
// update, 2 an available one.
package appupdate;

public class AppUpdateInfo {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private final int availableVersionCode;

    AppUpdateInfo(int availableVersionCode) {
        this.availableVersionCode = availableVersionCode;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return availableVersionCode > 0 ? UPDATE_AVAILABLE : UPDATE_NOT_AVAILABLE;
    }

    public boolean isUpdateTypeAllowed(int type) {
        // The type argument is ignored here; Play Core's AppUpdateInfo answers separately for the
        // immediate and the flexible update type.
        return updateAvailability() == UPDATE_AVAILABLE;
    }
}
