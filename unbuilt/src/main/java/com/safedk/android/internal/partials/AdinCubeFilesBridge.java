/*
 * Gates each java.io file operation made for one package behind a single switch,
 * FilesBridge.isFilesEnabled, which every gated method checks on each call rather than caching, so
 * a change to the switch applies from the next call on. The methods are static and share no state:
 * each writes its own signature to the debug log before the check, so the log line appears whether
 * or not access is allowed. Two constructors also hand the opened stream to CreativeInfoManager.a
 * along with the path. The Writer overload of printWriterCtor skips the check, and
 * fileInputStreamCtor(String) opens the file before checking.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Each method wraps a java.io call made for "com.adincube" and performs it only while FilesBridge
 * reports file access enabled for that package. Otherwise it gives a neutral result: false, 0L, an
 * empty string or array, or the checked exception the real call declares.
 */
public class AdinCubeFilesBridge {
    /**
     * When disabled, false looks the same as a file that exists but is unreadable, so a caller
     * cannot tell gating apart from permissions.
     */
    public static boolean fileCanRead(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileCanRead(Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.canRead();
        }
        return false;
    }

    public static boolean fileCanWrite(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileCanWrite(Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.canWrite();
        }
        return false;
    }

    /**
     * When enabled, false means the file already existed; a caller that reads false as "already
     * there" gets the exception instead while access is disabled.
     */
    public static boolean fileCreateNewFile(File targetInstance) throws IOException {
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileCreateNewFile(Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.createNewFile();
        }
        // Thrown without a message, so callers see an ordinary IOException when file access is
        // disabled.
        throw new IOException();
    }

    /**
     * False when disabled is the same result the real delete gives for a missing or undeletable
     * file, so the file is left in place without any error.
     */
    public static boolean fileDelete(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileDelete(Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.delete();
        }
        return false;
    }

    /**
     * While disabled every file looks absent, so code that checks exists before reading or
     * creating takes its "missing" branch.
     */
    public static boolean fileExists(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileExists(Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.exists();
        }
        return false;
    }

    /**
     * getName only reads the stored pathname and touches no disk, yet it is still gated like the
     * real file operations.
     */
    public static String fileGetName(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.getName();
        }
        // A fresh empty string, never null, when disabled.
        return new String();
    }

    /**
     * Like fileGetName, this reads only the stored pathname; for a File built from "dir/a.txt" it
     * returns "dir/a.txt" when enabled and "" when disabled.
     */
    public static String fileGetPath(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileGetPath(Ljava/io/File;)Ljava/lang/String;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.getPath();
        }
        return new String();
    }

    /**
     * 0L when disabled is also what length gives for an empty or missing file, so size checks such
     * as length() > 0 fail quietly.
     */
    public static long fileLength(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileLength(Ljava/io/File;)J");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.length();
        }
        return 0L;
    }

    public static String[] fileList(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileList(Ljava/io/File;)[Ljava/lang/String;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            // File.list can return null for a non-directory or on I/O error. The disabled branch
            // instead always returns an empty array.
            return targetInstance.list();
        }
        return new String[0];
    }

    /**
     * The filter is never invoked while disabled, since the listing does not run.
     */
    public static String[] fileList(File targetInstance, FilenameFilter filter){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileList(Ljava/io/File;Ljava/io/FilenameFilter;)[Ljava/lang/String;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.list(filter);
        }
        return new String[0];
    }

    /**
     * As with fileList, the enabled branch can return null for a non-directory, while the disabled
     * branch returns an empty array.
     */
    public static File[] fileListFiles(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.listFiles();
        }
        return new File[0];
    }

    /**
     * The FileFilter sees File objects rather than names; it runs only when the listing runs.
     */
    public static File[] fileListFiles(File targetInstance, FileFilter filter){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileListFiles(Ljava/io/File;Ljava/io/FileFilter;)[Ljava/io/File;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.listFiles(filter);
        }
        return new File[0];
    }

    /**
     * Returns false when disabled, so no directories are created, the same result mkdirs gives
     * when the directories cannot be made.
     */
    public static boolean fileMkdirs(File targetInstance){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileMkdirs(Ljava/io/File;)Z");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return targetInstance.mkdirs();
        }
        return false;
    }

    /**
     * Wraps an existing Writer and opens no file, so this overload is not gated.
     */
    public static PrintWriter printWriterCtor(Writer writer){
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->printWriterCtor(Ljava/io/Writer;)Ljava/io/PrintWriter;");
        return new PrintWriter(writer);
    }

    /**
     * When enabled, PrintWriter(File) creates the file or truncates an existing one, so the gate
     * stops that write to disk as well.
     */
    public static PrintWriter printWriterCtor(File file) throws FileNotFoundException {
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->printWriterCtor(Ljava/io/File;)Ljava/io/PrintWriter;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return new PrintWriter(file);
        }
        // The message-less FileNotFoundException is the checked exception this constructor
        // declares, so callers handle it on their existing path.
        throw new FileNotFoundException();
    }

    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            FileOutputStream fos = new FileOutputStream(file);
            // The caller receives whatever CreativeInfoManager.a returns for this path and stream,
            // which is not necessarily fos.
            return CreativeInfoManager.a("com.adincube", file.getPath(), fos);
        }
        throw new FileNotFoundException();
    }

    public static FileOutputStream fileOutputStreamCtor(File file, boolean appendToFile) throws FileNotFoundException {
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileOutputStreamCtor(Ljava/io/File;Z)Ljava/io/FileOutputStream;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            // The append overload returns the stream directly, without passing it through
            // CreativeInfoManager.
            return new FileOutputStream(file, appendToFile);
        }
        throw new FileNotFoundException();
    }

    /**
     * Unlike the String overload, this one checks the gate before opening and never calls
     * CreativeInfoManager, so a disabled call opens nothing.
     */
    public static FileInputStream fileInputStreamCtor(File file)  throws FileNotFoundException {
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");
        if(FilesBridge.isFilesEnabled("com.adincube")){
            return new FileInputStream(file);
        }
        throw new FileNotFoundException();
    }

    /**
     * Callers of the File and String overloads see different behaviour: here a missing path fails
     * with the real exception even while disabled.
     */
    public static FileInputStream fileInputStreamCtor(String path) throws FileNotFoundException {
        Logger.d("AdinCubeFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AdinCubeFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");
        // The stream is opened before the gate, so a missing file throws FileNotFoundException
        // here whether or not file access is enabled.
        FileInputStream fis = new FileInputStream(path);

        if(FilesBridge.isFilesEnabled("com.adincube")){
            // The return value is ignored; fis is returned as opened.
            CreativeInfoManager.a("com.adincube", fis, path);
            return fis;
        }
        // The caller never receives fis on this path, so it is closed here to release the
        // descriptor opened above; a failure to close is swallowed so that the caller still gets
        // FileNotFoundException.
        try {
            fis.close();
        } catch (IOException ignored) {
        }
        throw new FileNotFoundException();
    }
}
