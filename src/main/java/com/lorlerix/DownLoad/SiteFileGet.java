package com.lorlerix.DownLoad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorlerix.DefConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程: fetches siteInfo.url into siteInfo.file in one stream. The progress handler gets
 * "done" false with "lsize" (bytes so far) and "msize" (total) as bytes arrive, then "done" true;
 * a failure sends "Err" to the error handler. While it runs, fileName + ".sizeinfo" holds the
 * total size beside the file: left behind, it marks an unfinished download.
 */
public class SiteFileGet extends Thread {
    private final SiteInfo siteInfo;
    private final Handler progressHandler;
    private final Handler errorHandler;
    private volatile boolean stopped = false;

    public SiteFileGet(SiteInfo siteInfo, Handler progressHandler, Handler errorHandler) {
        this.siteInfo = siteInfo;
        this.progressHandler = progressHandler;
        this.errorHandler = errorHandler;
    }

    @Override
    public void run() {
        File sizeInfo = new File(siteInfo.file.getPath() + ".sizeinfo");
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(siteInfo.url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + con.getResponseCode() + " " + siteInfo.url);
            }
            long msize = con.getContentLengthLong();
            try (OutputStream info = new FileOutputStream(sizeInfo)) {
                info.write(String.valueOf(msize).getBytes());
            }
            long lsize = 0;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(siteInfo.file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !stopped) {
                    out.write(buffer, 0, count);
                    lsize += count;
                    send(false, lsize, msize);
                }
            }
            if (!stopped) {
                sizeInfo.delete();
                send(true, lsize, msize);
            }
        } catch (IOException e) {
            if (!stopped) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("Err", DefConfig.NetErr);
                msg.setData(data);
                errorHandler.sendMessage(msg);
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private void send(boolean done, long lsize, long msize) {
        if (stopped) {
            return;
        }
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putBoolean("done", done);
        data.putLong("lsize", lsize);
        data.putLong("msize", msize);
        msg.setData(data);
        progressHandler.sendMessage(msg);
    }

    /** 停止下载: nothing more is written and no message follows; the thread ends with its read */
    public void siteStop() {
        stopped = true;
    }
}
