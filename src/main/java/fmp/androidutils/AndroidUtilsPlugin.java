/*
 * Bridges a Unity game to Android features: email and share intents, alert dialogs, URL opening,
 * vibration, locale queries, status bar height and saving images or videos to the gallery. A
 * caller must pass an Activity through setActivity before using any method that touches the
 * activity. Most public methods then start intents or show dialogs on that activity. Results go
 * back to Unity by reflection through UnitySendMessage, always to the same receiver object with a
 * method name chosen per event. Share flows hand off to NativeHelperActivity with an actionCode
 * extra, and a share result arrives through BroadcastShareReceiver calling OnShareMediaResult on
 * the shared instance.
 */
package fmp.androidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The constructor is public, so instances besides the getInstance singleton can exist; all of them
 * share the static unitySendMessage handle.
 */
public class AndroidUtilsPlugin {

    //unity listeners data
    private Activity activity;
    private Vibrator vibrator;
    /**
     * Name of the Unity object that receives every callback; the method-name constants below pick
     * the handler on it.
     */
    private final static String LISTENER_OBJECT = "FMNativeUtilsReceiver";
    private final static String SHARE_METHOD_NAME = "OnShareComplete";
    private final static String PIC_SAVE_METHOD_NAME = "OnPictureSaved";
    private static  final String DIALOG_OK_METHOD_NAME = "OnDialogConfirm";
    private static  final String DIALOG_CANCEL_METHOD_NAME = "OnDialogCancel";
    private final static String PRIVACY_SETTINGS_METHOD_NAME = "OnPrivacySettingsStateUpdated";
    /**
     * Payloads for callbacks; FAIL_RESULT is sent only from the gallery save failure path.
     */
    private final static String SUCCESS_RESULT = "ok";
    private final static String FAIL_RESULT = "cancel";
    /**
     * Set by each constructor run; it stays null if the Unity class cannot be found, and every
     * callback then fails inside the catch in UnitySendMessage.
     */
    private static Method unitySendMessage;

    //singleton
    private static AndroidUtilsPlugin instance;
    /**
     * Lazily creates the shared instance on the first call, without synchronization;
     * BroadcastShareReceiver reaches the plugin only through here.
     */
    public static AndroidUtilsPlugin getInstance(){
        if (instance == null) {
            instance = new AndroidUtilsPlugin();
        }
        return instance;
    }

    public AndroidUtilsPlugin() {
        //unity 3d method
        try {
            // The lookup is done by reflection so this class needs no compile-time Unity
            // dependency; a failure is only printed.
            Class<?> cl = Class.forName("com.unity3d.player.UnityPlayer");
            unitySendMessage = cl.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActivity(Activity activity) {
        // Needed before the email, share, dialog, browser, vibration, locale and gallery methods,
        // which all dereference activity.
        this.activity = activity;
    }

    // UTILS methods
    public void SendEmail(String email,String subject,String text,String filePath) {

        // Builds a mailto URI with encoded query parts; questionMark becomes & after the subject
        // so the body joins correctly. Example: email x, subject "Hi there", text "Yo" gives
        // mailto:x?subject=Hi%20there&body=Yo, and with no subject the result is mailto:x?body=Yo.
        String url = "mailto:" + email;
        String questionMark = "?";

        if(subject != null && !subject.isEmpty()) {
            url += questionMark + "subject=" + Uri.encode(subject);
            questionMark = "&";
        }

        if(text != null && !text.isEmpty()) {
            url += questionMark + "body=" + Uri.encode(text);
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

        //finalize and attach file
        File newFile = PrepareFileForShare(filePath);
        // The attachment is optional: a null copy result leaves a plain mailto intent. The
        // authority must match a FileProvider declared for this package, and the copied file must
        // lie in a path it exposes, or getUriForFile throws.
        if(newFile != null) {

            // Get a URI using FileProvider and add it to the intent
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    newFile);

            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Grants read and write on the attachment URI to every app that resolves the mailto
            // intent, on top of the read flag already set on the intent.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        //send email
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, emailIntent);
    }

    /**
     * Hands sharing to NativeHelperActivity with actionCode 1; null or empty strings are left out,
     * so those extras are absent rather than empty.
     */
    public void ShareMedia(String message, String header,String photoPath){
        //create intent
        Intent intent = new Intent(activity, NativeHelperActivity.class);
        intent.putExtra("actionCode", 1);

        //attach data
        if(message != null && !message.isEmpty())
            intent.putExtra("text",message);
        if(header!= null && !header.isEmpty())
            intent.putExtra("subject",header);
        if(photoPath!=null && !photoPath.isEmpty())
            intent.putExtra("imagePath",photoPath);

        //start activity
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
    }

    /**
     * The builder runs inside runOnUiThread, so this method may be called from any thread.
     */
    public void showDialog(final String titleText, final String bodyText, final String okText, final String cancelText, final String dialogId) {
    //alert type dialog
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The dialog is not cancelable, so the back button and outside touches do not
                // close it; only a button press ends it and reports dialogId to Unity.
                builder.setTitle(titleText)
                        .setMessage(bodyText)
                        .setCancelable(false);


                // Each button is added only when its text is non-empty; if both texts are empty
                // the dialog has no buttons and the user has nothing that closes it.
                if (okText != null && !okText.isEmpty()) {
                    builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // dialogId is the payload, so Unity can tell which dialog was
                            // answered.
                            UnitySendMessage(DIALOG_OK_METHOD_NAME, dialogId);
                        }
                    });
                }

                if (cancelText != null && !cancelText.isEmpty()) {
                    builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UnitySendMessage(DIALOG_CANCEL_METHOD_NAME, dialogId);
                        }
                    });
                }

                builder.create().show();
            }
        });
    }

    public void OpenScheme(String schemeUri, String fallbackUri) {
        //is this uri valid and opening is successful
        //then work is done
        if(schemeUri != null && !schemeUri.isEmpty()) {
            // startActivity throws when no app handles the scheme; the catch swallows that and
            // control falls through to the browser fallback, while a successful start returns
            // early.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUri));
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
                return;
            } catch (Exception ignore) { }
        }

        //schemeUri is null or cannot be opened, fallback to browser
        openBrowser(fallbackUri);
    }

    /**
     * actionCode 3 sends url to NativeHelperActivity, along with the status bar height measured at
     * the time of the call.
     */
    public void OpenInternalBrowser(String url) {
        //create intent
        Intent intent = new Intent(activity, NativeHelperActivity.class);
        intent.putExtra("actionCode", 3);
        intent.putExtra("url",url);
        intent.putExtra("status_bar_height",getStatusBarHeight());

        //start activity
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
    }

    /**
     * Returns a nonzero top inset only when the display reports a cutout with bounding rects.
     * Without a cutout, below API 28, or when the decor view has no insets yet, it returns 0.
     */
    public int getStatusBarHeight(){

        int sdkVersion = Build.VERSION.SDK_INT;

        //try to get height from insets
        List<Rect> rects = null;
        // getRootWindowInsets is null until the view is attached, which leads to the 0 result.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        //DisplayCutout.getBoundingRects() is available only from Android 9 (API 28)
        if(sdkVersion>=Build.VERSION_CODES.P && insets!=null && insets.getDisplayCutout()!=null) {
            DisplayCutout displayCutout  = insets.getDisplayCutout();
            rects = displayCutout.getBoundingRects();
        }

        //if we do not have rects it means that we should return 0
        if(rects==null || rects.isEmpty()) {
            return 0;
        }

        // API 30 and later use the stable top inset, older levels the current system window top
        // inset; both are in pixels.
        if(sdkVersion>=Build.VERSION_CODES.R){
            return insets.getStableInsetTop();
        }else{
            return insets.getSystemWindowInsetTop();
        }
    }

    public void Vibrate(int millis, float strength) {
        // The Vibrator lookup is cached in the shared field, which getVibrationQuality and
        // CanVibrate also fill.
        if (vibrator == null)
            vibrator = (Vibrator) activity.getSystemService(activity.VIBRATOR_SERVICE);

        // Returns silently on devices without a vibrator, so callers need not check first.
        if(!CanVibrate()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // strength maps linearly onto the amplitude range with truncation: 1.0 gives 255, and
            // 0.5 gives 127 because 127.5 is cut.
            vibrator.vibrate(VibrationEffect.createOneShot(millis, (int)(255.f * strength)));
        } else {
            // Below API 26 there is no amplitude, so strength is ignored.
            vibrator.vibrate(millis);
        }
    }

    /**
     * feedbackConstant goes unchanged to performHapticFeedback on the decor view, and the boolean
     * it returns is discarded.
     */
    public void vibratePerformHapticFeedback(int feedbackConstant) {
        View view = activity.getWindow().getDecorView();
        view.performHapticFeedback(feedbackConstant);
    }

    public void TestCrash() {
        // Throws StringIndexOutOfBoundsException on the UI thread, since index 15 lies past the
        // three-character string; nothing catches it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               String test = "123";
               test.charAt(15);
            }
        });
    }

    /**
     * Grades vibration support: 0 means no vibrator, 1 means below API 26 (on/off only), 2 means
     * API 26 or later without amplitude control, and 3 means amplitude control is present.
     */
    public int getVibrationQuality() {
        if (vibrator == null)
            vibrator = (Vibrator) activity.getSystemService(activity.VIBRATOR_SERVICE);

        if(vibrator == null || !vibrator.hasVibrator()) {
            return 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(vibrator.hasAmplitudeControl()) {
                return 3;
            }
            else {
                return 2;
            }
        } else {
            return 1;
        }
    }

    /**
     * Returns false when the service lookup gives null or the hardware has no vibrator.
     */
    public boolean CanVibrate() {
        if (vibrator == null)
            vibrator = (Vibrator) activity.getSystemService(activity.VIBRATOR_SERVICE);

        if(vibrator != null)
            return vibrator.hasVibrator();

        return false;
    }

    /**
     * A null or empty url does nothing, so OpenScheme opens nothing when both of its URIs are
     * unusable.
     */
    private void openBrowser(String url) {
        if(url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
        }
    }

    /**
     * Copies the file to files/shared_images/image.png so FileProvider can expose it; the fixed
     * name means each call overwrites the previous copy. Returns null for a null, empty or missing
     * path and on any IOException.
     */
    private File PrepareFileForShare(String pathToImage) {
        if(pathToImage == null || pathToImage.isEmpty())  {
            //nothing to attach
            return null;
        }

        //check photo
        File srcFile = new File(pathToImage);
        if (!srcFile.exists()){
            //cannot find photo for sharing
            return null;
        }

        //photo is accessible
        //copy to files folder
        File dir = new File(activity.getFilesDir(), "shared_images");
        if(!dir.exists()){
            dir.mkdirs();
        }
        File newFile = new File(dir, "image.png");
        FileChannel src = null;
        FileChannel dst = null;
        try {
            // The destination is opened first, so a failure opening the source still leaves an
            // image.png that was created or truncated.
            dst = new FileOutputStream(newFile).getChannel();
            src = new FileInputStream(srcFile).getChannel();
            // Requests the full source size, starting at offset 0.
            src.transferTo(0, src.size(), dst);

            //file copied
            return newFile;
        }catch (IOException e) {
            return null;
        }finally {

            // Both channels are closed in finally after success or failure; errors on close are
            // only printed.
            if(src!=null) {
                try {
                    src.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(dst!=null) {
                try {
                    dst.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * API 24 and later read the first entry of the locale list, older levels the single locale
     * field. The result is language_country: en and US give en_US, and a locale with no country
     * gives en_.
     */
    public String getLocaleCombined() {
        Locale current;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            current = activity.getResources().getConfiguration().locale;
        }

        String countryCode = current.getCountry();
        String languageCode = current.getLanguage();
        return languageCode + "_" + countryCode;
    }

    /**
     * Uses the same locale choice and returns only the country code, which is empty when the
     * locale has none.
     */
    public String getLocaleCountry() {
        Locale current;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            current = activity.getResources().getConfiguration().locale;
        }
        return current.getCountry();
    }

    /**
     * Uses the same locale choice and returns only the language code.
     */
    public String getLocaleLang() {
        Locale current;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            current = activity.getResources().getConfiguration().locale;
        }
        return current.getLanguage();
    }

    /**
     * Always saves with .png, which copyFileToGallery treats as an image; photoName becomes the
     * output name.
     */
    public void SaveToGallery(String path, String photoName) {
        Log.v("FMT","SaveToGallery" + photoName);

        saveMedia(activity, path, photoName, ".png");
    }

    /**
     * dest is the output name without extension; on API 29 and later, any extension other than
     * .png is stored as an mp4 video.
     */
    public void SaveVideoToGallery(String source, String dest, String extension) {
        Log.v("FMT","SaveVideoToGallery" + dest);

        saveMedia(activity, source,dest, extension);
    }

    /**
     * Works like ShareMedia but sends actionCode 2 and puts the path in the filePath extra.
     */
    public void ShareVideo(String message, String header, String videoPath) {
        //create intent
        Intent intent = new Intent(activity, NativeHelperActivity.class);
        intent.putExtra("actionCode", 2);

        //attach data
        if(message != null && !message.isEmpty())
            intent.putExtra("text",message);
        if(header != null && !header.isEmpty())
            intent.putExtra("subject",header);
        if(videoPath != null && !videoPath.isEmpty())
            intent.putExtra("filePath",videoPath);

        //start activity
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
    }

    /**
     * Returns at once; any Unity callback comes later from the worker thread.
     */
    private void saveMedia(Activity activity, String filename, String outFileName, String fileExtension) {
        // The copy runs on a background thread, so large files do not block the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyFileToGallery(activity, filename, outFileName, fileExtension);
            }
        }).start();
    }

    private void copyFileToGallery(Activity activity, String filename, String outFileName, String fileExtension) {
        // This folder segment is used only below API 29; API 29 and later use RELATIVE_PATH with
        // the same folder name.
        String path = File.separator + "HappyColor" + File.separator;
        File outFile = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        Uri itemUri = null;

        try {
            File fromFile = new File(filename);

            // A missing source file returns without any Unity callback, neither ok nor cancel.
            if (!fromFile.exists()) {
                return;
            }

            inputStream = new FileInputStream(fromFile);

            // API 29 and later write through MediaStore entries; older levels write a file
            // directly under the public Pictures directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues contentValues = new ContentValues();
                // outFileName serves as display name, title and bucket name, with no extension
                // added on this path.
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, outFileName);
                contentValues.put(MediaStore.MediaColumns.TITLE, outFileName);
                contentValues.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, outFileName);

                // DATE_ADDED is in seconds, so the milliseconds are truncated: 12,345 ms becomes
                // 12.
                long currentTimeInMilliSeconds = Calendar.getInstance().getTimeInMillis();
                long timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTimeInMilliSeconds);

                // Only the exact string .png counts as an image; anything else, .jpg included, is
                // inserted as video/mp4 under Movies.
                if (fileExtension.equals(".png")) {
                    //Inserting Public Media Files
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/HappyColor");
                    contentValues.put(MediaStore.MediaColumns.DATE_ADDED, timeInSeconds);
                    itemUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                } else {
                    //Inserting Video  Media Files
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/HappyColor");
                    contentValues.put(MediaStore.MediaColumns.DATE_ADDED, timeInSeconds);
                    itemUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                }

                // itemUri is kept so the catch can delete a half-written entry.
                outputStream = resolver.openOutputStream(itemUri);
            } else {
                // Below API 29 every file, videos included, goes under Pictures/HappyColor, named
                // outFileName plus the extension.
                File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + path);

                if (!exportDir.exists()) {
                    // mkdir creates only the last folder level.
                    exportDir.mkdir();
                }

                outFile = new File(exportDir.getAbsoluteFile(), outFileName + fileExtension);
                outputStream = new FileOutputStream(outFile);
            }

            // The streams are closed here on success; closeQuietly handles the failure path.
            copyFile(inputStream, outputStream);
            inputStream.close();
            outputStream.flush();
            outputStream.close();

            // Below API 29 a media scan is requested so the gallery lists the file; MediaStore
            // inserts need no scan.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                galleryAddPic(activity, outFile);
            }

            // On any exception the error is logged, an inserted gallery entry is removed and Unity
            // gets the fail result.
            OnSaveToGalleryResult(true);
        } catch (Exception e) {
            Log.e("AndroidUtilsPlugin", "Failed to copy asset file: " + filename, e);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            if (itemUri != null) {
                activity.getContentResolver().delete(itemUri, null, null);
            }
            UnitySendMessage(PIC_SAVE_METHOD_NAME, FAIL_RESULT);
        }
    }

    /**
     * Broadcasts a scan request for the file URI so the new file appears in the gallery.
     */
    private void galleryAddPic(Activity activity, File result) {
        Intent media_scanner_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(result);
        media_scanner_intent.setData(contentUri);
        activity.sendBroadcast(media_scanner_intent);
    }

    /**
     * Copies in 1,024-byte chunks until read returns -1; neither stream is closed here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * A null-safe close that discards IOException, for the failure path where either stream may
     * never have been opened.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignore) { }
    }

    /**
     * Statically invokes UnitySendMessage(object, method, message) with LISTENER_OBJECT. If the
     * lookup failed, the null Method throws NullPointerException here, which is caught and
     * printed, so callers never see it.
     */
    private void UnitySendMessage(String methodName, String message) {
        try {
            unitySendMessage.invoke(null,LISTENER_OBJECT,methodName,message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends ok for any non-null component name, including the unknown placeholder from
     * BroadcastShareReceiver; for null it only logs, and Unity receives nothing.
     */
    public void OnShareMediaResult(String dest) {

        if(dest != null) {
            UnitySendMessage(SHARE_METHOD_NAME,SUCCESS_RESULT);
            Log.v("FMP", "OnShareMediaResult: "+ dest);
        }
        else
        {
            Log.v("FMP", "OnShareMediaResult dest NULL");
        }
    }

    /**
     * Only success sends a message; false sends nothing, and the failure path in copyFileToGallery
     * sends cancel itself. A null Boolean throws on unboxing.
     */
    public void OnSaveToGalleryResult(Boolean success) {

        if(success){
            UnitySendMessage(PIC_SAVE_METHOD_NAME,SUCCESS_RESULT);
        }
    }

    /**
     * Forwards the state as the string true or false.
     */
    public void OnPrivacySettingResult(boolean state) {
        UnitySendMessage(PRIVACY_SETTINGS_METHOD_NAME,state ? "true" : "false");
    }

    // logs the call through SafeDK and skips null intents
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        // Exceptions from startActivity, such as when no app handles the intent, propagate to the
        // caller; OpenScheme relies on this to fall back.
        p0.startActivity(p1);
    }
}
