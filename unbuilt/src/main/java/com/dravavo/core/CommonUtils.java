/*
 * Static string, file and HTTP helpers with no shared state. The URL checks feed each other:
 * normalizeUrl accepts only what isHttpUrl passes and hands it to UrlNormalizer. The file helpers
 * prepare, move and delete files on disk.
 */
package com.dravavo.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommonUtils {

    public static boolean isHttpUrl(String url) {
        if (isBlank(url)) {
            return false;
        }
        if (url.toLowerCase().startsWith("http")) {
            return true;
        }
        return false;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() < 1;
    }

    /**
     * Creates missing parent folders and removes an existing file at the path, but does not create
     * the new file; the caller gets an empty slot to write into.
     */
    public static File prepareFile(String folderPath, String fileName) {
        String filePath = folderPath + "/" + fileName;
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        return file;
    }

    public static boolean deleteFile(File file) {
        if (file != null && file.exists() && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * For "text/html; charset=utf-8", indexOf("charset") plus 8 skips "charset=", giving "utf-8".
     * Anything after the value, such as a following parameter, stays in the result.
     */
    public static String parseCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        try {
            if (contentType.contains("charset")) {
                // skip past "charset="
                String charset = contentType.substring(contentType
                        .indexOf("charset") + 8);
                return charset;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks the hundreds digit: 301/100 = 3, so any code from 300 to 399 counts as a redirect.
     */
    public static boolean isRedirect(int code) {
        int first = code / 100;
        return (first == 3);
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a null on only one side is unequal.
     */
    public static boolean equalsSafe(Object expected, Object actual) {
        return expected == actual || (expected != null && expected.equals(actual));
    }

    /**
     * Null or blank input gives "", the same result as an encoding failure.
     */
    public static String encodeUrl(String url) {
        if (url == null || url.trim().length() < 1) {
            return "";
        }
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The destination is cleared and created empty before the rename. If the rename fails it is
     * deleted again, so callers should check destFile.exists() rather than rely on the returned
     * File.
     */
    public static File moveFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile.exists()) {
            if (destFile.exists() && destFile.isFile()) {
                destFile.delete();
            }
            destFile.createNewFile();
            if (!sourceFile.renameTo(destFile)) {
                destFile.delete();
            }
        }
        return destFile;
    }

    public static String normalizeUrl(String url){
        if(!isHttpUrl(url)){
            return null;
        }
        return UrlNormalizer.normalize(url);
    }
}
