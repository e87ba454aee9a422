package com.lorlerix.DownLoad;

import java.io.File;

/**
 * 下载文件信息: the address to fetch, the file it goes to (new File(folder, fileName)) and how many
 * parts to fetch it in.
 */
public class SiteInfo {
    public final String url;
    public final File file;
    public final int parts;

    public SiteInfo(String url, String folder, String fileName, int parts) {
        this.url = url;
        this.file = new File(folder, fileName);
        this.parts = parts;
    }
}
