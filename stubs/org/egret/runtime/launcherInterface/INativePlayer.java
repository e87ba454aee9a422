// Stand-in for the Egret native runtime's player interface (stubs/, see README): only what the app uses.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    /** A native call the game makes by name, with one text message. */
    interface INativeInterface {
        void callback(String message);
    }
}
