/*
 * Hosts an Egret native game runtime and lets the game script reach native features through named
 * external interfaces. Callbacks registered in setExternalInterfaces show and hide overlays, open
 * a nested WebView game, pick or save images, run Facebook login and sharing, use the clipboard,
 * launch other apps, store key/value pairs, play audio and drive Google Play purchases; results go
 * back to the script through nativeAndroid.callExternalInterface under named callbacks. All
 * overlays are children of RootScene, and the IsGameActivity flag set by OpenTheWebView and
 * cleared by DestroyGameView decides how the back key and the lobby music behave. A 10-second
 * timer started at the end of onCreate shows a restart dialog unless the script cancels it through
 * callNativesCloseView.
 */
package com.lorlerix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.zensatec.slots.idnclub.R;
import com.lorlerix.Club.CompressUpdate;
import com.lorlerix.Googlepay.GooglePayAg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

/**
 * Plain Activity whose lifecycle is forwarded by hand: onPause and onResume pause and resume the
 * engine, and onActivityResult routes results to Facebook, the payment plugin and the image
 * pickers.
 */
public class WebViewActivity extends Activity {
    /**
     * Any activity result whose request code equals this value is handed to _googlePayPlugin, but
     * only once googlepay_init has created the plugin.
     */
    public final static int REQUEST_CODE_GOOGLE_PAY = 7661688;
    /**
     * Set in onCreate and used by every overlay builder; if onCreate returns early because the GL
     * check or engine initialise fails, it stays null.
     */
    private LayoutInflater Inflater;
    /**
     * WebView inside GameRootWebView, created anew by each OpenTheWebView call and destroyed in
     * DestroyGameView.
     */
    private WebView Gameview;

    /**
     * Shows DefConfig.BaseAPKVersion on the launch overlay.
     */
    public TextView Versiontext;
    /**
     * Created in onCreate; every activity result is passed to it first so that login and share
     * callbacks registered against it can fire.
     */
    private CallbackManager callbackManager;
    /**
     * Created once in onCreate and reused by FBShare and FBShareUri; FBShareUri registers its
     * result callback on it again on each call.
     */
    private ShareDialog shareDialog;
    //定义一个操作共享文件
    private SharedPreferences preferences;
    /**
     * Writes go into the same preferences file used for the guide flag and for the script's local
     * storage, and commit() writes synchronously.
     */
    private SharedPreferences.Editor editor;
    /**
     * Stays null until googlepay_init runs InitPay; LoadProductList, ConsumeCheckoutPurchase and
     * PayCheckout dereference it directly, so googlepay_init must come first.
     */
    private GooglePayAg _googlePayPlugin;
    /**
     * Passed to GooglePayAg.Init as its second argument.
     */
    private boolean _debugGooglePay = true;
    /**
     * Runs 10,000 ms with 1,000 ms ticks that do nothing; started as the last step of onCreate and
     * cancelled only by callNativesCloseView, so if the script never closes the launch overlay in
     * time, onFinish fires.
     */
    private CountDownTimer JoinGameTimeOut = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
            // Builds a message whose "Err" text is DefConfig.DownLoadErr with "1" appended and
            // posts it to ReConnectHandler, which shows the restart dialog.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("Err", DefConfig.DownLoadErr +"1" );
            msg.setData(bundle);
            ReConnectHandler.sendMessage(msg);
        }
    };


    /**
     * The no-argument Handler binds to the looper of the thread running field initialisation,
     * which for an Activity is the main thread, so the dialog is built on the UI thread.
     */
    public Handler ReConnectHandler = new  Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bd = msg.getData();
            //接收msg传递过来的参数
            String ErrMsg = bd.getString("Err");
            ShowCloseInfo(ErrMsg);
        }
    };

    /**
     * Used by callNativeQLHC: the engine callback only posts a message here, and the dialog itself
     * is shown when the handler delivers it.
     */
    public Handler ReStartHandler = new  Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bd = msg.getData();
            //接收msg传递过来的参数
            String ErrMsg = bd.getString("Err");
            ShowDelInfo(ErrMsg);
        }
    };

    /**
     * Set while the ShowDelInfo dialog is open and cleared by either of its buttons, so repeated
     * callNativeQLHC calls do not stack dialogs; ShowCloseInfo has no such guard.
     */
    private  boolean showBol =false;

    /**
     * Returns early when the activity is finishing, since a dialog cannot be shown on it then; the
     * only way out is the confirm button, which calls ReStart.
     */
    private void ShowCloseInfo(String msg){
        if (isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(DefConfig.TIPS);
        builder.setMessage(msg);
        builder.setPositiveButton(DefConfig.Confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebViewActivity.this.ReStart();
            }
        });

        // Not cancelable, so neither the back key nor a tap outside dismisses it.
        builder.setCancelable(false).create();
        builder.show();}

    /**
     * Confirm stops the download and restarts; Cancel only clears showBol and keeps the current
     * session running.
     */
    private void ShowDelInfo(String msg){
        if (isFinishing() || showBol){ return;}
        else {showBol=true;}


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(DefConfig.TIPS);
        builder.setMessage(msg);
        builder.setPositiveButton(DefConfig.Confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showBol=false;
                // Runs before ReStart deletes the preload directory.
                CompressUpdate.StopDownLoad();
                WebViewActivity.this.ReStart();
            }
        });
        builder.setNegativeButton(DefConfig.Cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                showBol=false;
            }
        });

        builder.setCancelable(false).create();
        builder.show();
    }

    /**
     * Recursively deletes everything under DefConfig.preloadPath when it exists, starts
     * LaunchActivity, then finishes this activity, so the next session starts from an empty
     * preload directory.
     */
    public void ReStart(){
        File file = new File(DefConfig.preloadPath);
        if (file.exists()) {LaunchActivity.deleteAllFilesOfDir(file);}
        Intent intent = new Intent(this, LaunchActivity.class);
        startActivity(intent);
        WebViewActivity.this.finish();
    }
    /**
     * Order matters: the engine is created and checked for GL ES first; setExternalInterfaces runs
     * before initialize so every callback is registered when the game starts; the launch overlay
     * is added after the root layout becomes the content view. On either early return, no content
     * view is set.
     */
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        nativeAndroid = new EgretNativeAndroid(this);
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        //初始化 Facebook 管理器
        callbackManager = CallbackManager.Factory.create();
        // setSoftInputMode replaces the whole mode, so the next call leaves ADJUST_PAN as the only
        // effective value.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        hideBottomNav();
        // Shown or hidden later by the guide, loading and game flows; UpdateScreen is called on
        // configuration changes.
        susView = new SusView(this,this);

        this.setExternalInterfaces();
        //设置显示帧数
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        //是否启动GL重绘优化
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            nativeAndroid.config.disableNativeRender = true; // 是否停用 native 重绘模式
        } else {
            nativeAndroid.config.disableNativeRender = false;
        }
        //是否开启GLBatch优化
        nativeAndroid.config.enableGLBatch = false;

        //设置服务器等待时间
        nativeAndroid.config.loadingTimeout = 0;

        //预加载
        if (!DefConfig.USELocalResourcePlay) {
            nativeAndroid.config.preloadPath=getIntent().getStringExtra("preloadPath");
        }

        // On failure a toast is shown and the method returns, leaving the timer unstarted and
        // RootScene null.
        if (!nativeAndroid.initialize(DefConfig.LocalgameUrl)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // The same frame layout is both content view and RootScene; every overlay is added to it
        // as a child, and later children draw over earlier ones.
        setContentView(nativeAndroid.getRootFrameLayout());
        RootScene=nativeAndroid.getRootFrameLayout();

        //加载启动界面
        Inflater = getLayoutInflater();
        // Launch overlay drawn over the engine until callNativesCloseView removes it.
        launch2 = (RelativeLayout)Inflater.inflate(R.layout.activity_launch2, null);
        Versiontext = launch2.findViewById(R.id.VersionView);
        Versiontext.setText(DefConfig.BaseAPKVersion);
        RootScene.addView(launch2);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //共享文件的初始化
        this.preferences = this.getPreferences(MODE_PRIVATE);
        editor = preferences.edit();

        shareDialog = new ShareDialog(this);

        //加载超时计时
        JoinGameTimeOut.start();
    }

    /**
     * Stores the message in DefConfig.ErrMsg on the calling thread, then sends it from a new
     * thread. The throws clause makes callers such as WeChatLoginErr and the Facebook onCancel
     * catch, although network failures only reach the log.
     */
    public static void SendError(String errorMessage) throws Exception {
        DefConfig.ErrMsg=errorMessage;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                String str = "★★★★★";
                HttpURLConnection conn = null;
                try {
                    // The base address comes from the "server.url" system property with a built-in
                    // default, and the error text is placed inside the req JSON in the query
                    // string.
                    URL url = new URL(System.getProperty("server.url", "https://log.example") + "/game/hall/downloaderror.php?req={\"sid\":\"305\",\"channel\":\"1002\",\"content\":\"" + errorMessage + "\"}&demo=0");

                    Log.d(str,"SendError: "+url);

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // getInputStream is what sends the request and waits for a response; the body
                    // is not read.
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "utf-8"));
                } catch (Exception e) {
                    Log.e(str,"SendError: "+e.toString());
                    e.printStackTrace();
                } finally {
                    // Runs on success and on failure so the connection is released either way.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }
        };
        new Thread(r).start();

    }

    /**
     * The first call resets the flags; the second sets immersive sticky fullscreen, so a swipe
     * shows the bars briefly and they hide again. Called once in onCreate.
     */
    public void hideBottomNav(){
        View v = this.getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        //隐藏虚拟按键，沉浸式全屏
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }


    /**
     * Tells the script to close its loader UI before clearing the Facebook session.
     */
    private void FBLogout(){
        nativeAndroid.callExternalInterface("CloseLoaderUI", "");
        LoginManager.getInstance().logOut();
    }
    /**
     * Facebook gets every result first, then the payment code is checked, then the image request
     * codes. A payment result also enters the switch but falls to default.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 调用CallbackManager的onActivityResult()处理Facebook登录结果
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: 从后台切入游戏"  );
        // Skipped when the plugin was never created, so a stray result with this code does
        // nothing.
        if(requestCode == REQUEST_CODE_GOOGLE_PAY) {
            if (_googlePayPlugin != null) {
                _googlePayPlugin.DealActiveResult(requestCode, resultCode, data);
            }
        }
        if (requestCode != 0){
            Log.d(TAG, "从后台切入游戏"  + requestCode);
            switch (requestCode) {
                /******************拍照返回******************/
                case 101:
                    // Camera result from toCamera: the camera wrote to a fixed fileImg.jpg, so the
                    // path is rebuilt here with the same API 29 split toCamera used. A non-OK
                    // result or any exception reports FeiFanGetImagefaild.
                    try {
                        if (resultCode != RESULT_OK) {
                            nativeAndroid.callExternalInterface("FeiFanGetImagefaild", "Operation failed");
                            break;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            tempFile = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "fileImg.jpg");
                        }
                        else {
                            tempFile = new File(Environment.getExternalStorageDirectory(),"fileImg.jpg");
                        }
                        Uri outputuri = Uri.fromFile(tempFile);
                        // The decoded bitmap is sent as Base64 via SaveImg.bitmapToBase64 under
                        // FeiFanGetImageSucces.
                        Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(outputuri));
                        nativeAndroid.callExternalInterface("FeiFanGetImageSucces", SaveImg.bitmapToBase64(bitmap));
                    } catch (Exception e) {
                        nativeAndroid.callExternalInterface("FeiFanGetImagefaild", "Operation failed");
                    }
                    break;
                // Result from toPicture or call_external_open_pic. A cancelled pick can deliver
                // null data; that case, a null Uri and any decode error all end in
                // FeiFanGetImagefaild.
                case 100:
                    try {
                        Uri outputuri = data.getData();
                        if (outputuri == null) {
                            nativeAndroid.callExternalInterface("FeiFanGetImagefaild", "Operation failed");
                            break;
                        }
                        Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(outputuri));
                        nativeAndroid.callExternalInterface("FeiFanGetImageSucces", SaveImg.bitmapToBase64(bitmap));
                    } catch (Exception e2) {
                        nativeAndroid.callExternalInterface("FeiFanGetImagefaild", "Operation failed");
                    }
                    break;
                // For request code 64206 the script is only told to close its loader UI.
                case 64206:
                    Log.d(TAG, "关闭加载页" + requestCode);
                    nativeAndroid.callExternalInterface("CloseLoaderUI", "");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static entry point that reports a failed or cancelled WeChat login and swallows the
     * exception from SendError.
     */
    public static void WeChatLoginErr() {
        try {
            SendError("用户取消微信登录或登录失败");
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Static so it can be called without an instance; it uses the static nativeAndroid, so it
     * needs onCreate to have assigned it.
     */
    public static void CallJSWXCode(String data) {
        nativeAndroid.callExternalInterface("FeiFanWeChatCode", data);
    }

    /**
     * Single permission; choicePhoto checks index 0 and requests the whole array.
     */
    private static String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};

    /**
     * Pauses the engine, and the lobby music only outside a game because OpenTheWebView already
     * paused it. It then requests transient music focus with a listener that ignores changes;
     * onResume gives that focus back.
     */
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
        if (!IsGameActivity){
            if (BackGroundMusic!=null){
                if (BackGroundMusic.isPlaying()) {
                    BackGroundMusic.pause();}
            }
        }
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int i) {
            }
        };

        // Request audio focus for playback
        audioManager.requestAudioFocus( listener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    AudioManager audioManager ;
    AudioManager.OnAudioFocusChangeListener listener;

    /**
     * Outside a game the lobby music restarts. Focus is only abandoned when onPause requested it,
     * and audioManager is cleared so a later resume skips this; the first resume after onCreate
     * finds it null.
     */
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
        if (!IsGameActivity){
            if (BackGroundMusic!=null){
                BackGroundMusic.start();
            }
        }
        if (audioManager!=null) {
            audioManager.abandonAudioFocus(listener);
            audioManager = null;
        }
    }

    /**
     * Root frame layout from the engine; every overlay is added to and removed from it.
     */
    private FrameLayout RootScene = null;
    private RelativeLayout launch2 = null;
    /**
     * Static so the static methods CallJSWXCode and getNotchParams' callbacks can reach it; each
     * onCreate replaces it with the newest instance's engine.
     */
    private static EgretNativeAndroid nativeAndroid;
    private String TAG = "★★★★★";

    /**
     * Returns 1 when the permission is granted and 0 otherwise, logging either case.
     */
    public int verifyPermissions(Activity activity, String permission) {
        if(ActivityCompat.checkSelfPermission(activity,permission)==PackageManager.PERMISSION_GRANTED){
            Log.e(TAG,"已经同意权限");
            return 1;
        }else{
            Log.e(TAG,"没有同意权限");
            return 0;
        }
    }

    /**
     * Two-button dialog: Camera opens the camera only when permission is already granted,
     * otherwise it requests it with code 3 instead; Album opens the gallery picker. The button
     * widths are changed after show().
     */
    public void choicePhoto(){
        final AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("UpLoad")
                .setPositiveButton("Camera",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        if(verifyPermissions(WebViewActivity.this,PERMISSIONS_CAMERA[0])==0){
                            ActivityCompat.requestPermissions(WebViewActivity.this, PERMISSIONS_CAMERA,3);
                        }else {
                            toCamera();
                        }
                    }
                })
                .setNegativeButton("Album", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        toPicture();

                    }
                })
                .create();
        dialog.show();
        //注意这个按钮是在dialog.show后才能获取到，否则返回null
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The cast assumes the dialog's button bar is a LinearLayout; weights 1 and 2 split its
        // spare width between Camera and Album in a 1:2 ratio.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
        params.weight =  1;
        positiveButton.setLayoutParams(params);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams negativeParams = (LinearLayout.LayoutParams)negativeButton.getLayoutParams();
        negativeParams.weight =  2;
        negativeButton.setLayoutParams(negativeParams);
    }
    /**
     * Builds the path by plain string concatenation, so dir needs its own separators: preloadPath
     * "/p/", dir "img/", fileName "a.png" gives "/p/img/a.png". Returns null when preloadPath is
     * unset; parent directories may be created, but the file itself is not.
     */
    public  static File getFile(String fileName, String dir) {
        if(DefConfig.preloadPath==null)
            return null;
        File file = new File(DefConfig.preloadPath + dir + fileName);
        if (file.getParentFile().mkdirs()){
            if(file.exists()){
                if(file.delete()){

                }
            }
        }
        return file;
    }
    /**
     * Set in the camera branch of onActivityResult to the file the camera wrote.
     */
    private File tempFile = null;
    /**
     * The output file must match the one onActivityResult rebuilds for code 101: app-specific
     * Pictures on API 29 and later, the external storage root before that. A failure to start the
     * camera is only logged.
     */
    private void toCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,// 用于保存调用相机拍照后所生成的文件
                        Uri.fromFile(new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "fileImg.jpg")));
            }
            else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,// 用于保存调用相机拍照后所生成的文件
                        Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fileImg.jpg")));
            }
            startActivityForResult(intent, 101);
        }
        catch (Exception e) {
            Log.d(TAG, "toCamera: " + e.toString());
        }
    }
    /**
     * GET_CONTENT with an image type; the result comes back under request code 100.
     */
    private void toPicture(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 100);
        Log.e(TAG,"跳转相册成功");
    }


    /**
     * Time of the last back press outside a game; starting at 0 makes the first press always show
     * the toast.
     */
    private long mExitTime = 0;
    /**
     * True from OpenTheWebView until DestroyGameView; it blocks a second game, routes the back key
     * to the confirm overlay and keeps lobby music paused.
     */
    private boolean IsGameActivity = false;




    /**
     * Back is handled by exit() and super is not called, so the default back behaviour never
     * finishes the activity.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only runs for configuration changes the activity handles itself; the floating view is told
     * to adjust to the new screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        susView.UpdateScreen();
    }
    private SusView susView;


    /**
     * In a game the back key opens the confirm overlay. Outside, two presses within 1,500 ms quit:
     * press at 10,000 shows the toast, 11,200 (1,200 later) exits, 12,000 (2,000 later) shows the
     * toast again.
     */
    private void exit() {
        if (IsGameActivity){//游戏中不退出，弹出关闭游戏确认
            OpenConfirmView();
        } else {
            if (System.currentTimeMillis() - mExitTime > 1500) {
                Toast.makeText(getApplicationContext(), DefConfig.QuitGame, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
        }
    }
    //定义一个MediaPlayer列表
    private ArrayList<MediaPlayer> SoundList = new ArrayList<MediaPlayer>();
    /**
     * A single player reused for every track; LastPath starts empty so the first PlayMusic with
     * any non-empty path loads.
     */
    private MediaPlayer BackGroundMusic = new MediaPlayer();
    private String LastPath = "";


    /**
     * Resolves the path as preloadPath + game directory + "resource/" + Path, prepares
     * synchronously and starts a new player. The sweep then walks backwards so removals do not
     * shift entries not yet visited, releasing every player no longer playing; the new one is
     * kept, and finished ones are freed on a later call.
     */
    private void PlaySound(String Path,float Volume){
        try{
            MediaPlayer player = new MediaPlayer();
            player.setDataSource( DefConfig.preloadPath +  DefConfig.getFileDirByUrl(DefConfig.LocalgameUrl) +"resource/"+ Path);
            player.prepare();
            player.setVolume(Volume,Volume);
            player.start();
            SoundList.add(player);
            for (int i = SoundList.size()-1;i>=0;i--){
                if (SoundList.get(i).isPlaying() == false){
                    SoundList.get(i).stop();
                    SoundList.get(i).release();
                    SoundList.remove(SoundList.get(i));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A different path resets the shared player, loads and starts it, and registers a completion
     * callback sending FeiFanSoundOver. The same path only calls start(), so volume is not
     * reapplied: ("a.mp3", 0.5) then ("a.mp3", 1.0) keeps 0.5.
     */
    private void PlayMusic(String Path,float Volume){
        try {
            if (LastPath.equals(Path) == false) {
                LastPath = Path;
                BackGroundMusic.reset();
                BackGroundMusic.setDataSource( DefConfig.preloadPath +  DefConfig.getFileDirByUrl(DefConfig.LocalgameUrl) +"resource/"+Path);
                BackGroundMusic.prepare();
                BackGroundMusic.setVolume(Volume,Volume);
                BackGroundMusic.start();
                //监听播放是否完成
                BackGroundMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        nativeAndroid.callExternalInterface("FeiFanSoundOver","");
                    }
                });
            } else {
                BackGroundMusic.start();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applied only while playing; a paused player keeps its old volume.
     */
    private void SetBackGroundMusicVolume(float Volume){
        if (BackGroundMusic!=null){
            if (BackGroundMusic.isPlaying()){
                BackGroundMusic.setVolume(Volume,Volume);}
        }
    }


    /**
     * Pauses rather than stops, so ExitGameRestoreMusic resumes at the same position.
     */
    private void JoinGameCloseMusic(){
        if (BackGroundMusic!=null) {
            if (BackGroundMusic.isPlaying()) {
                BackGroundMusic.pause();
            }
        }
    }

    /**
     * Calls start() whether or not the player was paused.
     */
    private void ExitGameRestoreMusic(){
        if (BackGroundMusic!=null) {
            BackGroundMusic.start();
        }
    }


    /**
     * Overlays created lazily; LoadingView is kept and toggled, GameRootWebView is rebuilt per
     * game, and ExitConfirmView is null whenever no confirm overlay is shown.
     */
    RelativeLayout LoadingView=null;
    RelativeLayout GameRootWebView=null;
    RelativeLayout ExitConfirmView=null;

    /**
     * The first call inflates and adds the overlay, made clickable so touches do not reach views
     * below; later calls only make it visible again. The rotation animation restarts each time.
     * Until hideGuideView stores "false" under FastGuide, the lookup yields the default and the
     * guide opens with the floating view hidden.
     */
    private void ShowLoadingView(){
        if (LoadingView==null){
            LoadingView = (RelativeLayout)Inflater.inflate(R.layout.activity_load, null);
            LoadingView.setClickable(true);
            RootScene.addView(LoadingView);
        }else {
            LoadingView.setVisibility(View.VISIBLE);
        }
        ImageView loadingImage = LoadingView.findViewById(R.id.imageView4);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rerotate_anim);
        if (operatingAnim != null) {
            loadingImage.startAnimation(operatingAnim);
        } else {
            loadingImage.setAnimation(operatingAnim);
            loadingImage.startAnimation(operatingAnim);
        }

        //判断是否首次进入
        //从共享文件中判断是否是首次安装

        FastGuideStr = preferences.getString("FastGuide","true");
        if (FastGuideStr =="true") {
            susView.hide();
            OpenGuideView();
        } else {
            susView.show();
        }
    }

    /**
     * Last value read for FastGuide; refreshed from preferences before each use.
     */
    String FastGuideStr = "true";

    /**
     * Hidden rather than removed, so the next ShowLoadingView reuses the same view and its
     * position in RootScene.
     */
    private  void  HideLoadingView(){
        if (LoadingView!=null) {
            LoadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads cache_switch from the URL's parsed parameters as the WebSettings cache mode; a missing
     * key or parse failure leaves LOAD_CACHE_ELSE_NETWORK (1), and cache_switch=2 selects
     * LOAD_NO_CACHE.
     */
    private void OpenTheWebView(String Url){
        int cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
        try {
            UrlUtil.UrlEntity urlEntity = UrlUtil.parse(Url);
            JSONObject jsonObject = new JSONObject(urlEntity.params);
            cacheMode = jsonObject.getInt("cache_switch");
        } catch (Exception e) {

        }

        // A second call while a game is open returns without loading anything.
        if (IsGameActivity){return;} else {IsGameActivity=true;}
        JoinGameCloseMusic();
                // If the guide is not done the floating view stays hidden and the orientation is
                // left as is; otherwise rotation follows the sensor.
                FastGuideStr = preferences.getString("FastGuide","true");
                if (FastGuideStr =="true") {
                    susView.hide();
                }else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    susView.show();
                }
                GameRootWebView = (RelativeLayout)Inflater.inflate(R.layout.activity_webview, null);
                // Inserted at LoadingView's index so the loading overlay stays above the game; if
                // LoadingView was never created, indexOfChild returns -1 and addView appends it on
                // top.
                RootScene.addView(GameRootWebView, RootScene.indexOfChild(LoadingView));  //动态加入界面
                Gameview = GameRootWebView.findViewById(R.id.gameview);

        // Both URL overrides return false, so every navigation stays inside this WebView; SSL
        // errors go to the default handler, which cancels the load; each finished page hides the
        // loading overlay.
        Gameview.setWebViewClient(new WebViewClient() {
            //防止加载网页时调起系统浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String Url) {
                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(Gameview,url);
                HideLoadingView();
            }
        });

        //开启硬件加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer on API 19 and later, software before.
            Gameview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            Gameview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // JavaScript, DOM storage and file access are enabled; wide viewport with overview mode
        // scales the page to the view's width.
        Gameview.getSettings().setJavaScriptEnabled(true);
        Gameview.getSettings().setCacheMode(cacheMode);
        Gameview.getSettings().setUseWideViewPort(true);
        Gameview.getSettings().setLoadWithOverviewMode(true);

        Gameview.getSettings().setDomStorageEnabled(true);
        Gameview.getSettings().setPluginState(WebSettings.PluginState.ON);
        Gameview.getSettings().setAllowFileAccess(true);
        Gameview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // Images load automatically only on API 19 and later.
            Gameview.getSettings().setLoadsImagesAutomatically(true);} else {Gameview.getSettings().setLoadsImagesAutomatically(false);
        }
        Gameview.getSettings().setDefaultTextEncodingName("utf-8");
        Gameview.setBackgroundColor(Color.BLACK);
        // The full URL, including the parameters read above, is loaded.
        Gameview.loadUrl(Url);

    }

    /**
     * The WebView's cache, disk included, is cleared and the view destroyed before its container
     * is removed. The flag is then cleared, lobby music resumed and the screen locked to
     * landscape.
     */
    private void DestroyGameView(){
        susView.hide();
        HideLoadingView();
        if (Gameview!=null) {
            Gameview.clearCache(true);
            Gameview.destroy();
        }

        try {
            if (RootScene!=null) {
                RootScene.removeView(GameRootWebView);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        IsGameActivity=false;
        ExitGameRestoreMusic();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * The confirm overlay is removed and nulled first so OpenConfirmView can build a new one next
     * time, then the game is closed.
     */
    private View.OnClickListener onClickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                RootScene.removeView(ExitConfirmView);
                ExitConfirmView = null;
                onCloseClick();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Removes the overlay and leaves the game running.
     */
    private View.OnClickListener onClickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                RootScene.removeView(ExitConfirmView);
                ExitConfirmView = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * The native view is torn down before the script hears backclosegameview.
     */
    private void onCloseClick(){
        DestroyGameView();
        nativeAndroid.callExternalInterface("backclosegameview","");
    }

    /**
     * Only one confirm overlay at a time; button3 leaves the game and button2 dismisses the
     * overlay.
     */
    public void OpenConfirmView(){
        if (ExitConfirmView!=null){return;}
        ExitConfirmView = (RelativeLayout)Inflater.inflate(R.layout.activity_confirm, null);
        RootScene.addView(ExitConfirmView);  //动态加入界面
        Button btn = ExitConfirmView.findViewById(R.id.button3);
        btn.setOnClickListener(onClickBack);
        Button btn2 = ExitConfirmView.findViewById(R.id.button2);
        btn2.setOnClickListener(onClickCancel);
    }

    /**
     * Collects every installed package name, and only for a match asks for that package's
     * PackageInfo; returns null when it is absent or the lookup fails.
     */
    public PackageInfo isAppInstalled(Context context, String packageName){
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
        if(pinfo != null){
            for(int i=0;i<pinfo.size();i++){
                pName.add(pinfo.get(i).packageName);
            }
        }
        if(pName.contains(packageName)){
            try {
                return packageManager.getPackageInfo(packageName,0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }
    }

    /*********************新手指引*********************/
    RelativeLayout GuideView = null;

    /**
     * Built once; RootScene becomes clickable and any tap on the guide goes to GuideClick.
     */
    public void OpenGuideView(){
        if (GuideView!=null){return;}
        GuideView = (RelativeLayout)Inflater.inflate(R.layout.guide, null);
        RootScene.setClickable(true);
        RootScene.addView(GuideView);
        GuideView.setOnClickListener(GuideClick);
    }

    private View.OnClickListener GuideClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideGuideView();
            susView.show();
        }
    };

    /**
     * No-op unless the guide is showing. It persists FastGuide as "false" with a synchronous
     * commit so the guide never opens again, unlocks rotation and removes the view.
     */
    private void hideGuideView(){
        if (GuideView!=null){
            editor.putString("FastGuide","false");
            editor.commit();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            RootScene.removeView(GuideView);

            GuideView = null;}
    }

    /**
     * Each name is registered once; the engine passes the script's string argument as message.
     * Replies go back through callExternalInterface under the names used below.
     */
    private void setExternalInterfaces() {        //加载中
        nativeAndroid.setExternalInterface("call_external_Loading", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                ShowLoadingView();
            }
        });      //关闭加载中
        // Closing the loading overlay also dismisses an open guide, which marks it as done.
        nativeAndroid.setExternalInterface("call_external_CloseLoading", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                HideLoadingView();
                hideGuideView();
                susView.hide();
            }
        });//游戏内启动游戏别的游戏
        // The message is the game URL, including any cache_switch parameter.
        nativeAndroid.setExternalInterface("call_external_game_page", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                OpenTheWebView(message); //打开WebView
            }
        });
        //修改头像选择相册
        nativeAndroid.setExternalInterface("call_external_open_xc", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Camera or album, both answered through onActivityResult.
                choicePhoto();
            }
        });
        
        /********************FaceBook相关回调***************************************/
        //FB登入
        nativeAndroid.setExternalInterface("OpenFBLogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Registered on every OpenFBLogin before logInWithReadPermissions, so the callback
                // is in place when the result arrives through callbackManager in onActivityResult.
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                //获取用户id
                                String userid = loginResult.getAccessToken().getUserId();
                                // After login, a Graph "me" request runs asynchronously to get the
                                // name; the reply JSON is built by string concatenation from the
                                // user id, name and picture URL.
                                GraphRequest requestData = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                        // A null response object sends nothing, so the script's
                                        // loader stays open.
                                        if (null != jsonObject) {
                                            try {
                                                Log.i(TAG, response.toString());
                                                //获取用户名字
                                                String userName = response.getJSONObject().getString("name");
                                                //获取用户头像
                                                String pictureUrl;
                                                if (Profile.getCurrentProfile() != null) {
                                                    pictureUrl = Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString();
                                                } else {
                                                    pictureUrl = "";
                                                }

                                                // Drops the query string: "a/b?x=1" gives "a/b", and
                                                // an empty URL gives "", since split returns one
                                                // empty element.
                                                String micon = pictureUrl.split("\\?")[0];

                                                Log.d(TAG, "MICON: " + micon);

                                                String backLink = "{ \"sig_sitemid\":\"" + userid + "\",\"name\":\"" + userName + "\",\"micon\":\"" + micon + "\" }";
                                                Log.d(TAG, "BackFBMessage1: " + backLink);
                                                nativeAndroid.callExternalInterface("BackFBMessage", backLink);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // Any failure while building the reply closes the
                                                // script's loader UI.
                                                nativeAndroid.callExternalInterface("CloseLoaderUI", "");
                                            }
                                        }
                                    }
                                });
                                requestData.executeAsync();
                            }
                            // Cancel reports the error, closes the loader and logs out; onError
                            // only closes the loader.
                            @Override
                            public void onCancel() {
                                try {
                                    WebViewActivity.SendError("用户取消FB登录或登录失败");
                                }
                                catch (Exception ignored) {
                                }
                                nativeAndroid.callExternalInterface("CloseLoaderUI","");
                                FBLogout();
                            }
                            @Override
                            public void onError(FacebookException error) {
                                nativeAndroid.callExternalInterface("CloseLoaderUI","");
                            }
                        });

                // Requests only public_profile.
                LoginManager.getInstance().logInWithReadPermissions(WebViewActivity.this , Arrays.asList("public_profile"));
            }
        });

        //FB注销登入
        nativeAndroid.setExternalInterface("FBLogOut", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                FBLogout();
            }
        });

        //图片分享回调
        nativeAndroid.setExternalInterface("FBShare", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is a Base64 image; when the photo share dialog cannot be shown, the
                // user is sent to Facebook login instead.
                Bitmap bitmap = SaveImg.decoderBase64File(message);

                SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    shareDialog.show(content);
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(WebViewActivity.this, Arrays.asList("public_profile"));
                }
            }
        });

        //本地url分享回调
        nativeAndroid.setExternalInterface("FBShareUri", new INativePlayer.INativeInterface() {
            // Registers a callback that answers FBShareCallback with "true" on success and "false"
            // on cancel or error, then shows a link share for the message URL; if that dialog
            // cannot be shown, the login prompt opens instead.
            @Override
            public void callback(String message) {
                //创建回调函数
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Log.d(TAG, "Sharer: onSuccess");
                        nativeAndroid.callExternalInterface("FBShareCallback", "true");
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "Sharer: onCancel");
                        nativeAndroid.callExternalInterface("FBShareCallback", "false");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d(TAG, "Sharer: onError");
                        nativeAndroid.callExternalInterface("FBShareCallback", "false");
                    }
                });

                //调用分享界面的内容
                ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(message)).build();
                //判断能否显示分享对话框
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    shareDialog.show(content);
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(WebViewActivity.this, Arrays.asList("public_profile"));
                }
            }
        });
        
        //保存图片
        nativeAndroid.setExternalInterface("callNativeSaveImage", new INativePlayer.INativeInterface() {
            // Decodes the Base64 message and saves it to the gallery; any exception answers
            // "false".
            @Override
            public void callback(String message) {
                try {
                    Bitmap bitmap = SaveImg.decoderBase64File(message);
                    SaveImg.saveImageToGallery(getBaseContext(), bitmap);
                    nativeAndroid.callExternalInterface("FeiFanSaveImageComplete", "true");
                }
                catch (Exception e) {
                    nativeAndroid.callExternalInterface("FeiFanSaveImageComplete", "false");
                }
            }
        });
        //判断刘海屏callDeviceNoth
        nativeAndroid.setExternalInterface("callDeviceNoth", new INativePlayer.INativeInterface() {
            // The answer arrives under backDeviceNoth.
            @Override
            public void callback(String message) {
                getNotchParams();
            }
        });

        //获取版本号callNativebanben
        nativeAndroid.setExternalInterface("callNativebanben", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Every field is a quoted string except phoneversion, a bare integer: SDK 30 gives
                // "phoneversion":30.
                String backLink = "{ \"platform\":\"" + DefConfig.Devplatform + "\",\"version\":\"" + DefConfig.getVersionName(WebViewActivity.this.getApplicationContext()) + "\",\"h5version\":\"" + DefConfig.BaseH5Version + "\",\"AppVersion\":\"" + DefConfig.BaseAPKVersion + "\",\"phoneversion\":" + Build.VERSION.SDK_INT + ",\"google\":\"1\",\"appid\":\"xc\" }";
                nativeAndroid.callExternalInterface("FeiFanbanben", backLink);
            }
        });

        //播放音效
        nativeAndroid.setExternalInterface("callNativePlaySound", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //格式：文件名|音量
                String[] strArray = message.split("\\|");
                // The message is "name|volume"; the pipe is escaped because split takes a regex.
                // "click.mp3|0.8" plays click.mp3 at 0.8, and a message without a pipe throws at
                // strArray[1].
                PlaySound(strArray[0],Float.parseFloat(strArray[1]));
            }
        });
        //播放背景音乐 callNativePlayBackgroundMusic
        nativeAndroid.setExternalInterface("callNativePlayBackgroundMusic", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String[] strArray = message.split("\\|");
                // Same "name|volume" format as the sound effect, applied to the shared background
                // player.
                PlayMusic(strArray[0],Float.parseFloat(strArray[1]));
            }
        });
        //设置背景音乐音量callNativeSetPlayBackgroundMusicVolume
        nativeAndroid.setExternalInterface("callNativeSetPlayBackgroundMusicVolume", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is only the volume, parsed as a float.
                SetBackGroundMusicVolume(Float.parseFloat(message));
            }
        });
        //清理缓存并重启
        nativeAndroid.setExternalInterface("callNativeQLHC", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Posts DownLoadErr to ReStartHandler, which shows the delete-and-restart dialog.
                Message msg = new Message();
                //创建一个bundle对象
                Bundle bundle = new Bundle();
                //把要传递的值存放到Bundle对象
                bundle.putString("Err",DefConfig.DownLoadErr );
                //把Bundle对象赋值给msg
                msg.setData(bundle);
                //在主线程中 更新UI
                ReStartHandler.sendMessage(msg);
            }
        });
        //获取设备ID
        nativeAndroid.setExternalInterface("callNativeGetOnlyDeviceID", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Replies with DefConfig.androidID.
                nativeAndroid.callExternalInterface("GetOnlyDeviceID", DefConfig.androidID);
            }
        });
        //复制文字内容
        nativeAndroid.setExternalInterface("callNativeWriteCopy", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Success shows a toast and replies BackCallCopy "true"; a failure replies
                // "false".
                try {
                    //获取剪贴板管理器：
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // 创建普通字符型ClipData
                    ClipData mClipData = ClipData.newPlainText("newPlainTextLabel", message);
                    // 将ClipData内容放到系统剪贴板里。
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(getApplicationContext(), DefConfig.CopySuccess, Toast.LENGTH_SHORT).show();
                    nativeAndroid.callExternalInterface("BackCallCopy","true");
                }
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), DefConfig.CopyFail, Toast.LENGTH_SHORT).show();
                    nativeAndroid.callExternalInterface("BackCallCopy","false");
                }
            }
        });
        //打开相册选择图片
        nativeAndroid.setExternalInterface("call_external_open_pic", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // ACTION_PICK with an image type, answered through the same request code 100
                // branch as toPicture.
                Intent intent=new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 100);
            }
        });
        //复制文字内容打开微信
        nativeAndroid.setExternalInterface("callNativeWriteCopyAndOpenWX", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 创建普通字符型ClipData
                ClipData mClipData = ClipData.newPlainText("newPlainTextLabel", message);
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
                try{
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
                    startActivity(intent1);
                }
                catch(Exception ex){
                    Toast.makeText(getApplicationContext(), DefConfig.NoApp, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //打开Whatsapp聊天
        nativeAndroid.setExternalInterface("callNativeWriteCopyAndOpenWhatsapp", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is placed as the phone value of a send link opened with ACTION_VIEW.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone="+message));
                    sendIntent.setAction(Intent.ACTION_VIEW);
                    startActivity(sendIntent);
                }
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), DefConfig.NoApp, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //仅打开微信
        nativeAndroid.setExternalInterface("callNativeOnlyOpenWX", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
                    startActivity(intent1);
                }
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), DefConfig.NoApp, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //仅打开支付宝
        nativeAndroid.setExternalInterface("callNativeOnlyOpenAli", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("alipayqr://"));
                    startActivity(intent1);
                }
                catch (Exception e) {
                    Intent intent=new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://ds.alipay.com/?from=mobileweb"));
                    startActivity(intent);
                }
            }
        });

        //检查某个应用是否已经安装callNative918kissIsInstall
        nativeAndroid.setExternalInterface("callNative918kissIsInstall", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Replies with the string "true" or "false" from isApplicationAvailable.
                nativeAndroid.callExternalInterface("BackcallNative918kissIsInstall", isApplicationAvailable(message));
            }
        });
        //打开Mega
        nativeAndroid.setExternalInterface("callNativeOpenMega", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Launch intent for a fixed package; null means it is not installed, so a toast is
                // shown.
                Intent intent = WebViewActivity.this.getPackageManager().getLaunchIntentForPackage("com.mega888.Release");
                if (intent == null) {
                    Toast.makeText(getApplicationContext(), DefConfig.NoApp, Toast.LENGTH_SHORT).show();
                    return;
                }
                WebViewActivity.this.startActivity(intent);
            }
        });
        //打开app
        nativeAndroid.setExternalInterface("callNativeOpenApp", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Same as above, but the package name comes from the message.
                Intent intent = WebViewActivity.this.getPackageManager().getLaunchIntentForPackage(message);
                if (intent == null) {
                    Toast.makeText(getApplicationContext(), DefConfig.NoApp, Toast.LENGTH_SHORT).show();
                    return;
                }
                WebViewActivity.this.startActivity(intent);
            }
        });

        //保存图片并分享到Line
        nativeAndroid.setExternalInterface("callNativeShareLine", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is JSON with "base64" and "id"; Base64 text under 300 characters is
                // ignored. The image is saved under the id, and Line sharing starts only when the
                // save reports success.
                int id = 0;
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String base64= jsonObject.getString("base64");
                    if (base64.length()<300){return;}
                    id= jsonObject.getInt("id");
                    if (SaveImg.saveImageToStatic_assets(id,SaveImg.decoderBase64File(base64)))
                    {
                        shareToLine();
                    }
                }catch (Exception ex){
                    Log.e(TAG,"保存图片异常："+ex);
                }
            }
        });

        //打开918Kiss
        nativeAndroid.setExternalInterface("callNativeOpen918kiss", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is "account=>password": "u=>p" gives ["u","p"], and a message
                // without "=>" throws at array[1], which the catch only logs.
                try {
                    String[] array = message.split("=>");

                    if (array[0]==null){return;}
                    if (array[1]==null){return;}

                    PackageInfo kiss918 = isAppInstalled(getApplicationContext(), "org.scr888.scr888");
                    if (kiss918!=null) {
                            // Version gate on the first two numeric parts: "5.1.3" is too old,
                            // "5.2" and "6" (minor 0) launch the activity with the credentials as
                            // extras.
                            String[] version = kiss918.versionName.split("\\.");
                            int major = Integer.parseInt(version[0]);
                            int minor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
                            if (major > 5 || (major == 5 && minor >= 2)) {
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.setComponent(new ComponentName("org.scr888.scr888", "org.cocos2dx.lua.AppActivity"));
                                intent.setFlags(101);
                                intent.putExtra("account", array[0]);
                                intent.putExtra("password", array[1]);
                                WebViewActivity.this.startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), DefConfig.OldApp, Toast.LENGTH_LONG).show();
                            }
                    }else
                        {
                        Toast.makeText(getApplicationContext(), DefConfig.NoAppTryAgain, Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){Log.e("", "callback: ",e);}
            }
        });

        //打开Pussy
        nativeAndroid.setExternalInterface("callNativeOpenPussy", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Launch intent for a fixed package; null shows NoApp.
                Intent intent = WebViewActivity.this.getPackageManager().getLaunchIntentForPackage("com.pussy888");
                if (intent == null) {
                    Toast.makeText(getApplicationContext(), DefConfig.NoApp, Toast.LENGTH_SHORT).show();
                    return;
                }
                WebViewActivity.this.startActivity(intent);
            }
        });

        nativeAndroid.setExternalInterface("callNativeOpenWeb", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Opens the message URI, then reads the clipboard right after startActivity
                // returns and sends it as FeiFanCopy.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setData(Uri.parse(message));
                    sendIntent.setAction(Intent.ACTION_VIEW);
                    startActivity(sendIntent);
                    String text=getSysClipboardText();
                    nativeAndroid.callExternalInterface("FeiFanCopy",text);
                }
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), DefConfig.NoAppTryAgain, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //复制
        nativeAndroid.setExternalInterface("callNativeCopy", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Replies with the clipboard text, or "" when none.
                String text = getSysClipboardText();
                nativeAndroid.callExternalInterface("FeiFanCopy",text);
            }
        });

        //关闭本地加载界面
        nativeAndroid.setExternalInterface("callNativesCloseView", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The timer is cancelled first so the restart dialog cannot appear after the
                // script has loaded; the launch overlay is then removed.
                JoinGameTimeOut.cancel();
                if (RootScene!=null) {
                    RootScene.removeView(launch2);
                }
            }
        });

        //本地保存
        nativeAndroid.setExternalInterface("callNativesLocalStorageSave", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    // The message is "key=>value": "score=>10" stores "10" under "score", and
                    // "a=>b=>c" stores only "b". It shares the preferences file with FastGuide.
                    String[] array = message.split("=>");
                    if (array[0]==null){return;}
                    if (array[1]==null){return;}
                    editor.putString(array[0],array[1]);
                    editor.commit();

                }catch (Exception e){Log.e("", "callback: ",e);}
            }
        });
        //本地获取
        nativeAndroid.setExternalInterface("callNativesLocalStorageGet", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Missing keys return "(null)"; the reply name carries the key, so "score" answers
                // on FeiFanLocalStorageGetscore.
                String res =  preferences.getString(message,"(null)");
                nativeAndroid.callExternalInterface("FeiFanLocalStorageGet" + message,res);
            }
        });

        //退出游戏
        nativeAndroid.setExternalInterface("callNativesExit", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Ends the process at once, without finish() or onDestroy.
                System.exit(0);
            }
        });

        //Log 回写，不做处理
        nativeAndroid.setExternalInterface("callNativesLog", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
            }
        });

        //GoogleAG支付集成
        //初始化
        nativeAndroid.setExternalInterface("googlepay_init", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is the Base64 public key for the payment plugin.
                InitPay(message);
            }
        });

        //获取商品列表
        nativeAndroid.setExternalInterface("googlepay_getproductlist", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                LoadProductList();
            }
        });

        //消耗内购
        nativeAndroid.setExternalInterface("googlepay_CheckoutPurchase", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                ConsumeCheckoutPurchase(message);
            }
        });

        //购买产品
        nativeAndroid.setExternalInterface("googlepay_PayCheckout", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    // Parses the purchase JSON; a missing field or bad JSON is dropped silently
                    // with no reply.
                    JSONObject payinfo = new JSONObject(message);

                    PayCheckout(payinfo.getString("siteMid"),
                            payinfo.getString("mid"),
                            payinfo.getInt("price"),
                            payinfo.getString("payConfid"),
                            payinfo.getString("order_id"));
                } catch (Exception e) {

                }
            }
        });

        //保存活动图片
        nativeAndroid.setExternalInterface("SaveActImage", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                int id = 0;
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String base64= jsonObject.getString("base64");
                    if (base64.length()<300){return;}
                    id= jsonObject.getInt("id");
                    SaveImg.saveImageToStatic_assets(id,SaveImg.decoderBase64File(base64));
                }catch (Exception ex){
                    Log.e(TAG,"保存图片异常："+ex);
                }
            }
        });
    }


    /**
     * Reads a fixed Activity6501.jpg from the preload static_actimg folder, inserts it into
     * MediaStore to get a content URI, and sends it with ACTION_SEND to a fixed Line component
     * inside a chooser. If reading fails, bit stays null.
     */
    public void shareToLine(){

        ComponentName ln = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);

        Bitmap bit = null;

        try {
            String preloadPath = DefConfig.preloadPath + "http/egret/game/static_actimg/";
            InputStream stream = new FileInputStream(preloadPath + "Activity6501.jpg");

           bit = BitmapFactory.decodeStream(stream);
           stream.close();

        } catch (Exception ex) {
        }
        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bit, null,null));
        it.putExtra(Intent.EXTRA_STREAM,uri);
        it.setType("image/jpeg");
        it.setComponent(ln);
        startActivity(Intent.createChooser(it, ""));
    }


    /**
     * Returns the strings "true" or "false" for the script; the loop stops at the first matching
     * package, and an empty or null list gives "false".
     */
    public String isApplicationAvailable(String appPackageName){
        String str = "false";
        PackageManager pm = this.getBaseContext().getPackageManager();//context为当前Activity上下文
        List<PackageInfo> packageList = pm.getInstalledPackages(0);
        if(packageList != null){
            for(int i = 0 ; i < packageList.size() ; i++){
                PackageInfo pInfo = packageList.get(i);
                if(pInfo.packageName.equals(appPackageName)){
                    str = "true";
                    break;
                } else {
                    str = "false";
                }
            }
        }
        return str;
    }

    /**
     * Returns the first clip item's text; with no clip it returns "", and an item with no text
     * throws inside the try, also giving "".
     */
    public String getSysClipboardText() {
        String ret = "";
        try {
            ClipboardManager clipMgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipMgr.getPrimaryClip();
            if (clipData == null){return "";}
            ClipData.Item item = clipData.getItemAt(0);
            ret = item.getText().toString();
        } catch (Exception ex) {

        }
        return ret;
    }


    /**
     * Only API 28 and later (above O_MR1) can report a cutout; older devices and any exception
     * answer "false". The check is posted to the decor view and runs later on the UI thread; a
     * cutout with at least one bounding rect answers "true".
     */
    public void getNotchParams() {  //判断刘海屏
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                final View decorView = getWindow().getDecorView();
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                        if (displayCutout == null) {
                            nativeAndroid.callExternalInterface("backDeviceNoth", "false");
                        }
                        else {
                            final List<Rect> rects = displayCutout.getBoundingRects();
                            if (rects == null || rects.size() == 0) {
                                nativeAndroid.callExternalInterface("backDeviceNoth", "false");
                            }
                            else {
                                nativeAndroid.callExternalInterface("backDeviceNoth", "true");
                            }
                        }
                    }
                });
            }
            else {
                nativeAndroid.callExternalInterface("backDeviceNoth", "false");
            }
        }
        catch (Exception e) {
            nativeAndroid.callExternalInterface("backDeviceNoth", "false");
        }
    }

    /**
     * The payment plugin is released before the activity is torn down; any exception only reaches
     * the log.
     */
    @Override
    protected void onDestroy() {
        try {
            if (_googlePayPlugin!=null) {
                _googlePayPlugin.Destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The static key is set before the instance is created and initialised; only the first call
     * has an effect, so later calls with another key are ignored.
     */
    public void InitPay( String base64EncodedPublicKey){        //支付插件初始化
        try {
            if (_googlePayPlugin == null) {
                GooglePayAg.base64EncodedPublicKey = base64EncodedPublicKey;
                _googlePayPlugin = new GooglePayAg();
                _googlePayPlugin.Init(this, _debugGooglePay);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Needs googlepay_init first, since the plugin is used without a null check.
     */
    private void LoadProductList(){     //获取商品列表
        _googlePayPlugin.LoadProductList();
    }

    /**
     * The message is passed unchanged to the plugin's ConsumePurchase.
     */
    private void ConsumeCheckoutPurchase(String data){      //商品消耗
        _googlePayPlugin.ConsumePurchase(data);

    }

    /**
     * Only order_id and product_id reach the plugin; siteMid, uid and prices are accepted but not
     * used.
     */
    public void PayCheckout(String siteMid ,String  uid ,int prices ,String product_id , String order_id){      //商品支付
        _googlePayPlugin.MakePurchase(order_id, product_id);
    }

    /**
     * Forwards the message to the script under CheckoutPurchaseCallback.
     */
    public void PayCallEgret(String message){
        nativeAndroid.callExternalInterface("CheckoutPurchaseCallback", message);
    }
}
