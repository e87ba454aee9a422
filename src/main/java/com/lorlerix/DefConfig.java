/*
 * Holds process-wide settings shared by the launch screen and the update code: fixed endpoints and
 * paths, mutable static fields that the version reply fills in, and the user-facing message
 * strings. The preload paths are built once, when the class first loads, from the Facebook SDK's
 * application context, so that context must be available before anything first touches this class.
 * Three static helpers format a byte count, read the installed version name, and turn a URL into a
 * relative folder path.
 */
package com.lorlerix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;

import java.text.DecimalFormat;

/**
 * 系统配置文件
 */
public class DefConfig {
    /* 测试开关*/
    public static  final String  demo ="0";

    /*包名*/
    public static final String  PackageName = "com.zensatec.slots.idnclub";

    /* 使用本地资源 */
    public static Boolean USELocalResourcePlay = false;
    /*热更新开关*/
    public static int  H5HotBol = 1;
    /* 更新标记 */
    public static int Update = 0;
    public static  String Devplatform = "Android";

    /**
     * These fields start empty. LaunchActivity.GetServerVersionInfo fills them from the server's
     * version reply, except BaseAPKVersion, which Run sets from the installed package.
     */
    public static  String H5DownLoadPath = "";
    public static  String cdnURL="";
    public static  String BaseAPKVersion = "";
    public static  String BaseH5Version = "";
    public static  String BaseH5VersionStr = "";
    public static  String H5DownLoadName = "";
    /**
     * SendError overwrites this with the text of the last reported error.
     */
    public static  String ErrMsg = "Android err";
    public static final String LocalgameUrl = "http://egret/game/index.html";
    public static final String LocalDesUrl = "http/egret/game/des.json";


    //远程请求失败 存储 URL 地址
    public final static String ErrorURL = System.getProperty("server.url", "https://api.example") + "/game/hall/downloaderror.php";
    // 远程服务器请求URL
    public final static String versionURL= System.getProperty("server.url", "https://api.example") + "/game/hall/checkVersion.php";


    /**
     * Stays "0" until LaunchActivity.getAndroidId runs, which happens on every Run.
     */
    public static  String androidID = "0";
    /* 多语言文案 */
    public static  String NoApp = "Belum\u00a0memasang\u00a0aplikasi";
    public static  String DownLoadErr = "Beberapa\u00a0sumber\u00a0file\u00a0hilang,\u00a0silakan\u00a0perbarui\u00a0lagi";
    public static  String NetErr = "Jaringan\u00a0terputus,\u00a0silakan\u00a0sambungkan\u00a0kembali\u00a0saat\u00a0jaringan\u00a0normal5";
    public static  String TIPS = "Tips";
    public static  String OldApp = "Versi\u00a0kelamaan,\u00a0silakan\u00a0unduh\u00a0aplikasi\u00a0terbaru";
    public static  String NoAppTryAgain = "Aplikasi\u00a0belum\u00a0terpasang.Silakan\u00a0instal\u00a0ulang";
    public static  String Confirm = "Ok";
    public static  String Cancel = "Batalkan";
    public static  String CopyFail = "Gagal\u00a0menyalin";
    public static  String CopySuccess = "Berhasil\u00a0menyalin";
    public static  String QuitGame = "Klik\u00a0lagi\u00a0untuk\u00a0keluar\u00a0dari\u00a0game";
    public static  String ClearCache = "Yakin\u00a0untuk\u00a0membersihkan\u00a0cache";
    public static  String NoPermission = "Tidak\u00a0dapat\u00a0melanjutkan\u00a0tanpa\u00a0otorisasi\u00a0yang\u00a0relevan,\u00a0silakan\u00a0mulai\u00a0ulang\u00a0izin\u00a0aplikasi";
    /**
     * Resolved when the class loads. The zip download folder below is a child of this one, so
     * deleting this tree also deletes any pending downloads.
     */
    public static final String preloadPath = FacebookSdk.getApplicationContext().getFilesDir() + "/" + PackageName+"/publish/";
    public static final String preloadDownLoadZIPPath = DefConfig.preloadPath+ "DownLoadZIP";


    private static   String TAG = "★★CONFIG★★";
    /**
     * 将字节数格式化为 GB/MB/KB/B 显示，保留两位小数
     *
     * @param sizeB 字节数，负数按 0 处理
     * @return 格式化后的文字
     */
    public static String formatSize(long sizeB) {
        // Negative input stays at 0, so for example -5 prints "0B".
        long resB = 0L;
        if (sizeB >= resB) { // 比0大
            resB = sizeB;
        }
        // The thresholds are strict. Exactly 1024 bytes prints "1024B", while 1536 bytes gives
        // 1536/1024 = 1.5, which formats as "1.50KB".
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        float f = resB;//byte -> gb
        if (f > 1024 * 1024 * 1024) {
            return decimalFormat.format((f / (1024 * 1024 * 1024))) + "GB";
        }

        if (f > 1024 * 1024) {//b - mb
            return decimalFormat.format((f / (1024 * 1024))) + "MB";
        }

        if (f > 1024) { // b - kb
            return decimalFormat.format((f / 1024)) + "KB";
        }
        return resB + "B";
    }

    /**
     * 取version号码
     */
    public static String getVersionName(Context context) {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = null;
        // Returns an empty string when the package lookup fails.
        String version = "";
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /*
    获取预加载文件夹
     */
    public static String getFileDirByUrl(String url) {
        String dir;
        int lastIndex = url.lastIndexOf('/') + 1;
        dir = url.substring(0, lastIndex);
        dir = dir.replaceFirst("://", "/");
        dir = dir.replace(":", "#0A");
        return dir;
    }
}
