/*
 * Launch screen that checks the network, asks the version server what to do, and then either
 * starts a zip update or opens the game web view. onCreate sets up the views and calls Run once
 * storage permission is granted. Run fetches the version reply on a new thread and hands it to a
 * main-thread handler. GetServerVersionInfo stores that reply in DefConfig and picks either
 * CompressUpdate or joinGame. Offline, parse and unzip failures go through HANDLER_error, which
 * reports the text and shows a dialog whose OK calls Run again, while a failed fetch makes the
 * worker thread call Run again at once. unzip extracts a downloaded archive and, on success, moves
 * to the game.
 */
package com.lorlerix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zensatec.slots.idnclub.R;
import com.lorlerix.Club.CompressUpdate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity {
    public TextView Versiontext;
    public TextView Updatetext;
    public TextView Updatetext2;
    public ProgressBar Bar_Percentage;
    private long mExitTime = 0;
    /**
     * Set in onResume and cleared in onPause. Because it is static, it reflects whichever instance
     * changed it last.
     */
    public static boolean isForeground = false;
    /**
     * Run sets this before starting the fetch thread. GetServerVersion reads it, so a request made
     * before any Run sends an empty version.
     */
    private static String localapkversion = "";
    /**
     * Both permissions are requested together, but onCreate and the result callback check only the
     * first one's state.
     */
    private static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private View.OnClickListener onClickClearCache = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowClearCache(DefConfig.ClearCache);
        }
    };

    /**
     * Created during construction on the main thread, so replies posted from Run's worker thread
     * are handled on the main thread. That lets GetServerVersionInfo show dialogs and start
     * activities.
     */
    private Handler HANDLER_ServerJson_Launch = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            Bundle b = msg.getData();

            String serverJson = b.getString("value");
            GetServerVersionInfo(serverJson);

        }
    };

    /**
     * Expects the message text under the key "Err". It reports the text first and ignores any
     * exception from that, so the dialog still shows.
     */
    public Handler HANDLER_error = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String err = b.getString("Err");

            try {
                SendError(err);
            } catch (Exception e) {
            }
            ShowTips(err);
        }
    };
    /**
     * unzip sets this on failure. The OK button in ShowTips reads it to wipe the partial zip
     * folder before retrying, then resets it.
     */
    public boolean unzipFailed = false;
    private String TAG ="★★★★★";
    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            // The back key is handled here and never passed to super. This is how exit() gets the
            // chance to require a second press.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出应用
     */
    private void exit() {
        // Two back presses within 1500 ms quit. mExitTime starts at 0, so the first press always
        // just toasts and records the time. A second press 800 ms later ends the process; one 2000
        // ms later only toasts again.
        if ((System.currentTimeMillis() - mExitTime) > 1500) {
            Toast.makeText(getApplicationContext(), DefConfig.QuitGame, Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    /*第一次运行的地方*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        closeAndroidPDialog();
        Bar_Percentage = findViewById(R.id.Bar_Percentage);
        Bar_Percentage.setVisibility(View.INVISIBLE);
        Updatetext = findViewById(R.id.update);
        Updatetext2 = findViewById(R.id.update2);
        Versiontext = findViewById(R.id.VersionView);
        Versiontext.setText(DefConfig.getVersionName(this));
        Updatetext.setVisibility(View.INVISIBLE);
        Updatetext2.setVisibility(View.INVISIBLE);
        Button clearCache = findViewById(R.id.button4);
        clearCache.setOnClickListener(onClickClearCache);

        FirebaseInstanceId.getInstance().getInstanceId();
        /*强制屏幕常亮*/
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A VM policy built from an empty builder has no checks, so it replaces any earlier
            // policy with none.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        hideBottomNav();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only write-storage permission is tested. If it is already granted, Run starts at
            // once. Otherwise the app waits for onRequestPermissionsResult with request code 1.
            // Below API 23, Run starts directly.
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(permissions, 1);
            }else {
                Run();
            }
        }else {
            Run();
        }
    }

    /**
     * 清理数据 confirm
     * */
    private void ShowClearCache(String str) {
        if (isFinishing()) { // 判断activity是否存活！
            return;
        }
        // Confirm first stops any running download, then wipes the preload folder and restarts
        // through onClearCacheClick. Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(DefConfig.TIPS);
        builder.setMessage(str);
        builder.setPositiveButton(DefConfig.Confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CompressUpdate.StopDownLoad();
                onClearCacheClick();
            }
        });
        builder.setNegativeButton(DefConfig.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // With setCancelable(false), the back key and taps outside do not dismiss the dialog; only
        // its two buttons close it.
        builder.setCancelable(false).create();
        builder.show();
    }

    /**
     * 清空预加载目录后重新启动
     */
    public void onClearCacheClick() {
        // Removes the whole preload tree, including version.json. The next GetLocalVersion
        // therefore returns "", and the request sends an empty h5version.
        File distFile = new File(DefConfig.preloadPath);
        if (distFile.exists()) {
            deleteAllFilesOfDir(distFile);
        }
        Run();
    }

    public void getAndroidId() {
        DefConfig.androidID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /*删除底部虚拟条*/
    public void hideBottomNav() {
        View v1 = getWindow().getDecorView();
        // Clearing the flags to 0 and then applying the full set hides both the status bar and the
        // navigation bar. IMMERSIVE_STICKY lets a swipe show them briefly before they hide again.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        v1.setSystemUiVisibility(0);
        v1.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Run();
                } else {
                    ShowTips(DefConfig.NoPermission);
                }
                return;
        }
    }

    /**
     * 关闭 Android P 及以上版本的隐藏 API 警告弹窗
     */
    @SuppressLint("PrivateApi")
    private void closeAndroidPDialog() {
        // Runs only above O_MR1, that is, API 28 and up. The second block marks ActivityThread's
        // hidden-API warning as already shown, so the system does not display that warning. Each
        // block prints and ignores its own exceptions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            try {
                Class aClass = Class.forName("android.content.pm.PackageParser$Package");
                Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
                declaredConstructor.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Class cls = Class.forName("android.app.ActivityThread");
                Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
                declaredMethod.setAccessible(true);
                Object activitythread = declaredMethod.invoke(null);
                Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activitythread, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



    }

    /**
     * 解析服务器取得参数
     */
    private void GetServerVersionInfo(String JsonStr) {
        // The reply must have a "data" object with every key read here. A missing key or a reply
        // that is no JSON shows the network error, whose OK asks again.
        try {
            JSONObject jsonObject = new JSONObject(JsonStr);
            DefConfig.BaseH5Version = jsonObject.getJSONObject("data").getString("version");
            DefConfig.H5DownLoadPath = jsonObject.getJSONObject("data").getString("appresUrl");
            DefConfig.H5DownLoadName = jsonObject.getJSONObject("data").getString("zipname");
            DefConfig.cdnURL = jsonObject.getJSONObject("data").getString("cdn_url");
            DefConfig.Update = jsonObject.getJSONObject("data").getInt("update");
            // The version with its dots removed, so "1.2.3" becomes "123".
            DefConfig.BaseH5VersionStr = DefConfig.BaseH5Version.replaceAll("\\.", "");
            DefConfig.H5HotBol = jsonObject.getJSONObject("data").getInt("hot_update");
            /**
             *  Update   = 0 直接启动 无需弹窗
             *  Update   = 1 需要更新  且 弹出窗口
             * */
            if (DefConfig.Update == 1) {
                CompressUpdate.StartZIPCheckVersion(LaunchActivity.this);
            } else {
                DefConfig.USELocalResourcePlay =true;
                joinGame();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message message = new Message();
            Bundle b = new Bundle();
            b.putString("Err", DefConfig.NetErr);
            message.setData(b);
            HANDLER_error.sendMessage(message);
        }
    }

    /** 开始执行*/
    public void Run() {
        // The offline check comes first. It also stops any download and shows NetErr with " !"
        // appended, and that dialog's OK calls Run again.
        if (!isNetworkConnected(getBaseContext())) {
            CompressUpdate.StopDownLoad();
            Message message = new Message();
            Bundle b = new Bundle();
            b.putString("Err", DefConfig.NetErr + " !");
            message.setData(b);
            HANDLER_error.sendMessage(message);
            return;
        }
        Bar_Percentage.setProgress(0);
        DefConfig.BaseAPKVersion = localapkversion = DefConfig.getVersionName(this);
        getAndroidId();

        final Runnable ServerJson = new Runnable() {
            @Override
            public void run() {
                String serverJSonStr = "";
                Message m = new Message();
                Bundle b = new Bundle();
                try {
                    // A failed request calls Run again from this worker thread right away, so
                    // fetching repeats until a reply arrives or Run finds the device offline.
                    serverJSonStr = GetServerVersion();// 向服务端发送请求并接收数据
                } catch (Exception e) {
                    Run();
                    return;
                }
                b.putString("value", serverJSonStr);
                m.setData(b);
                HANDLER_ServerJson_Launch.sendMessage(m);
            }
        };
        new Thread(ServerJson).start();

    }

    private static String GetLocalVersionInfo(String JsonStr) {
        // Returns "" for an empty string, text that is not JSON, or JSON without a "version" key.
        String Version = "";
        if (JsonStr == "") {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(JsonStr);
            Version = jsonObject.getString("version");
        } catch (JSONException e) {
            return "";
        }

        return Version;
    }

    public static String GetLocalVersion() {
        /*优先加载 versionPath  预加载目录 */
        String versionPath = DefConfig.preloadPath + "http/egret/game/version.json";
        FileReader fileReader = null;
        InputStreamReader inputStreamReader = null;
        StringBuffer sb = new StringBuffer();
        String content = "";
        File file = null;
        try {
            file = new File(versionPath);
            fileReader = new FileReader(file);
            inputStreamReader = new InputStreamReader(new FileInputStream(file), "utf-8");
            int ch;
            while ((ch = inputStreamReader.read()) != -1) {
                sb.append((char) ch);
            }
            fileReader.close();
            inputStreamReader.close();
            content = sb.toString();
        } catch (IOException e) {
            return "";
        }
        return content;
    }

    public static String GetServerVersion() throws Exception {
        // The req parameter is a JSON object written directly into the query string. It carries
        // the installed app version and the h5 version from the downloaded version.json.
        String ConfigURL = DefConfig.versionURL + "?req={\"sid\":\"305\","
                + "\"channel\":\"1002\","
                + "\"version\":\"" + localapkversion + "\",\"h5version\":\"" + GetLocalVersionInfo(GetLocalVersion()) + "\"}&demo=" + DefConfig.demo;
        URL url = null;
        HttpURLConnection con = null;
        String result = "";
        BufferedReader br = null;
        try {
            url = new URL(ConfigURL);
            con = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10000 ms. A timeout throws out of this method, and Run's worker
            // then retries.
            con.setReadTimeout(10000);//设置连接超时时间和读取超时时间
            con.setConnectTimeout(10000);
            con.setDoOutput(true);
            con.setRequestMethod("GET"); // 请求方式
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8"); // 正文类型

            br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Each line gets a trailing newline, which JSON parsing treats as whitespace.
                response.append(line + "\n");
            }
            result = response.toString();
        } finally {
            if (br != null) {
                br.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }

        return result;
    }

    public static void SendError(final String errorString) throws Exception {
        // The text is stored, then sent on a new thread so the main-thread caller is not blocked.
        // The reply body is never read, and any failure is only printed.
        DefConfig.ErrMsg = errorString;
        final Runnable ServerJson = new Runnable() {
            @Override
            public void run() {
                URL url = null;
                HttpURLConnection con = null;

                BufferedReader br = null;
                try {
                    String ConfigURL = DefConfig.ErrorURL + "?req={\"sid\":\"305\","
                            + "\"channel\":\"1002\","
                            + "\"content\":\"" + errorString + "\"" + "}&demo=" + DefConfig.demo;
                    url = new URL(ConfigURL);
                    con = (HttpURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setRequestMethod("GET"); // 请求方式
                    con.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8"); // 正文类型

                    br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        };
        new Thread(ServerJson).start();
    }

    public void joinGame() {
        // Deletes only the DownLoadZIP subfolder and keeps the unpacked resources. It then opens
        // WebViewActivity with the preload path, removes the transition animation, and finishes so
        // that back does not return here.
        File distFile = new File(DefConfig.preloadDownLoadZIPPath);
        if (distFile.exists()) {
            deleteAllFilesOfDir(distFile);
        }
        Intent intent = new Intent(LaunchActivity.this, WebViewActivity.class);
        intent.putExtra("preloadPath", DefConfig.preloadPath);
        LaunchActivity.this.startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void ShowTips(String str) {
        if (isFinishing()) { // 判断activity是否存活！
            return;
        }
        // Any download is stopped before the dialog shows. OK retries through Run, first wiping
        // the zip folder if the last unzip failed. Cancel finishes the activity.
        CompressUpdate.StopDownLoad();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(DefConfig.TIPS);
        builder.setMessage(str);
        builder.setPositiveButton(DefConfig.Confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (unzipFailed) {
                    File distFile = new File(DefConfig.preloadDownLoadZIPPath);
                    if (distFile.exists()) {
                        deleteAllFilesOfDir(distFile);
                    }
                    unzipFailed = false;
                    Run();
                } else {
                    Run();
                }
            }
        });
        builder.setNegativeButton(DefConfig.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false).create();
        builder.show();
    }

    /**
     * 删除指定目录下文件及目录
     *
     * @param path 要删除的文件或目录
     */
    public static void deleteAllFilesOfDir(File path) {
        // Null or missing paths are ignored. A file is deleted with up to 10 extra attempts, each
        // after a garbage-collection request. For a file, listFiles returns null, so the loop is
        // skipped. A directory's children are removed depth-first before the directory itself,
        // because a non-empty directory cannot be deleted.
        if (null == path)
            return;
        if (!path.exists())
            return;
        if (path.isFile()) {
            boolean result = path.delete();
            int tryCount = 0;
            while (!result && tryCount++ < 10) {
                System.gc(); // 回收资源
                result = path.delete();
            }
        }
        File[] files = path.listFiles();
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                deleteAllFilesOfDir(files[i]);
            }
        }
        path.delete();
    }

    public void unzip(File file, final String outPutPath) {
        // Runs on the caller's thread. The final move to joinGame goes through runOnUiThread, so
        // this method can be called from a worker thread.
        try (FileInputStream fis = new FileInputStream(file.getAbsolutePath());
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                try {
                    int count;
                    byte data[] = new byte[4096];
                    String entryName = entry.getName();
                    // outPutPath is joined to the entry name without a separator, so it must end
                    // in "/". For example, "/data/x/" and "a/b.png" give "/data/x/a/b.png".
                    File entryFile = new File(outPutPath + entryName);
                    // An entry whose canonical path falls outside outPutPath, such as "../c.txt",
                    // is rejected. The IOException lands in the per-entry catch below, which
                    // reports DownLoadErr.
                    if (!isInsideDir(new File(outPutPath), entryFile)) {
                        throw new IOException("Zip entry outside target dir: " + entryName);
                    }
                    if (entryName.endsWith("/")) {
                        entryFile.mkdirs();
                    } else {
                        // 先建立文件所在目录， 后写文件
                        File dir = new File(entryFile.getParent());
                        if (!dir.exists()) dir.mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(entryFile);
                             BufferedOutputStream bos = new BufferedOutputStream(fos, 4096)) {
                            // read returns -1 at the end of the current entry, not the whole
                            // archive, so this loop copies exactly one entry.
                            while ((count = zis.read(data, 0, 4096)) != -1) {
                                bos.write(data, 0, count);
                            }
                            bos.flush();
                        }
                    }
                } catch (Exception se) {
                    // A failing entry stops extraction, leaves any files already written, and
                    // keeps the archive. unzipFailed makes the next retry wipe the zip folder.
                    Message message = new Message();
                    Bundle b = new Bundle();
                    b.putString("Err", DefConfig.DownLoadErr);
                    unzipFailed = true;
                    message.setData(b);
                    HANDLER_error.sendMessage(message);
                    return;
                }

            }
        } catch (Exception e) {

            // A failure to open or read the archive itself reports NetErr instead of DownLoadErr.
            Message message = new Message();
            Bundle b = new Bundle();
            b.putString("Err", DefConfig.NetErr);
            unzipFailed = true;
            message.setData(b);
            HANDLER_error.sendMessage(message);
            e.printStackTrace();
            return;
        }
        // The archive is deleted only after every entry has been written.
        file.delete();
        /* 前置方法执行成功跳转游戏页面*/
        runOnUiThread(new Runnable() {
            public void run() {
                joinGame();
            }
        });
    }

    private static boolean isInsideDir(File base, File target) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The separator suffix stops a sibling
        // such as "/data/x2" from matching the base "/data/x".
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * 获取系统剪贴板内容
     *
     * @return 剪贴板内容
     */
    public String getSysClipboardText() {
        // Returns the first clip item's text. It returns "" when there is no clip or when anything
        // throws, for example when a non-text item's getText returns null.
        String ret = "";
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData == null) {
                return "";
            }
            ClipData.Item item = clipData.getItemAt(0);
            ret = item.getText().toString();
        } catch (Exception ex) {
        }
        return ret;
    }

    public boolean isNetworkConnected(Context context) {
        boolean bRet = false;
        // Only Wi-Fi, cellular and VPN count as connected, so other transports such as Ethernet
        // give false. Below API 23 the older NetworkInfo type is checked, because getActiveNetwork
        // needs API 23. Neither path tests whether the network actually reaches the server.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);

        if (context != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null) {
                    // 判断WIFI
                    if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        bRet = true;
                    } else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        bRet = true;
                    }else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                        bRet = true;
                    }
                }
            } else {
                Network mNetwork = connectivityManager.getActiveNetwork();
                if (mNetwork != null) {
                    NetworkCapabilities mNetworkCapabilities = connectivityManager.getNetworkCapabilities(mNetwork);
                    if (mNetworkCapabilities != null) {
                        if (mNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            // 判断WIFI
                            bRet = true;
                        } else if (mNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            bRet = true;
                        } else if (mNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            bRet = true;
                        }
                    }
                }
            }
        }
        return bRet;
    }
}
