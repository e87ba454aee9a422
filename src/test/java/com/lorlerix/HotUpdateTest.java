/*
 * Robolectric tests of the launcher's update path, run against a local GameServer. Tests place
 * builds in the server's versions folder and in the local game folder, set server switches such as
 * hotUpdate, zipCut and zipStall, then launch LaunchActivity through Harness. Each one ends on the
 * game screen or on an error dialog. The cases are: a first install from the zip, a start with the
 * same version, a per-file update driven by des.json, fallbacks to the full zip, a zip entry that
 * points outside the game folder, and stalled or cut-short downloads.
 */
package com.lorlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    /**
     * Server for the current test. Tests change its switches before launching, and its errors and
     * checks lists record what the app sent to it.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Taken again before every test, so the switches set below act on this test's instance.
        server = Harness.server();
    }

    /** The sample game 1.0.0 as the local game, and 1.0.1 on the server with a changed logo. */
    private File installAndPublishNewer() throws Exception {
        // game100 in the server's versions folder is the 1.0.0 build. Copying it into
        // Harness.game(""), the game folder root, makes it the locally installed game.
        File v100 = new File(server.versions, "game100");
        Harness.copy(v100, Harness.game(""));
        File v101 = new File(server.versions, "game101");
        // 1.0.1 starts as an exact copy of 1.0.0. Its only differences are the logo rename, the
        // des.json edit and the version.json written below.
        Harness.copy(v100, v101);
        // The logo's hash part changes from a1b2c3 to b2c3d4, both as a file name and inside
        // des.json. So the 1.0.1 manifest lists one file that 1.0.0 lacks and drops one that 1.0.0
        // has.
        new File(v101, "resource/assets/logo.a1b2c3.png").renameTo(new File(v101, "resource/assets/logo.b2c3d4.png"));
        Harness.write(new File(v101, "des.json"), Harness.read(new File(v101, "des.json")).replace("a1b2c3", "b2c3d4"));
        // This version.json has no trailing newline, unlike the 1.0.0 file expected in the first
        // test. The exact-string assertions can therefore tell which build's file ended up
        // locally.
        Harness.write(new File(v101, "version.json"), "{\"version\":\"1.0.1\"}");
        return v101;
    }

    @Test
    public void firstStartDownloadsAndUnpacksTheZipThenOpensTheGame() throws Exception {
        LaunchActivity launcher = Harness.launch();
        Harness.awaitGameScreen(launcher);
        // After the download the progress bar stays visible and is left at 100.
        assertEquals(View.VISIBLE, launcher.Bar_Percentage.getVisibility());
        assertEquals(100, launcher.Bar_Percentage.getProgress());
        assertTrue(Harness.read(Harness.game("index.html")).contains("<html>"));
        assertTrue(Harness.game("resource/assets/logo.a1b2c3.png").isFile());
        assertEquals("{\"version\":\"1.0.0\"}\n", Harness.read(Harness.game("version.json")));
        // The downloaded zip at preloadDownLoadZIPPath is gone once it has been unpacked.
        assertFalse(new File(DefConfig.preloadDownLoadZIPPath).exists());
    }

    @Test
    public void sameVersionOpensTheGameWithoutDownloading() throws Exception {
        Harness.copy(new File(server.versions, "game100"), Harness.game(""));
        // local.txt is not part of any server build, so its survival shows that no full zip
        // replaced the folder.
        Harness.write(Harness.game("local.txt"), "kept");
        Harness.awaitGameScreen(Harness.launch());
        assertTrue(Harness.game("local.txt").exists());
        // No zip was downloaded, because the versions matched.
        assertFalse(new File(DefConfig.preloadDownLoadZIPPath).exists());
    }

    @Test
    public void newerVersionFetchesChangedFilesByDesJsonAndRemovesStaleOnes() throws Exception {
        File v101 = installAndPublishNewer();
        // Text the server never serves. If it still reads the same afterwards, only files whose
        // des.json entry changed were fetched.
        Harness.write(Harness.game("js/main_d4e5f6.js"), "unchanged, not fetched");
        Harness.awaitGameScreen(Harness.launch());
        assertTrue(Harness.game("resource/assets/logo.b2c3d4.png").isFile());
        // The file that the new des.json no longer lists has been removed.
        assertFalse(Harness.game("resource/assets/logo.a1b2c3.png").exists());
        assertEquals("unchanged, not fetched", Harness.read(Harness.game("js/main_d4e5f6.js")));
        assertEquals(Harness.read(new File(v101, "des.json")), Harness.read(Harness.game("des.json")));
        assertEquals("{\"version\":\"1.0.1\"}", Harness.read(Harness.game("version.json")));
        // No .sizeinfo file is left next to the fetched logo.
        assertFalse(new File(Harness.game("resource/assets"), "logo.b2c3d4.png.sizeinfo").exists());
    }

    @Test
    public void hotUpdateOffOrAMissingLocalFileTakesTheFullZip() throws Exception {
        installAndPublishNewer();
        Harness.write(Harness.game("local.txt"), "removed by the full update");
        // With hotUpdate at 0, the newer version arrives as the full zip, even though a complete
        // 1.0.0 is installed. The full zip wipes local.txt.
        server.hotUpdate = 0;
        Harness.awaitGameScreen(Harness.launch());
        assertFalse(Harness.game("local.txt").exists());
        assertTrue(Harness.game("resource/assets/logo.b2c3d4.png").isFile());

        // Second case: reinstall 1.0.0 with hot update back on, but delete one of its files
        // locally. The missing file also leads to the full zip, which restores the file and
        // removes local.txt.
        LaunchActivity.deleteAllFilesOfDir(Harness.game(""));
        Harness.copy(new File(server.versions, "game100"), Harness.game(""));
        Harness.game("js/main_d4e5f6.js").delete();
        Harness.write(Harness.game("local.txt"), "removed by the full update");
        server.hotUpdate = 1;
        Harness.awaitGameScreen(Harness.launch());
        assertFalse(Harness.game("local.txt").exists());
        assertTrue(Harness.game("js/main_d4e5f6.js").isFile());
        assertEquals("{\"version\":\"1.0.1\"}", Harness.read(Harness.game("version.json")));

        // A local version.json that cannot be parsed is replaced by the server's 1.0.1 file on the
        // next launch.
        Harness.write(Harness.game("version.json"), "{");
        Harness.awaitGameScreen(Harness.launch());
        assertEquals("{\"version\":\"1.0.1\"}", Harness.read(Harness.game("version.json")));
    }

    @Test
    public void desJsonThatCannotBeFetchedTakesTheFullZip() throws Exception {
        // Deleting des.json from the server's 1.0.1 build makes the manifest fetch fail. The
        // launcher then takes the full zip, as the missing local.txt shows.
        new File(installAndPublishNewer(), "des.json").delete();
        Harness.write(Harness.game("local.txt"), "removed by the full update");
        Harness.awaitGameScreen(Harness.launch());
        assertFalse(Harness.game("local.txt").exists());
        assertTrue(Harness.game("resource/assets/logo.b2c3d4.png").isFile());
    }

    @Test
    public void zipEntryOutsideTheGameFolderFailsAndOkRetriesAfresh() throws Exception {
        // Writes game100.zip with a single entry whose name climbs out of the target folder with
        // ../.
        File badZip = new File(server.versions, "game100.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(badZip))) {
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write("outside".getBytes());
        }
        LaunchActivity launcher = Harness.launch();
        Harness.waitFor(() -> Harness.dialogMessage() != null);
        assertEquals(DefConfig.DownLoadErr, Harness.dialogMessage());
        // Nothing appeared in the game folder's parent, which is where ../evil.txt would resolve.
        assertFalse(new File(Harness.game("").getParentFile(), "evil.txt").exists());
        // Waits until the failure has been reported to the server.
        Harness.waitFor(() -> server.errors.size() == 1);

        // Once the crafted zip is deleted, OK on the error dialog retries and this time reaches
        // the game.
        badZip.delete();
        Harness.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Harness.awaitGameScreen(launcher);
        assertTrue(Harness.game("index.html").isFile());
    }

    @Test
    public void stalledDownloadShowsProgressThenTheNetworkError() throws Exception {
        // The server sends 100 bytes of the zip and, with zipStall, then stops sending. The
        // download hangs instead of ending.
        server.zipCut = 100;
        server.zipStall = true;
        LaunchActivity launcher = Harness.launch();
        Harness.waitFor(() -> launcher.Bar_Percentage.getVisibility() == View.VISIBLE);
        // One simulated second lets the progress texts refresh. Updatetext shows a whole
        // percentage, and Updatetext2 shows a rate per second followed by 100B received out of the
        // total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(launcher.Updatetext.getText().toString().matches("\\d+%"));
        assertTrue(launcher.Updatetext2.getText().toString().contains("/s    100B/"));
        assertNull(Harness.dialogMessage());
        // At most 12 more simulated seconds. The network error has to appear within about 13
        // seconds of the stall, or the final assertion fails.
        for (int i = 0; i < 12 && Harness.dialogMessage() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(DefConfig.NetErr, Harness.dialogMessage());
    }

    @Test
    public void zipShorterThanItsSizeFailsTheSizeCheck() throws Exception {
        // Without zipStall the 100-byte body ends normally. The size check then fails with
        // DownLoadErr followed by 2.
        server.zipCut = 100;
        Harness.launch();
        Harness.waitFor(() -> Harness.dialogMessage() != null);
        assertEquals(DefConfig.DownLoadErr + "2", Harness.dialogMessage());
    }
}
