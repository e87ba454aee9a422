/*
 * Drives the game's Facebook calls through the engine. Each call is answered by sending a chosen
 * result back to the FacebookActivity the app started. The test then checks what the app told the
 * game, or reported to the game server. Login covers error, cancel and success; logout clears the
 * SDK's token and profile; photo and link shares check what the share screen was given and, for
 * links, the callback.
 */
package com.lorlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Profile;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private GameServer server;
    private WebViewActivity game;
    private EgretNativeAndroid engine;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        game = Harness.gameScreen().get();
        engine = Harness.engine();
    }

    /** The Facebook screen the app opened, answered with resultCode and data. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the next started activity. This fails unless the last call opened the Facebook
        // screen, and it also removes that intent so the next answer sees a new one.
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), screen.getComponent().getClassName());
        shadowOf(game).receiveResult(screen, resultCode, data);
        // Runs the callbacks the result posted on the main thread before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private void signIn() {
        engine.callFromGame("OpenFBLogin", "");
        answer(Activity.RESULT_OK, new Intent()
                .putExtra(FacebookActivity.EXTRA_USER_ID, "1001").putExtra(FacebookActivity.EXTRA_USER_NAME, "Budi"));
    }

    @Test
    public void loginErrorCancelAndSuccessReachTheGame() throws Exception {
        engine.callFromGame("OpenFBLogin", "");
        // An error extra under RESULT_OK is not a login: the loader is closed and no profile is
        // sent.
        answer(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "network"));
        assertEquals("", engine.lastSent("CloseLoaderUI"));
        assertNull(engine.lastSent("BackFBMessage"));

        engine.callFromGame("OpenFBLogin", "");
        answer(Activity.RESULT_CANCELED, null);
        // The cancel is reported to the server asynchronously, so the test polls until the report
        // arrives.
        Harness.waitFor(() -> !server.errors.isEmpty());
        assertTrue(server.errors.get(0).contains("用户取消FB登录或登录失败"));
        assertNull(engine.lastSent("BackFBMessage"));

        signIn();
        JSONObject me = new JSONObject(engine.lastSent("BackFBMessage"));
        assertEquals("1001", me.getString("sig_sitemid"));
        assertEquals("Budi", me.getString("name"));
        // The picture address is built from the user id.
        assertEquals("https://graph.facebook.com/1001/picture", me.getString("micon"));
    }

    @Test
    public void logoutClosesTheLoaderAndSignsOut() {
        signIn();
        engine.callFromGame("FBLogOut", "");
        assertEquals("", engine.lastSent("CloseLoaderUI"));
        // Logging out must clear both the SDK's token and its profile, not only close the loader.
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Profile.getCurrentProfile());
    }

    @Test
    public void photoShareShows() {
        // Four bytes starting with the PNG signature, sent as base64 the way the game sends an
        // image.
        String image = Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        engine.callFromGame("FBShare", image);
        // A photo share gives the share screen the text "1 photo".
        assertEquals("1 photo", answer(Activity.RESULT_OK, null).getStringExtra(FacebookActivity.EXTRA_SHARE));
    }

    @Test
    public void linkShareAnswersItsResult() {
        engine.callFromGame("FBShareUri", "https://games.example/invite");
        assertEquals("https://games.example/invite", answer(Activity.RESULT_OK, null).getStringExtra(FacebookActivity.EXTRA_SHARE));
        assertEquals("true", engine.lastSent("FBShareCallback"));
        engine.callFromGame("FBShareUri", "https://games.example/invite");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("false", engine.lastSent("FBShareCallback"));
        // This successful share sets the callback back to "true", so the next assert shows that an
        // error extra overrides RESULT_OK.
        engine.callFromGame("FBShareUri", "https://games.example/invite");
        answer(Activity.RESULT_OK, null);
        engine.callFromGame("FBShareUri", "https://games.example/invite");
        answer(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "refused"));
        assertEquals("false", engine.lastSent("FBShareCallback"));
    }
}
