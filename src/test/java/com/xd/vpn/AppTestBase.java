package com.xd.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import appserver.AppServer;
import appupdate.AppUpdateManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;
import v2ray.ang.util.AngConfigManager;
import vpnbase.VpnActivityBase;

/** Launches the app as Android would, against the server replacement; resets the engines after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    AppServer server;
    final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        server = Start.host();
    }

    @After
    public void resetEngines() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.get().stopVpn();
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnActivityBase.vpnService = null;
        MainActivity.connectStartTime = null;
        AngConfigManager.INSTANCE.removeAll();
        AppUpdateManager.setUpdateAvailable(0);
        server.stop();
    }

    /** Creates, starts and resumes the main screen, without running its looper. */
    MainActivity create() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller.get();
    }

    ActivityController<MainActivity> controller(MainActivity activity) {
        return launched.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    /** A launch through the server request and the splash. */
    MainActivity launch() throws InterruptedException {
        int sent = commands().size();
        MainActivity activity = create();
        Start.idleFor(1500);
        Start.waitFor(() -> commands().size() > sent);
        settle();
        Start.idleFor(10000);
        return activity;
    }

    /** Taps connect with VPN consent given, and waits until a server's config is applied. */
    void tapConnect(MainActivity activity) throws InterruptedException {
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.wp).performClick();
        Start.idleFor(1000);
        Start.waitFor(() -> activity.connectionState.equals("connecting"));
    }

    /** Connects through the tunnel service, as Android starts it, until the engine is up. */
    void connect(MainActivity activity) throws InterruptedException {
        tapConnect(activity);
        Start.startRequestedService();
        Start.idleFor(1000);
    }

    /** Lets answers on other threads land for half a second. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    String status(MainActivity activity) {
        return ((android.widget.TextView) activity.findViewById(R.id.textStatusConnect)).getText().toString();
    }

    /** The visible texts of the sheet that shows last. */
    static List<String> sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? Start.texts(dialog.getWindow().getDecorView()) : List.of();
    }

    List<String> commands() {
        synchronized (server.requests) {
            return server.requests.stream().map(r -> r.get("command")).collect(Collectors.toList());
        }
    }

    /** Runs the step and checks that it ends the process (restartApp's Runtime.exit), which is trapped. */
    static void expectExit(Runnable step) {
        class Exit extends Error {
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
        try {
            step.run();
            fail("the process was not ended");
        } catch (RuntimeException | Exit e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof Exit)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                throw e;
            }
        } finally {
            System.setSecurityManager(null);
        }
    }
}
