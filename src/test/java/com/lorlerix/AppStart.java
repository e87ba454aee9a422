/*
 * Walks the app from launcher to game screen under Robolectric and prints what the user would see
 * at each step. The launcher asks for storage, gets a granted answer and installs the game. The
 * test then waits for the game-screen intent and opens it, asks the engine which page it loads,
 * and has the game close the start overlay. print walks the view tree and shows any open dialog.
 */
package com.lorlerix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

/**
 * The start: runs the app as its user would, under Robolectric, against the game-server stand-in
 * serving the sample game, and prints each screen. Not part of the plain test run:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        GameServer server = Harness.server();
        System.out.println("== game server at " + System.getProperty("server.url") + ", newest game " + server.newestVersion());

        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        print("launcher, asking for storage", launcher);
        // The grant must be in place before the permission answer, since the launcher may check it
        // again.
        Harness.grantStorage();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Answers the launcher's storage request as if the user granted both permissions.
        launcher.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Installation runs on worker threads; this polls until the launcher starts
        // WebViewActivity.
        Intent game = Harness.awaitGameScreen(launcher);
        print("launcher, game installed", launcher);

        WebViewActivity screen = Harness.gameScreen(game).get();
        EgretNativeAndroid engine = Harness.engine();
        System.out.println("== engine loads " + engine.getPage());
        print("game screen", screen);
        engine.callFromGame("callNativesCloseView", "");
        // Runs the UI work the game's call posted, so the print that follows shows its effect.
        shadowOf(Looper.getMainLooper()).idle();
        print("game screen, the game closed the start overlay", screen);
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), "  ");
        // Only the latest dialog is shown, and only while it is still open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }

    private static void print(View view, String indent) {
        // An invisible view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id, or with a negative one, print no name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Checked before TextView and ViewGroup, so a progress bar prints only its percentage.
        if (view instanceof ProgressBar) {
            System.out.println(indent + "progress " + id + ": " + ((ProgressBar) view).getProgress() + "%");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
