// Stand-in for the Egret native runtime (stubs/, see README): a game engine that is not served.
// It renders nothing. It finds the game's index page the way the app lays out its preload folder,
// keeps the native interfaces the app registers, and lets a caller playing the game's part call
// them by name and read what the app sent back to the game.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import com.lorlerix.DefConfig;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    /** The engine the app made last: the game's side of the bridge. */
    public static EgretNativeAndroid current;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean enableGLBatch;
        public long loadingTimeout;
        public String preloadPath;
    }

    public final Config config = new Config();
    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final List<String[]> sent = new ArrayList<>();
    private FrameLayout root;
    private String page;

    public EgretNativeAndroid(Context context) {
        this.context = context;
        current = this;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    /** Loads the game: its index page from the preload folder when one is set and holds it, else the address itself. */
    public boolean initialize(String url) {
        page = url;
        if (config.preloadPath != null) {
            File index = new File(config.preloadPath + DefConfig.getFileDirByUrl(url) + url.substring(url.lastIndexOf('/') + 1));
            if (index.isFile()) {
                page = index.getPath();
            }
        }
        root = new FrameLayout(context);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return root;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /** The app calls the game. */
    public synchronized void callExternalInterface(String name, String message) {
        sent.add(new String[]{name, message});
    }

    public void pause() {
    }

    public void resume() {
    }

    // The game's side.

    /** The game calls the app's interface registered under name. */
    public void callFromGame(String name, String message) {
        interfaces.get(name).callback(message);
    }

    /** The last message the app sent the game under name, or null. */
    public synchronized String lastSent(String name) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i)[0].equals(name)) {
                return sent.get(i)[1];
            }
        }
        return null;
    }

    public String getPage() {
        return page;
    }
}
