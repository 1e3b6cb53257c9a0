/*
 * Static wrappers that send java.io calls made under one package prefix through
 * FilesBridge.isFilesEnabled, keeping no state of their own. Boolean queries fall back to false
 * and fileGetPath falls back to an empty string. Stream calls fall back to FileNotFoundException
 * or IOException, so callers see the same kinds of failure as a missing file or a failed write.
 * Output streams opened here are passed to CreativeInfoManager.a, and the caller receives its
 * return value. printWriterCtor is the one method with no enable check.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Each method wraps one File or stream call. The call runs only when FilesBridge.isFilesEnabled
 * allows the GarleNo prefix. Otherwise the method returns a neutral value or throws, and the file
 * system is not touched.
 */
public class GarleNoFilesBridge {

    private static final String GARLENO_PACKAGE_PREFIX = "com.garleno.ai.sdk";

    public static boolean fileDelete(File targetInstance) {
        Logger.d("GarleNoFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarleNoFilesBridge;->fileDelete(Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled(GARLENO_PACKAGE_PREFIX)){
            return targetInstance.delete();
        }
        return false;
    }
    public static boolean fileExists(File targetInstance) {
        Logger.d("GarleNoFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarleNoFilesBridge;->fileExists(Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled(GARLENO_PACKAGE_PREFIX)){
            return targetInstance.exists();
        }
        return false;
    }
    /**
     * Disabled access yields an empty string rather than null, so callers that concatenate or
     * compare the path keep running.
     */
    public static String fileGetPath(File targetInstance) {
        Logger.d("GarleNoFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarleNoFilesBridge;->fileGetPath(Ljava/io/File;)Ljava/lang/String;");
        if(FilesBridge.isFilesEnabled(GARLENO_PACKAGE_PREFIX)){
            return targetInstance.getPath();
        }
        return new String();
    }
    /**
     * Throwing FileNotFoundException when disabled fits the real constructor's throws clause, so
     * callers that already handle a missing file need no new code path.
     */
    public static FileInputStream fileInputStreamCtor(File file) throws FileNotFoundException{
        Logger.d("GarleNoFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarleNoFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");
        if(FilesBridge.isFilesEnabled(GARLENO_PACKAGE_PREFIX)){
            return new FileInputStream(file);
        }
        throw new FileNotFoundException();
    }
    public static boolean fileMkdirs(File targetInstance) {
        Logger.d("GarleNoFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarleNoFilesBridge;->fileMkdirs(Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled(GARLENO_PACKAGE_PREFIX)){
            return targetInstance.mkdirs();
        }
        return false;
    }
    /**
     * The check comes before the stream is opened, so a disabled prefix never creates or truncates
     * the file. The opened stream and its path go to CreativeInfoManager.a, and the caller gets
     * whatever that returns instead of the raw stream.
     */
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException{
        Logger.d("GarleNoFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarleNoFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        if(!FilesBridge.isFilesEnabled(GARLENO_PACKAGE_PREFIX)){
            throw new FileNotFoundException();
        }
        FileOutputStream returnedStream = new FileOutputStream(file);
        return CreativeInfoManager.a(GARLENO_PACKAGE_PREFIX,file.getPath(),returnedStream);
    }
    /**
     * The check runs on every write, not only at open. A stream opened while files were enabled
     * therefore stops accepting bytes once the check fails. Bounds checks on off and len are left
     * to FileOutputStream.write.
     */
    public static void fileOutputStreamWrite(FileOutputStream targetInstance, byte[] b, int off, int len) throws IOException{
        Logger.d("GarleNoFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarleNoFilesBridge;->fileOutputStreamWrite(Ljava/io/FileOutputStream;[BII)V");
        if(!FilesBridge.isFilesEnabled(GARLENO_PACKAGE_PREFIX)){
            throw new IOException();

        }
        targetInstance.write(b,off,len);
    }

    public static boolean fileRenameTo(File targetInstance, File newPath) {
        Logger.d("GarleNoFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarleNoFilesBridge;->fileRenameTo(Ljava/io/File;Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled(GARLENO_PACKAGE_PREFIX)){
            return targetInstance.renameTo(newPath);
        }
        return false;

    }
    /**
     * No enable check: the PrintWriter only wraps the given Writer, so any file access goes
     * through that Writer and whatever gate it came from.
     */
    public static PrintWriter printWriterCtor(Writer wr) {
        Logger.d("GarleNoFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarleNoFilesBridge;->printWriterCtor(Ljava/io/Writer;)Ljava/io/PrintWriter;");
        return new PrintWriter(wr);
    }
}
