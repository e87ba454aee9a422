// Sample game for the game-server stand-in: it asks the app to close the start overlay.
egret.ExternalInterface.call("callNativesCloseView", "");
