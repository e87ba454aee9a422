package com.lorlerix.DownLoad;

import java.io.File;

/**
 * 下载文件信息: the address to fetch and the file it goes to (new File(folder, fileName)). Every
 * caller asks for 1 part, and SiteFileGet fetches the file in one stream.
 */
public class SiteInfo {
    public final String url;
    public final File file;

    public SiteInfo(String url, String folder, String fileName, int parts) {
        this.url = url;
        this.file = new File(folder, fileName);
    }
}
