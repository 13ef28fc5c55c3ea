/*
 * Runs MainActivity under Robolectric to cover screen behaviour around the connection: the
 * language choice and the relaunch it causes, the menu sheets, the double back press, notification
 * permission prompts, the update flow, the ad callbacks, and what pausing does to a VPN. Each test
 * starts from the base class's launch() or create(). It drives the activity through clicks,
 * ActivityController pause and resume, and results fed back through ShadowActivity. The loopback
 * AppServer's data and recorded requests, together with the stubbed VpnStatus level, supply the
 * outside state that the assertions read.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import appupdate.AppUpdateManager;
import de.blinkt.openvpn.core.VpnStatus;
import interstitial.InterstitialAd;

/** J11 language, J12 menu, J13 back, J14 notifications, J15 update, J16 ads, J17 lifecycle. */
public class ScreenTest extends AppTestBase {

    @Test
    public void aChosenLanguageIsStoredAndTheScreenComesBackInIt() throws Exception {
        MainActivity activity = launch();
        // Drops earlier dialogs so that getLatestDialog below returns the language sheet.
        ShadowDialog.reset();
        activity.findViewById(R.id.imagelang).performClick();
        Start.idleFor(0);
        assertEquals(List.of("English", "Deutsch"), sheet());
        // Item 1 is "Deutsch" in the list checked just above.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("de", activity.settings.prefs.getString("lang", ""));
        Start.idleFor(0);
        // Choosing a language recreates the screen, so getInstance now returns a different
        // activity.
        MainActivity again = MainActivity.getInstance();
        assertNotSame(activity, again);
        // The count of commands so far is also the index, in server.requests, of the first request
        // the recreated screen sends.
        int sent = commands().size();
        Start.idleFor(1500);
        Start.waitFor(() -> commands().size() > sent);
        // AppServer picks lang_content by the request's lang field and falls back to "en", so "de"
        // here is what yields the German status text checked below.
        assertEquals("de", server.requests.get(sent).get("lang"));
        settle();
        Start.idleFor(10000);
        assertEquals("Getrennt", status(again));
        // The stubbed VpnStatus keeps its observers in a static list shared across tests, so the
        // recreated activity's listener is cleared by hand.
        again.clearStateListener();
    }

    @Test
    public void theMenuOpensTheNoticeAndTheSettingsSheets() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn3).performClick();
        assertEquals(List.of("Notice", "Settings", "Cancel"), sheet());
        ShadowDialog.getLatestDialog().findViewById(R.id.showNoticeBtn).performClick();
        // The notice sheet shows the notification text from the server's initialize data.
        assertEquals(List.of(server.data.getString("notification")), sheet());
        activity.findViewById(R.id.menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsBtn).performClick();
        assertEquals(List.of("Contact us", "Share", "Support"), sheet());
    }

    @Test
    public void backFinishesOnlyOnASecondPressWithinTwoSeconds() {
        MainActivity activity = create();
        // A first press only shows the toast.
        activity.onBackPressed();
        assertEquals("click back again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting 2000 ms lets the window lapse, so the next press counts as a first press again
        // and the activity stays open; the press after it comes within two seconds and finishes.
        Start.idleFor(2000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The request that the activity last started for result with this action, or null. */
    private static ShadowActivity.IntentForResult started(Activity activity, String action) {
        // Takes entries off the shadow's queue of intents started for result and drops those with
        // other actions. A skipped entry is gone for later calls too. The first match is returned,
        // or null once the queue is empty.
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !action.equals(request.intent.getAction()));
        return request;
    }

    @Test
    public void notificationsAreAskedOnResumeUntilDeniedTwice() {
        MainActivity activity = create();
        ActivityController<MainActivity> controller = controller(activity);
        // One pass per prompt: granted, then denied twice. Each pass answers the pending request,
        // then pauses and resumes to provoke the next one.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}) {
            // Each resume must have raised a fresh request with code 112.
            ShadowActivity.IntentForResult request = started(activity, PackageManager.ACTION_REQUEST_PERMISSIONS);
            assertEquals(112, request.requestCode);
            // Builds the result the platform's permission screen returns, naming
            // POST_NOTIFICATIONS and the answer given for it.
            Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{android.Manifest.permission.POST_NOTIFICATIONS})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer});
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
            controller.pause().resume();
        }
        // The two denials are counted in the settings store, and after the second denial the last
        // resume raises no request.
        assertEquals(2, activity.settings.prefs.getInt("deny_POST_NOTIFICATIONS", 0));
        assertNull(started(activity, PackageManager.ACTION_REQUEST_PERMISSIONS));
    }

    @Test
    public void anOfferedUpdateStartsTheFlowAndResult124ChecksAgain() {
        MainActivity current = create();
        Start.idleFor(0);
        // By default the stub offers no update: version code 0 gives UPDATE_NOT_AVAILABLE, so no
        // flow starts.
        assertNull(started(current, AppUpdateManager.ACTION_UPDATE_FLOW));

        // Version code 50 is above 0, so AppUpdateInfo reports UPDATE_AVAILABLE; the offer sits in
        // a static field of the stub and holds for every later create.
        AppUpdateManager.setUpdateAvailable(50);
        MainActivity activity = create();
        // The stub posts its answer to the main looper, so the answer arrives only when the loop
        // runs.
        Start.idleFor(0);
        ShadowActivity.IntentForResult flow = started(activity, AppUpdateManager.ACTION_UPDATE_FLOW);
        assertEquals(124, flow.requestCode);
        // Cancelling the flow shows the toast and asks the manager again; once the loop runs, that
        // starts a second flow with the same request code 124.
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please Update to latest version", ShadowToast.getTextOfLatestToast());
        Start.idleFor(0);
        assertEquals(124, started(activity, AppUpdateManager.ACTION_UPDATE_FLOW).requestCode);
    }

    @Test
    public void bothAdLoadsReachTheirListenersAndAShowingAdKeepsTheVpnOnPause() throws Exception {
        MainActivity activity = launch();
        // The interstitial load and the native load both fail with "No fill.", and each listener
        // logs the failure under its own tag.
        assertTrue(ShadowLog.getLogsForTag("========>").stream().anyMatch(l -> l.msg.equals("onAdFailedToLoad AdmobInterstitial: No fill. | test-interstitial")));
        assertTrue(ShadowLog.getLogsForTag("=======>").stream().anyMatch(l -> l.msg.contains("No fill.")));
        assertFalse(activity.adShowing);
        connect(activity);
        InterstitialAd ad = new InterstitialAd();
        // Feeding a loaded ad to the listener by hand and showing it sets adShowing, which is what
        // keeps the connection up through the pause below.
        new InterstitialAdListener(activity).onAdLoaded(ad);
        ad.show(activity);
        assertTrue(activity.adShowing);
        controller(activity).pause();
        // i() is true, so the stubbed level is still connected after the pause.
        assertTrue(VpnStatus.i());
    }

    @Test
    public void pausingWithTheConnectingSheetUpStopsTheVpn() throws Exception {
        MainActivity activity = launch();
        connect(activity);
        assertTrue(sheet().contains("Connecting"));
        controller(activity).pause();
        // l() is false, so after the pause the level is neither connecting nor connected.
        assertFalse(VpnStatus.l());
        assertEquals("Disconnected", status(activity));
    }

    @Test
    public void leavingWhileConnectingStopsOnlyAfterTheThirdLaunch() throws Exception {
        MainActivity first = launch();
        tapConnect(first);
        controller(first).pause();
        // On the first launch, a pause while connecting leaves the state at "connecting".
        assertEquals("connecting", first.connectionState);
        controller(first).resume();
        first.findViewById(R.id.wp).performClick();

        // Stores 3 as the open_main_app count so that the next launch is past the third, where a
        // pause while connecting ends in "disconnected".
        first.settings.editor.putInt("open_main_app", 3).commit();
        MainActivity fourth = launch();
        tapConnect(fourth);
        controller(fourth).pause();
        assertEquals("disconnected", fourth.connectionState);
    }

    @Test
    public void theTenthResumeRestartsTheProcess() {
        ActivityController<MainActivity> controller = controller(create());
        // create() gives the first resume and this loop the second to the ninth, so the pause and
        // resume below is the tenth, which exits the process.
        for (int resume = 2; resume <= 9; resume++) {
            controller.pause().resume();
        }
        expectExit(() -> controller.pause().resume());
    }
}
