/*
 * Robolectric tests of WebViewActivity, the game screen, driven through the EgretNativeAndroid
 * object from Harness.engine(). callFromGame delivers a named message the way the game page would,
 * and lastSent returns the last value the activity sent back under a name, or null if none. setUp
 * copies the 1.0.0 build into the game folder, sets the app version to 3.0.1 and opens the screen
 * through Harness.gameScreen. The helpers build PNG bytes, search the view tree, pop started
 * intents and register installed packages with Robolectric's package manager. Tests cover the
 * version overlay and its timeout, loading and guide views, the in-game page and exit
 * confirmation, photos, image saving and sharing, clipboard, local storage, device info, music,
 * opening other apps, cache clearing and the back key.
 */
package com.lorlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zensatec.slots.idnclub.R;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private GameServer server;
    /**
     * Kept so tests can pause and resume the activity's lifecycle.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity game;
    /**
     * Messages go into the activity with callFromGame and come back out through lastSent. Tests
     * rely on lastSent being null for a name that was never sent.
     */
    private EgretNativeAndroid engine;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        Harness.copy(new File(server.versions, "game100"), Harness.game(""));
        // Set before the screen opens, because the version overlay is expected to show exactly
        // this value.
        DefConfig.BaseAPKVersion = "3.0.1";
        controller = Harness.gameScreen();
        game = controller.get();
        engine = Harness.engine();
    }

    /**
     * Builds a 16 by 16 PNG whose 256 pixels get random colours from the seed. The same seed gives
     * the same bytes, and seeds 1 and 2 give different images. i % 16 and i / 16 turn the index
     * into column and row; for example, 17 becomes (1, 1).
     */
    private static byte[] png(int seed) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int i = 0; i < 256; i++) {
            image.setRGB(i % 16, i / 16, random.nextInt());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // Creates missing parent folders first, so files can go into cache or pictures folders
        // that do not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Depth-first search for the first view of the given type. It checks the view itself before
     * its children, in child order, and returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private SusView floatingButton() {
        // Looked up in the whole window each time rather than kept in a field, so null means the
        // button has not been added yet.
        return find(game.getWindow().getDecorView(), SusView.class);
    }

    private Intent started() {
        // Pops the next intent the activity started. Each call consumes one, which is what the
        // camera loop below depends on.
        return shadowOf(game).getNextStartedActivity();
    }

    private void back() {
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Registers a package with a version name, plus an activity packageName.Main that answers the
     * launcher intent, so a launch intent can be found for the package. Tests call it again for
     * the same package to change its version name.
     */
    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(game.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void startLoadsThePreloadedGameUnderTheVersionOverlayUntilTheGameClosesIt() {
        // The engine got the launcher's preloadPath and loads index.html from the game folder.
        assertEquals(DefConfig.preloadPath, engine.config.preloadPath);
        assertEquals(Harness.game("index.html").getPath(), engine.getPage());
        assertEquals("3.0.1", game.Versiontext.getText().toString());
        assertTrue(game.Versiontext.isShown());
        // The game closing the overlay hides Versiontext. After that, letting 11 seconds pass
        // brings no error dialog, unlike the next test.
        engine.callFromGame("callNativesCloseView", "");
        assertFalse(game.Versiontext.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(Harness.dialogMessage());
    }

    @Test
    public void gameThatNeverClosesTheOverlayTimesOutAndOkStartsAfresh() {
        // Without the close call, the activity shows DownLoadErr followed by 1 within 11 seconds.
        // OK deletes the game folder, starts LaunchActivity and finishes this activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(DefConfig.DownLoadErr + "1", Harness.dialogMessage());
        Harness.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(DefConfig.preloadPath).exists());
        assertEquals(LaunchActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void loadingShowsTheGuideOnceThenTheFloatingButton() {
        // The first loading call shows LoadingView with an animation on imageView4. Because
        // FastGuide is not stored yet, it also shows the guide, while the floating button stays
        // absent or hidden.
        engine.callFromGame("call_external_Loading", "");
        assertEquals(View.VISIBLE, game.LoadingView.getVisibility());
        assertNotNull(game.LoadingView.findViewById(R.id.imageView4).getAnimation());
        assertNotNull(game.GuideView);
        assertTrue(floatingButton() == null || !floatingButton().isShown());

        // Tapping the guide removes it, stores FastGuide as the string "false" in the activity
        // preferences, and shows the floating button.
        game.GuideView.performClick();
        assertNull(game.GuideView);
        assertEquals("false", game.getPreferences(Context.MODE_PRIVATE).getString("FastGuide", null));
        assertTrue(floatingButton().isShown());
        SusView button = floatingButton();
        // A drag from (5, 5) to (105, 65) moves the button by the same offset from its start at
        // (0, 0), giving x 100 and y 60. The drag must not count as a click, since no exit
        // confirmation appears.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 105, 65, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 105, 65, 0));
        assertEquals(100f, button.getX(), 0.1);
        assertEquals(60f, button.getY(), 0.1);
        assertNull(game.ExitConfirmView);

        engine.callFromGame("call_external_CloseLoading", "");
        // Closing loading leaves LoadingView INVISIBLE rather than GONE and hides the floating
        // button with it.
        assertEquals(View.INVISIBLE, game.LoadingView.getVisibility());
        assertFalse(floatingButton().isShown());

        // With FastGuide stored, later loading calls skip the guide and show the button straight
        // away.
        engine.callFromGame("call_external_Loading", "");
        assertNull(game.GuideView);
        assertTrue(floatingButton().isShown());
    }

    @Test
    public void gamePageOpensWithItsCacheModeAndLeavesOnlyWhenConfirmed() {
        // Stored up front so that no guide appears in this test.
        game.getPreferences(Context.MODE_PRIVATE).edit().putString("FastGuide", "false").commit();
        String page = "https://games.example/slot?id=7&cache_switch=2";
        // cache_switch=2 in the page address becomes WebSettings cache mode 2, which is
        // LOAD_NO_CACHE.
        engine.callFromGame("call_external_game_page", page);
        WebView view = game.GameRootWebView.findViewById(R.id.gameview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertEquals(2, view.getSettings().getCacheMode());

        // Back opens the exit confirmation. button2 dismisses it, the page stays attached, and
        // nothing is sent to the game.
        back();
        game.ExitConfirmView.findViewById(R.id.button2).performClick();
        assertNull(game.ExitConfirmView);
        assertNotNull(game.GameRootWebView.getParent());
        assertNull(engine.lastSent("backclosegameview"));

        // The floating button opens the same confirmation. button3 detaches the page and sends
        // backclosegameview with an empty value.
        floatingButton().performClick();
        game.ExitConfirmView.findViewById(R.id.button3).performClick();
        assertNull(game.GameRootWebView.getParent());
        assertEquals("", engine.lastSent("backclosegameview"));
    }

    @Test
    public void photosFromAlbumPickerAndCameraReachTheGameAsBase64() throws Exception {
        // The photo call first shows a choice dialog. Cancel selects the album, which starts
        // ACTION_GET_CONTENT.
        engine.callFromGame("call_external_open_xc", "");
        Harness.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent album = started();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picked = write(new File(game.getCacheDir(), "picked.png"), png(1));
        // The picked file comes back to the game as base64 under FeiFanGetImageSucces. More than
        // 100 decoded bytes shows that real image data was sent.
        shadowOf(game).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(Base64.getDecoder().decode(engine.lastSent("FeiFanGetImageSucces")).length > 100);

        // The picker call uses ACTION_PICK. A cancelled result sends "Operation failed" under
        // FeiFanGetImagefaild.
        engine.callFromGame("call_external_open_pic", "");
        Intent picker = started();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(game).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Operation failed", engine.lastSent("FeiFanGetImagefaild"));

        // OK in the choice dialog selects the camera. Without the CAMERA permission, the activity
        // requests it with code 3 instead of starting the camera.
        engine.callFromGame("call_external_open_xc", "");
        Harness.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(game).getLastRequestedPermission().requestCode);
        // With the permission granted, OK starts the camera. Other intents can be queued before
        // it, so the loop pops intents until the capture one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        engine.callFromGame("call_external_open_xc", "");
        Harness.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent camera = started();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
            camera = started();
        }
        // The camera result carries no data, so the photo is read from fileImg.jpg in the app's
        // pictures folder. Writing it from seed 2 makes the base64 sent differ from the seed 1
        // album image.
        String album64 = engine.lastSent("FeiFanGetImageSucces");
        write(new File(game.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "fileImg.jpg"), png(2));
        shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
        assertFalse(album64.equals(engine.lastSent("FeiFanGetImageSucces")));
    }

    @Test
    public void cameraWithoutAPhotoOrCancelledTellsTheGameItFailed() throws Exception {
        File photo = new File(game.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "fileImg.jpg");
        // Deleted first so the camera result arrives with no photo on disk.
        photo.delete();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        engine.callFromGame("call_external_open_xc", "");
        Harness.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent camera = started();
        // RESULT_OK without a photo file is reported as a failure.
        shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Operation failed", engine.lastSent("FeiFanGetImagefaild"));
        // Even with the photo now present, a cancelled result sends no success value at all.
        write(photo, png(2));
        shadowOf(game).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(engine.lastSent("FeiFanGetImageSucces"));
    }

    @Test
    public void imagesAreSavedToTheGalleryAndTheGameAndSharedToLine() throws Exception {
        String image = Base64.getEncoder().encodeToString(png(1));
        // Valid base64 is saved to the gallery and answered with "true". Text that is not base64
        // is answered with "false".
        engine.callFromGame("callNativeSaveImage", image);
        assertEquals("true", engine.lastSent("FeiFanSaveImageComplete"));
        engine.callFromGame("callNativeSaveImage", "%%%% not base64");
        assertEquals("false", engine.lastSent("FeiFanSaveImageComplete"));

        // The decoded bytes are written as static_actimg/Activity<id>.jpg inside the game folder,
        // here Activity7.jpg.
        engine.callFromGame("SaveActImage", "{\"id\":7,\"base64\":\"" + image + "\"}");
        assertTrue(Harness.game("static_actimg/Activity7.jpg").length() > 0);

        // Sharing also saves Activity6501.jpg, then starts a chooser. The chooser wraps an intent
        // aimed at one fixed app package, carrying the image as EXTRA_STREAM.
        engine.callFromGame("callNativeShareLine", "{\"id\":6501,\"base64\":\"" + image + "\"}");
        assertTrue(Harness.game("static_actimg/Activity6501.jpg").length() > 0);
        Intent chooser = started();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jp.naver.line.android", share.getComponent().getPackageName());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void clipboardCallsCopyAndReadBack() {
        ClipboardManager clipboard = game.getSystemService(ClipboardManager.class);
        // Writing the clipboard toasts CopySuccess and answers "true" under BackCallCopy.
        // callNativeCopy then reads the same text back under FeiFanCopy.
        engine.callFromGame("callNativeWriteCopy", "ABC123");
        assertEquals(DefConfig.CopySuccess, ShadowToast.getTextOfLatestToast());
        assertEquals("true", engine.lastSent("BackCallCopy"));
        engine.callFromGame("callNativeCopy", "");
        assertEquals("ABC123", engine.lastSent("FeiFanCopy"));

        engine.callFromGame("callNativeWriteCopyAndOpenWX", "wx-id");
        assertEquals("wx-id", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("weixin://", started().getDataString());
    }

    @Test
    public void localStorageKeepsValuesByKey() {
        // Saves take key=>value, so token=>abc stores abc under token. The reply name is
        // FeiFanLocalStorageGet followed by the key, and a missing key is answered with the text
        // (null).
        engine.callFromGame("callNativesLocalStorageSave", "token=>abc");
        engine.callFromGame("callNativesLocalStorageGet", "token");
        assertEquals("abc", engine.lastSent("FeiFanLocalStorageGettoken"));
        engine.callFromGame("callNativesLocalStorageGet", "missing");
        assertEquals("(null)", engine.lastSent("FeiFanLocalStorageGetmissing"));
    }

    @Test
    public void deviceCallsAnswerVersionsIdAndNotch() throws Exception {
        // Set after the screen has opened. The reply still shows them, so the version call reads
        // these values when it is asked.
        DefConfig.BaseH5Version = "1.0.0";
        DefConfig.androidID = "device-1";
        engine.callFromGame("callNativebanben", "");
        org.json.JSONObject info = new org.json.JSONObject(engine.lastSent("FeiFanbanben"));
        assertEquals("Android", info.getString("platform"));
        assertEquals("3.0.1", info.getString("version"));
        assertEquals("1.0.0", info.getString("h5version"));
        assertEquals(35, info.getInt("phoneversion"));
        engine.callFromGame("callNativeGetOnlyDeviceID", "");
        assertEquals("device-1", engine.lastSent("GetOnlyDeviceID"));
        // The notch answer is sent only after the main looper runs, so the looper is idled before
        // reading it.
        engine.callFromGame("callDeviceNoth", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", engine.lastSent("backDeviceNoth"));
    }

    @Test
    public void musicPlaysFromTheGameFolderAndPausesWithTheScreenAndGamePages() {
        String resource = Harness.game("resource/").getPath() + "/";
        // ShadowMediaPlayer needs media info for each data source before it can play. The paths
        // are the game's resource folder joined with the plain names the game sends.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(resource + "bgm.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(resource + "click.mp3"), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The first player created is the background music player. A new track reuses it, as the
        // data source check for bgm2.mp3 shows. Arguments are name|volume.
        MediaPlayer music = Harness.players.get(0);
        engine.callFromGame("callNativePlayBackgroundMusic", "bgm.mp3|0.5");
        assertTrue(music.isPlaying());
        engine.callFromGame("callNativeSetPlayBackgroundMusicVolume", "0.2");
        assertEquals(0.2f, shadowOf(music).getLeftVolume(), 0.001);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(resource + "bgm2.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        engine.callFromGame("callNativePlayBackgroundMusic", "bgm2.mp3|0.5");
        assertEquals(DataSource.toDataSource(resource + "bgm2.mp3"), shadowOf(music).getDataSource());
        assertTrue(music.isPlaying());
        // A sound effect plays on a newly created player, the last one in the list.
        engine.callFromGame("callNativePlaySound", "click.mp3|1");
        assertTrue(Harness.players.get(Harness.players.size() - 1).isPlaying());

        // Music pauses and resumes with the activity. It also stops while an in-game page is open
        // and resumes once button3 closes the page.
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());
        engine.callFromGame("call_external_game_page", "https://games.example/slot");
        assertFalse(music.isPlaying());
        back();
        game.ExitConfirmView.findViewById(R.id.button3).performClick();
        assertTrue(music.isPlaying());
    }

    @Test
    public void otherAppsAndLinksOpen() {
        // Apps and links open through view intents on fixed addresses. For the phone call, the
        // number is appended to the send address.
        engine.callFromGame("callNativeOnlyOpenWX", "");
        assertEquals("weixin://", started().getDataString());
        engine.callFromGame("callNativeWriteCopyAndOpenWhatsapp", "62812");
        assertEquals("https://api.whatsapp.com/send?phone=62812", started().getDataString());
        engine.callFromGame("callNativeOpenWeb", "https://games.example/help");
        assertEquals("https://games.example/help", started().getDataString());

        // Before the packages are installed, opening them ends in the NoApp toast.
        engine.callFromGame("callNativeOpenApp", "com.other.app");
        engine.callFromGame("callNativeOpenMega", "");
        engine.callFromGame("callNativeOpenPussy", "");
        assertEquals(DefConfig.NoApp, ShadowToast.getTextOfLatestToast());
        // install adds a launcher activity, so each open call now starts the package's own
        // component.
        install("com.other.app", "1.0");
        install("com.mega888.Release", "1.0");
        install("com.pussy888", "1.0");
        engine.callFromGame("callNativeOpenApp", "com.other.app");
        assertEquals("com.other.app", started().getComponent().getPackageName());
        engine.callFromGame("callNativeOpenMega", "");
        assertEquals("com.mega888.Release", started().getComponent().getPackageName());
        engine.callFromGame("callNativeOpenPussy", "");
        assertEquals("com.pussy888", started().getComponent().getPackageName());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        engine.callFromGame("callNativeOnlyOpenWX", "");
        assertEquals(DefConfig.NoApp, ShadowToast.getTextOfLatestToast());
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(browser, web);
        engine.callFromGame("callNativeOnlyOpenAli", "");
        assertEquals("https://ds.alipay.com/?from=mobileweb", started().getDataString());
    }

    @Test
    public void kiss918OpensWithTheAccountOnlyFromVersion52() {
        // The install check answers "true" or "false" as a string under
        // BackcallNative918kissIsInstall.
        engine.callFromGame("callNative918kissIsInstall", "org.scr888.scr888");
        assertEquals("false", engine.lastSent("BackcallNative918kissIsInstall"));
        // Arguments are account=>password. Without the package installed, the call toasts
        // NoAppTryAgain.
        engine.callFromGame("callNativeOpen918kiss", "user=>pass");
        assertEquals(DefConfig.NoAppTryAgain, ShadowToast.getTextOfLatestToast());

        // Version 5.1 gets OldApp, while 5.2 and 10.1 both start the activity with account and
        // password extras. Versions therefore compare as numbers, since "10.1" would sort before
        // "5.2" as text.
        install("org.scr888.scr888", "5.1");
        engine.callFromGame("callNative918kissIsInstall", "org.scr888.scr888");
        assertEquals("true", engine.lastSent("BackcallNative918kissIsInstall"));
        engine.callFromGame("callNativeOpen918kiss", "user=>pass");
        assertEquals(DefConfig.OldApp, ShadowToast.getTextOfLatestToast());

        install("org.scr888.scr888", "5.2");
        engine.callFromGame("callNativeOpen918kiss", "user=>pass");
        Intent kiss = started();
        assertEquals("org.cocos2dx.lua.AppActivity", kiss.getComponent().getClassName());
        assertEquals("user", kiss.getStringExtra("account"));
        assertEquals("pass", kiss.getStringExtra("password"));
        install("org.scr888.scr888", "10.1");
        engine.callFromGame("callNativeOpen918kiss", "user=>pass");
        assertEquals("org.cocos2dx.lua.AppActivity", started().getComponent().getClassName());
    }

    @Test
    public void clearCacheConfirmedDeletesTheGameAndRestarts() {
        // The confirmation appears only after the main looper runs. OK then deletes the game
        // folder and starts LaunchActivity.
        engine.callFromGame("callNativeQLHC", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DefConfig.DownLoadErr, Harness.dialogMessage());
        Harness.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(DefConfig.preloadPath).exists());
        assertEquals(LaunchActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void backKeyToastsAndWeChatCodeAndErrorReachGameAndServer() throws Exception {
        // The first back press only toasts QuitGame and keeps the activity open.
        back();
        assertEquals(DefConfig.QuitGame, ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        // Static entry points: one sends the login code to the game, the other reports a failed
        // login to the server's error list.
        WebViewActivity.CallJSWXCode("wx-code");
        assertEquals("wx-code", engine.lastSent("FeiFanWeChatCode"));
        WebViewActivity.WeChatLoginErr();
        Harness.waitFor(() -> !server.errors.isEmpty());
        assertTrue(server.errors.get(0).contains("用户取消微信登录或登录失败"));
    }
}
