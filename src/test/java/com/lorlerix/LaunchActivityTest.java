/*
 * Robolectric tests of LaunchActivity's start-up decisions before any download: missing network,
 * the answer to the storage permission request, the version check request and reply, clearing the
 * cache, and the back key. setUp sets server.update to 0 so that a successful check goes straight
 * to the game screen. Tests count server.checks to see whether a check request was sent at all.
 */
package com.lorlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        // update 0 in the check reply means nothing has to be downloaded, so passing tests end on
        // the game screen.
        server.update = 0;
    }

    @Test
    public void noNetworkShowsTheErrorAndReportsItCancelClosesOkChecksAgain() throws Exception {
        // Keeps the real active network so it can be restored later, then clears it so the
        // launcher sees no connection.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LaunchActivity launcher = Harness.launch();
        // The no-network message is NetErr with " !" appended. The same text is sent in the
        // content field of the error report.
        assertEquals(DefConfig.NetErr + " !", Harness.dialogMessage());
        Harness.waitFor(() -> !server.errors.isEmpty());
        assertTrue(server.errors.get(0), server.errors.get(0).contains("\"content\":\"" + DefConfig.NetErr + " !\""));
        // Cancel finishes the activity, and no version check was ever sent.
        Harness.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        assertTrue(server.checks.isEmpty());

        // On a fresh launch the network returns before OK is pressed. OK repeats the connectivity
        // test, which now passes and sends a single check.
        launcher = Harness.launch();
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        Harness.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Harness.awaitGameScreen(launcher);
        assertEquals(1, server.checks.size());
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerFollowed() throws Exception {
        // Built without Harness.launch, and storage is granted only later through
        // Harness.grantStorage. So the activity asks for WRITE_EXTERNAL_STORAGE with request code
        // 1.
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // A denied answer shows NoPermission and stops before any version check.
        launcher.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(DefConfig.NoPermission, Harness.dialogMessage());
        assertTrue(server.checks.isEmpty());

        // The grant is put in place before the granted answer is delivered. The activity then
        // sends exactly one check and opens the game.
        Harness.grantStorage();
        launcher.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Harness.awaitGameScreen(launcher);
        assertEquals(1, server.checks.size());
    }

    @Test
    public void versionCheckSendsBothVersionsAndUpdateZeroOpensTheGame() throws Exception {
        // The local 1.0.0 must appear as h5version right after the app version 3.0.1 in the check
        // body, in that order.
        Harness.write(Harness.game("version.json"), "{\"version\":\"1.0.0\"}");
        Intent game = Harness.awaitGameScreen(Harness.launch());
        assertTrue(server.checks.get(0), server.checks.get(0).contains("\"version\":\"3.0.1\",\"h5version\":\"1.0.0\""));
        // The game screen intent carries preloadPath, and the launch leaves USELocalResourcePlay
        // set.
        assertEquals(DefConfig.preloadPath, game.getStringExtra("preloadPath"));
        assertTrue(DefConfig.USELocalResourcePlay);
    }

    @Test
    public void versionReplyWithoutItsDataShowsTheNetworkErrorAndOkAsksAgain() throws Exception {
        // A reply with a code but no data is shown as a network error. Clearing checkReply lets
        // the server answer normally when OK asks again.
        server.checkReply = "{\"code\":1}";
        LaunchActivity launcher = Harness.launch();
        Harness.waitFor(() -> Harness.dialogMessage() != null);
        assertEquals(DefConfig.NetErr, Harness.dialogMessage());
        server.checkReply = null;
        Harness.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Harness.awaitGameScreen(launcher);
    }

    @Test
    public void clearCacheAsksThenDeletesTheGameAndChecksAgain() throws Exception {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        File version = Harness.game("version.json");
        Harness.write(version, "{\"version\":\"1.0.0\"}");
        // button4 opens the clear-cache confirmation. Cancel leaves version.json in place.
        launcher.findViewById(com.zensatec.slots.idnclub.R.id.button4).performClick();
        assertEquals(DefConfig.ClearCache, Harness.dialogMessage());
        Harness.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(version.exists());

        launcher.findViewById(com.zensatec.slots.idnclub.R.id.button4).performClick();
        // OK deletes the whole preloadPath folder. The following check sends an empty h5version,
        // since no version.json is left.
        Harness.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(DefConfig.preloadPath).exists());
        Harness.awaitGameScreen(launcher);
        assertTrue(server.checks.get(0).contains("\"h5version\":\"\""));
    }

    @Test
    public void firstBackPressShowsTheQuitToast() {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The first back press returns false from onKeyDown and shows QuitGame, and the activity
        // keeps running.
        assertFalse(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(DefConfig.QuitGame, ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.isFinishing());
    }
}
