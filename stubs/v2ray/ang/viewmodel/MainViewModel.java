// Stand-in for the ray engine's view model (no tunnel): follows the ray service's broadcasts in
// isRunning and keeps the imported server list.
package v2ray.ang.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import v2ray.ang.util.AngConfigManager;
import v2ray.ang.util.Utils;

/**
 * isRunning follows Utils.ACTION_STATE broadcasts only once startListenBroadcast has registered
 * its receiver; the server list mirrors AngConfigManager, and the subscription id is always empty.
 */
public class MainViewModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> running = new MutableLiveData<>();
    private List<String> serverList = new ArrayList<>();

    public MainViewModel(Application application) {
        super(application);
    }

    public void startListenBroadcast() {
        getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                running.setValue(intent.getBooleanExtra("running", false));
            }
        }, new IntentFilter(Utils.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
    }

    public MutableLiveData<Boolean> isRunning() {
        return running;
    }

    public void remove_all_server() {
        AngConfigManager.INSTANCE.removeAll();
        serverList = new ArrayList<>();
    }

    public String getSubscriptionId() {
        return "";
    }

    public void reloadServerList() {
        serverList = AngConfigManager.INSTANCE.allLinks();
    }
}
