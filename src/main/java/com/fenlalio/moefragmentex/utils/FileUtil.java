/*
 * Static file helpers that serialize whole objects to and from a path, read and write text in a
 * named charset, pick a random file by suffix and turn byte counts into readable sizes.
 * formatFileSizeToString builds on formatFileSize, and the other methods stand alone. Each stream
 * opened inside a try is closed in its finally block, so an exception thrown there still releases
 * the file.
 */
package com.fenlalio.moefragmentex.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FileUtil {
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static Object readSerializable(String path) throws IOException, ClassNotFoundException {
        // Closing the outer object stream in finally also closes the buffered and file streams
        // beneath it. A missing file throws before the try is reached.
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)));
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    public static void writeSerializable(String path, Object obj) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        try {
            oos.writeObject(obj);
        } finally {
            oos.close();
        }
    }

    public static String readText(String path, String charset) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The bytes are read in 8 KB chunks into memory and decoded only once at the end, so a
            // multibyte character split across two chunks still decodes correctly.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString(charset);
        } finally {
            in.close();
        }
    }

    public static void writeText(String path, String text, String charset) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            // The whole text is encoded at once. An unknown charset name throws before anything is
            // written, but the file has already been created or truncated by then.
            out.write(text.getBytes(charset));
        } finally {
            out.close();
        }
    }

    /**
     * 随机取目录中一个以suffixes之一结尾的文件（不区分大小写）
     * @return null when the folder holds none
     */
    public static File getRandomFile(File directory, String[] suffixes) {
        File[] files = directory.listFiles();
        // listFiles returns null when directory is not a directory or can't be read.
        if (files == null) return null;
        List<File> matches = new ArrayList<>();
        for (File file : files) {
            // Only the file name is lowercased, so suffixes must be given in lower case to match
            // regardless of case.
            String name = file.getName().toLowerCase();
            for (String suffix : suffixes) {
                // Subfolders are skipped, and break keeps a file that matches two suffixes from
                // being added twice.
                if (file.isFile() && name.endsWith(suffix)) {
                    matches.add(file);
                    break;
                }
            }
        }
        return matches.isEmpty() ? null : matches.get(new Random().nextInt(matches.size()));
    }

    /**
     * The end of url from its last separator on, e.g. ".jpg" for ("http://a.b/c.jpg", "."); "" when
     * that part is missing or holds a "/".
     */
    public static String getSuffix(String url, String separator) {
        int index = url.lastIndexOf(separator);
        if (index < 0) return "";
        String suffix = url.substring(index);
        return suffix.contains("/") ? "" : suffix;
    }

    /**
     * @return {value, unit}, e.g. {"1.5", "MB"}; value is a number string
     */
    public static String[] formatFileSize(long size) {
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit reaches TB. For example,
        // 1572864 becomes 1536.0, then 1.5, with unit MB. Anything past 1024 TB stays in TB.
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new String[]{String.valueOf(value), SIZE_UNITS[unit]};
    }

    /**
     * e.g. "1.50MB"
     */
    public static String formatFileSizeToString(long size) {
        String[] s = formatFileSize(size);
        // The value string is parsed back and rounded to two decimals. %.2f follows the default
        // locale, so the decimal mark may be a comma.
        return String.format("%.2f%s", Double.valueOf(s[0]), s[1]);
    }
}
