/*
 * Shared set-up for the Robolectric tests. server starts one game server per test JVM and, on each
 * call, gives it a fresh copy of the sample game and resets its settings, the update download
 * state and the game folder. gameScreen opens WebViewActivity the way the launcher does and
 * records its media players. waitFor is the polling loop the other helpers use to wait on
 * background threads.
 */
package com.lorlerix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.lorlerix.Club.CompressUpdate;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** Shared set-up: the game-server stand-in, a clean game folder, and waiting on the app's threads. */
final class Harness {
    /**
     * Created on the first server() call and reused by every later test in the same JVM.
     */
    private static GameServer server;

    /** The game-server stand-in at server.url, serving a fresh copy of the sample game, settings reset. */
    static GameServer server() throws IOException {
        if (server == null) {
            // Listens on the port taken from the server.url system property.
            server = new GameServer(null, URI.create(System.getProperty("server.url")).getPort());
        }
        // A new temporary copy each call, so a test can change the served files without touching
        // sample.game.
        File versions = Files.createTempDirectory("versions").toFile();
        copy(new File(System.getProperty("sample.game")), versions);
        server.versions = versions;
        server.update = 1;
        server.hotUpdate = 1;
        server.zipCut = -1;
        server.zipStall = false;
        server.checkReply = null;
        server.checks.clear();
        server.errors.clear();
        // Stops a download left running by an earlier test, so it cannot write into the folder
        // cleared below.
        CompressUpdate.StopDownLoad();
        CompressUpdate.downOK = false;
        DefConfig.USELocalResourcePlay = false;
        LaunchActivity.deleteAllFilesOfDir(new File(DefConfig.preloadPath));
        return server;
    }

    static void copy(File from, File to) throws IOException {
        // Copies a folder tree recursively. Files.copy throws if the target exists, so the target
        // must be new.
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /**
     * Paths under the installed game, for example game("index.html").
     */
    static File game(String path) {
        return new File(DefConfig.preloadPath + "http/egret/game/" + path);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, letting worker threads post to it, until done holds (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper each round so Runnables posted by worker threads run. After 10 s
        // the assert fails, and between rounds it sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The launcher, with the storage permission granted. */
    static LaunchActivity launch() {
        grantStorage();
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** Waits until the launcher opens the game screen, and returns that intent. */
    static Intent awaitGameScreen(LaunchActivity launcher) throws InterruptedException {
        // An array, because the lambda can only change the contents of an effectively final local.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes what it returns, so the matching intent is remembered
            // across rounds and other started activities are skipped.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        // The launcher must finish itself once it hands over to the game screen.
        assertTrue(launcher.isFinishing());
        return started[0];
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was made or the latest one is closed.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs whatever the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media players the game screen made, its music first. */
    static final List<MediaPlayer> players = new ArrayList<>();

    /** The game screen as the launcher opens it; engine() is the engine stand-in behind it. */
    static ActivityController<WebViewActivity> gameScreen() {
        return gameScreen(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("preloadPath", DefConfig.preloadPath));
    }

    static ActivityController<WebViewActivity> gameScreen(Intent intent) {
        players.clear();
        // Records every player the screen makes. EMULATE makes calls in the wrong state report an
        // error the way a device player does.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // start() on a player right after its construction (onResume) leaves a device's player idle
        shadowOf(players.get(0)).setState(ShadowMediaPlayer.State.IDLE);
        return controller;
    }

    /**
     * Valid only after gameScreen has built the activity.
     */
    static EgretNativeAndroid engine() {
        return EgretNativeAndroid.current;
    }
}
