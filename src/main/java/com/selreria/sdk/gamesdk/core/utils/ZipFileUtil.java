/*
 * Extracts every entry of a zip into a folder and reports start, one progress step per entry, and
 * end to IUnZipListener. Entries that resolve outside the folder are refused.
 */
package com.selreria.sdk.gamesdk.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileUtil {

    /**
     * 解压 zip 到目录，回报开始、进度（已解压条目 / 总条目）与结束
     */
    public static void unZip(File zipFile, String folderPath, IUnZipListener listener) throws IOException {
        // A missing file is reported through onUnZipError and returns normally, without
        // onStartUnZip.
        if (!zipFile.exists()) {
            listener.onUnZipError("解压失败", "文件不存在:" + zipFile.getAbsolutePath());
            return;
        }
        try (ZipFile zip = new ZipFile(zipFile)) {
            listener.onStartUnZip(zipFile);
            int total = zip.size();
            int current = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            File folder = new File(folderPath).getCanonicalFile();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folderPath, entry.getName());
                // Both paths are canonical, so "../escaped.txt" resolves to the folder's parent
                // and throws; entries already written stay.
                if (!target.getCanonicalFile().toPath().startsWith(folder.toPath())) {
                    throw new IOException("解压路径超出目录: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = new FileOutputStream(target)) {
                        Tools.copy(in, out);
                    }
                }
                // Directories count too: with 3 entries progress goes 1/3, 2/3, 3/3.
                listener.onProgressUnZip(++current, total);
            }
        }
        // Runs only when every entry succeeded; any IOException skips it.
        listener.onEndUnZip(zipFile);
    }

    /**
     * zip 文件大小（字节）
     */
    public static long getZipFileSize(File zipFile) {
        return zipFile.length();
    }
}
