/*
 * Gates file-system access made for the com.google.firebase.crash package. Each method writes a
 * debug log line and asks FilesBridge.isFilesEnabled with that package name; when it answers true
 * the matching java.io call runs with the caller's arguments, and when it answers false the method
 * either returns a neutral value (false, 0, an empty string or an empty array) or throws the
 * checked exception type the real call already declares, so callers see an ordinary failure. Two
 * stream constructors also hand the new stream to CreativeInfoManager.a, and the constructor
 * taking a path string opens its stream before the check.
 */
package com.safedk.android.internal.partials;

import com.google.firebase.crashlytics.internal.proto.ClsFileOutputStream;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FirebaseCrashReportingFilesBridge {
    /**
     * Disabled access throws IOException instead of returning false; false from File.createNewFile
     * means the file already existed, so the exception keeps a blocked call distinguishable from
     * that case.
     */
    public static boolean fileCreateNewFile(File file) throws IOException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileCreateNewFile(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.createNewFile();
        }
        else {
            throw new IOException();
        }
    }

    /**
     * Returning false when disabled matches File.delete's own failure result, so a blocked delete
     * looks to the caller like one that failed on disk, and the file stays in place.
     */
    public static boolean fileDelete(File file) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileDelete(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.delete();
        }
        else {
            return false;
        }
    }

    /**
     * When disabled the file is reported missing even if it is on disk, giving the caller the same
     * answer as for an absent file.
     */
    public static boolean fileExists(File file) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileExists(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.exists();
        }
        else {
            return false;
        }
    }

    /**
     * When disabled an empty, non-null string replaces the name, so string methods called on the
     * result do not throw NullPointerException.
     */
    public static String fileGetName(File file) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.getName();
        }
        else {
            return new String();
        }
    }

    /**
     * Shares fileGetName's fallback: the path is hidden as an empty string rather than null.
     */
    public static String fileGetPath(File file) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileGetPath(Ljava/io/File;)Ljava/lang/String;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.getPath();
        }
        else {
            return new String();
        }
    }

    /**
     * A blocked length reads as 0L, which is also what File.length returns for a missing file, so
     * size checks treat the file as empty or absent.
     */
    public static long fileLength(File file) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileLength(Ljava/io/File;)J");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.length();
        }
        else {
            return 0L;
        }
    }

    /**
     * When disabled an empty array is returned; File.listFiles itself returns null when the
     * directory cannot be listed, so only the enabled path can yield null and callers looping over
     * the result must still handle that.
     */
    public static File[] fileListFiles(File file) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.listFiles();
        }
        else {
            return new File[0];
        }
    }

    /**
     * The filtered variants use the same gate; with access blocked the filter is never invoked.
     */
    public static File[] fileListFiles(File file, FilenameFilter filter) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileListFiles(Ljava/io/File;Ljava/io/FilenameFilter;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.listFiles(filter);
        }
        else {
            return new File[0];
        }
    }

    public static File[] fileListFiles(File file, FileFilter filter) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileListFiles(Ljava/io/File;Ljava/io/FileFilter;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.listFiles(filter);
        }
        else {
            return new File[0];
        }
    }

    /**
     * false when disabled matches mkdirs failing, so no directories are created and the caller
     * cannot tell the two cases apart.
     */
    public static boolean fileMkdirs(File file) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileMkdirs(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.mkdirs();
        }
        else {
            return false;
        }
    }

    /**
     * Neither file is touched when disabled; the gate checks only the package name, not either
     * path.
     */
    public static boolean fileRenameTo(File file, File dest) {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileRenameTo(Ljava/io/File;Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return file.renameTo(dest);
        }
        else {
            return false;
        }
    }

    /**
     * Disabled reading throws FileNotFoundException, the type the FileReader constructor declares,
     * so existing catch blocks for a missing file handle it.
     */
    public static FileReader fileReaderCtor(File file) throws FileNotFoundException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileReaderCtor(Ljava/io/File;)Ljava/io/FileReader;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return new FileReader(file);
        }
        else {
            throw new FileNotFoundException();
        }
    }

    /**
     * FileWriter(File) truncates an existing file; the gate runs first, so a blocked call leaves
     * the file's contents intact.
     */
    public static FileWriter fileWriterCtor(File file) throws IOException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileWriterCtor(Ljava/io/File;)Ljava/io/FileWriter;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return new FileWriter(file);
        }
        else {
            throw new IOException();
        }
    }

    /**
     * The gate is checked on every write, not only when the writer is opened, so a writer created
     * while enabled fails with IOException once access is off; the writer stays open and the
     * caller still owns closing it.
     */
    public static void fileWriterWrite(FileWriter writer, String buffer) throws IOException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileWriterWrite(Ljava/io/FileWriter;Ljava/lang/String;)V");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            writer.write(buffer);
        }
        else {
            throw new IOException();
        }
    }

    /**
     * Builds the Crashlytics ClsFileOutputStream from a directory and a file name; unlike
     * fileOutputStreamCtor(File), the result is returned directly without passing through
     * CreativeInfoManager.a.
     */
    public static ClsFileOutputStream com_google_firebase_crashlytics_internal_proto_ClsFileOutputStream_fileOutputStreamCtor(File root, String filename) throws FileNotFoundException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->com_google_firebase_crashlytics_internal_proto_ClsFileOutputStream_fileOutputStreamCtor(Ljava/io/File;Ljava/lang/String;)Lcom/google/firebase/crashlytics/internal/proto/ClsFileOutputStream;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return new ClsFileOutputStream(root, filename);
        }
        else {
            throw new FileNotFoundException();
        }
    }

    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            // The stream is opened, and the file thereby created or truncated, before
            // CreativeInfoManager.a receives it with the package name and path; whatever that call
            // returns is what the caller receives.
            FileOutputStream stream = new FileOutputStream(file);
            return CreativeInfoManager.a("com.google.firebase.crash", file.getPath(), stream);
        }
        else {
            throw new FileNotFoundException();
        }
    }

    /**
     * The boolean goes to FileOutputStream's second parameter, its append flag: true writes at the
     * end, false truncates first. This variant skips CreativeInfoManager.a.
     */
    public static FileOutputStream fileOutputStreamCtor(File file, boolean write) throws FileNotFoundException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileOutputStreamCtor(Ljava/io/File;Z)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return new FileOutputStream(file, write);
        }
        else {
            throw new FileNotFoundException();
        }
    }

    /**
     * Here the gate is checked before anything is opened, so nothing is opened when disabled; the
     * String overload below orders these steps the other way.
     */
    public static FileInputStream fileInputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return new FileInputStream(file);
        }
        else {
            throw new FileNotFoundException();
        }
    }

    public static FileInputStream fileInputStreamCtor(String pathname) throws FileNotFoundException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");
        // Opening comes before the gate, so a missing or unreadable path throws the real
        // FileNotFoundException with its message whatever the setting.
        FileInputStream stream = new FileInputStream(pathname);
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            // The return value of CreativeInfoManager.a is not used here, unlike in
            // fileOutputStreamCtor(File); the caller gets the stream opened above.
            CreativeInfoManager.a("com.google.firebase.crash", stream, pathname);
            return stream;
        }
        else {
            // Closing the already-open stream before throwing releases its file descriptor; a
            // close failure is swallowed so the caller sees only the FileNotFoundException.
            try { stream.close(); } catch (IOException ignored) { }
            throw new FileNotFoundException();
        }
    }

    /**
     * Like fileWriterWrite, the gate applies to each read on an already-open stream; when disabled
     * no bytes are read, the buffer is left as it was, and IOException replaces the byte count or
     * the -1 that marks end of stream.
     */
    public static int fileInputStreamRead(FileInputStream stream, byte[] buffer) throws IOException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->fileInputStreamRead(Ljava/io/FileInputStream;[B)I");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return stream.read(buffer);
        }
        else {
            throw new IOException();
        }
    }

    /**
     * The mode string is passed through unchanged and is checked by RandomAccessFile only when
     * enabled; a blocked call throws FileNotFoundException even for an invalid mode such as "x"
     * that would otherwise raise IllegalArgumentException.
     */
    public static RandomAccessFile randomAccessFileCtor(File file, String mode) throws FileNotFoundException {
        Logger.d("FirebaseCrashReportingFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/FirebaseCrashReportingFilesBridge;->randomAccessFileCtor(Ljava/io/File;Ljava/lang/String;)Ljava/io/RandomAccessFile;");
        if (FilesBridge.isFilesEnabled("com.google.firebase.crash")){
            return new RandomAccessFile(file, mode);
        }
        else {
            throw new FileNotFoundException();
        }
    }
}
