/*
 * File helpers for the plugin's storage: creating its folders, clearing and measuring cache trees,
 * reading a whole file into memory, and guessing a text file's charset. getFileCharset reads the
 * whole file through readFileToBytes, checks byte order marks first, then scans with isUtf8, and
 * falls back to GBK.
 */
package com.music.taihe.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 创建插件需要的sdcard目录：歌曲缓存、歌词、日志
     */
    public static void checkSdcardFolder() {
        new File(EnvironmentUtilities.getTingMusicCachePath()).mkdirs();
        new File(EnvironmentUtilities.getTingLyricPath()).mkdirs();
        // The log path names a file, so it is its parent folder that gets created; mkdirs just
        // returns false when a folder already exists.
        new File(EnvironmentUtilities.getTingLogPath()).getParentFile().mkdirs();
    }

    /**
     * 删除目录下（含子目录）的所有文件，目录本身都保留
     */
    public static void delAllFileWithoutDir(String path) {
        File[] files = new File(path).listFiles();
        // listFiles gives null when the path is missing, is not a directory or cannot be read;
        // that case does nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                delAllFileWithoutDir(file.getAbsolutePath());
            } else {
                file.delete();
            }
        }
    }

    /**
     * 路径或url最后一段的扩展名（不含点），去掉url的查询和锚点部分；
     * 如 http://host/a/123.lrc?x=1 得到 lrc，没有扩展名时得到空串
     */
    public static String getExtension(String path) {
        String name = path;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        // Only the last segment is inspected, so a dot in a folder name is ignored: /a.b/song
        // gives "", and a.tar.gz gives "gz".
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /**
     * 文本文件的编码：有BOM时按BOM（UTF-8、UTF-16），否则整个文件是合法的UTF-8就是UTF-8，其余按GBK
     */
    public static String getFileCharset(String path) throws IOException {
        byte[] bytes = readFileToBytes(new File(path));
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xEF && (bytes[1] & 0xff) == 0xBB
                && (bytes[2] & 0xff) == 0xBF) {
            return "UTF-8";
        }
        // FF FE and FE FF are the little-endian and big-endian UTF-16 byte order marks.
        if (bytes.length >= 2 && (((bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xFE)
                || ((bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xFF))) {
            // Java的UTF-16按BOM判断字节序，并去掉BOM
            return "UTF-16";
        }
        if (isUtf8(bytes)) {
            return "UTF-8";
        }
        return "GBK";
    }

    /** 按UTF-8的编码规则逐个检查多字节序列 */
    private static boolean isUtf8(byte[] bytes) {
        int i = 0;
        while (i < bytes.length) {
            int b = bytes[i] & 0xff;
            int follow;
            // The lead byte fixes how many continuation bytes follow: C2–DF one, E0–EF two, F0–F4
            // three. C0, C1, F5–FF and stray continuation bytes 80–BF fail at once.
            if (b < 0x80) {
                follow = 0;
            } else if (b >= 0xC2 && b <= 0xDF) {
                follow = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                follow = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                follow = 3;
            } else {
                return false;
            }
            // A sequence cut off by the end of the data fails; e.g. a file ending in the lone byte
            // E4 is not UTF-8.
            if (i + follow >= bytes.length) {
                return false;
            }
            for (int k = 1; k <= follow; k++) {
                if ((bytes[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }

    /**
     * 目录（含子目录）下所有文件的字节数之和；传入文件时就是文件大小
     */
    public static long getFolderSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * 读出整个文件
     */
    public static byte[] readFileToBytes(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            // The file length only sizes the first buffer; the loop reads until end of stream, so
            // the result holds whatever the stream delivers.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
