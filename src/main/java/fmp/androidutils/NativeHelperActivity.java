/*
 * Runs one native task per launch, chosen by the integer "actionCode" extra: share an image, share
 * a video, or open FMBrowserActivity for privacy settings. CheckIntention stores the intent's
 * extras in inputIntentExtra before dispatching, and the three action methods read their inputs
 * only from that field. Shares build an ACTION_SEND intent, expose files through the FileProvider
 * authority packageName + ".fileprovider", and show a chooser. Results reach AndroidUtilsPlugin
 * from onActivityResult, which then finishes the activity. On the chooser-with-IntentSender path,
 * the chosen target is instead broadcast to BroadcastShareReceiver while this activity finishes at
 * once.
 */
package fmp.androidutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class NativeHelperActivity extends Activity {

    /**
     * Request code for chooser launches handled in onActivityResult; it is also reused as the
     * PendingIntent request code for the share broadcast.
     */
    public static final int SHARE_RESULT = 10056;
    public static final int PRIVACY_SETTINGS_ACTIVITY = 10057;

    /**
     * Values of the "actionCode" extra that CheckIntention dispatches on; any other value,
     * including the 0 that getInt returns when the key is absent, just finishes the activity.
     */
    public static final int SHARE_IMAGE = 1;
    public static final int SHARE_VIDEO = 2;
    public static final int PRIVACY_SETTINGS = 3;


    /**
     * Extras of the most recent intent, replaced on every CheckIntention call; the action methods
     * assume it is non-null, which holds because CheckIntention returns before dispatching when it
     * is null.
     */
    private Bundle inputIntentExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckIntention();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent in CheckIntention see the new extras;
        // without it a reused instance would repeat the first launch's action.
        setIntent(intent);
        CheckIntention();
    }

    private void CheckIntention(){
        Intent launchIntent = getIntent();
        Bundle extra = launchIntent.getExtras();
        inputIntentExtra = extra;
        // Without extras no action runs and the activity is left open.
        if (extra == null)
            return;
        int actionCode = extra.getInt("actionCode");
        if (actionCode == SHARE_IMAGE) {
            ShareMedia();
        }else if (actionCode == SHARE_VIDEO) {
            ShareVideo();
        }
        else if (actionCode == PRIVACY_SETTINGS) {
            OpenInternalBrowser();
        }
        else {
            finish();
        }

    }

    public void ShareMedia() {

        String text = inputIntentExtra.getString("text");
        String subject = inputIntentExtra.getString("subject");
        String imagePath = inputIntentExtra.getString("imagePath");

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (text != null && !text.isEmpty())
            intent.putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null && !subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        boolean _hasImage = false;
        // A null result (no path, missing file, or failed copy) leaves the share as text only.
        File imgFile = PrepareFileForShare(imagePath);
        if (imgFile != null) {

            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for this authority; the share then falls back to text/plain.
                Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", imgFile);

                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI, which it could not otherwise open.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                _hasImage = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // The type is chosen after the URI attempt, so it reflects whether an image was actually
        // attached.
        if (_hasImage)
            intent.setType("image/*");
        else
            intent.setType("text/plain");


        // On Huawei devices the chooser always goes through startActivityForResult, so the outcome
        // arrives in onActivityResult as SHARE_RESULT.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            loggedStartActivityForResult(this, Intent.createChooser(intent, "Share via..."), SHARE_RESULT);
        } else {
            try {

                // The three-argument chooser fires the IntentSender, here a broadcast to
                // BroadcastShareReceiver, when the user picks a target, so no activity result is
                // needed.
                Intent chooserIntent = Intent.createChooser(intent, "Share via...",
                        (PendingIntent.getBroadcast(this, SHARE_RESULT, new Intent(this, BroadcastShareReceiver.class),
                                PendingIntent.FLAG_UPDATE_CURRENT)).getIntentSender());

                loggedStartActivity(this, chooserIntent);
                // Finishing right away is possible because this path never expects
                // onActivityResult.
                finish();

            } catch (Exception e) {
                loggedStartActivityForResult(this, Intent.createChooser(intent, "Share via..."), SHARE_RESULT);
            }
        }
    }

    public void ShareVideo() {
        Log.v("FMP", "ShareVideo activity started");
        String text = inputIntentExtra.getString("text");
        String subject = inputIntentExtra.getString("subject");
        String filePath = inputIntentExtra.getString("filePath");

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (text != null && !text.isEmpty())
            intent.putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null && !subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        try {
            // Unlike ShareMedia, the video is not copied first, so the given file must already be
            // reachable through the FileProvider. If getUriForFile throws, the intent keeps
            // neither a stream nor a type.
            if (filePath != null && !filePath.isEmpty()) {
                var file = new File(filePath);
                var uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);

                intent.setType("video/mp4");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Log.v("FMP", "video file added");

            }
        }catch (Exception e){
            // String.valueOf keeps Log.v from receiving null when the exception has no message;
            // the share still goes ahead without the video.
            Log.v("FMP", String.valueOf(e.getMessage()));
        }

        // Same chooser selection as ShareMedia: on Huawei, or when the IntentSender chooser fails,
        // startActivityForResult is used; otherwise the activity finishes immediately.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            loggedStartActivityForResult(this, Intent.createChooser(intent, "Share via..."), SHARE_RESULT);
        } else {
            try {

                Intent chooserIntent = Intent.createChooser(intent, "Share via...",
                        (PendingIntent.getBroadcast(this, SHARE_RESULT, new Intent(this, BroadcastShareReceiver.class),
                                PendingIntent.FLAG_UPDATE_CURRENT)).getIntentSender());

                loggedStartActivity(this, chooserIntent);
                Log.v("FMP", "Share video new api");
                finish();

            } catch (Exception e) {
                var c = Intent.createChooser(intent, "Share via...");
                Log.v("FMP", "Share video legacy api");
                loggedStartActivityForResult(this, c, SHARE_RESULT);

            }
        }
    }


    public void OpenInternalBrowser() {
        String url = inputIntentExtra.getString("url");
        // getInt returns 0 when the key is missing.
        int statusBarHeight = inputIntentExtra.getInt("status_bar_height");

        Intent subIntent = new Intent(this,
                FMBrowserActivity.class);
        subIntent.putExtra("url", url);
        // White at alpha 80 of 255, about 31 percent opaque.
        subIntent.putExtra("color", Color.argb(80, 255, 255, 255));
        subIntent.putExtra("status_bar_height", statusBarHeight);

        // The activity stays open until onActivityResult receives PRIVACY_SETTINGS_ACTIVITY and
        // finishes it.
        loggedStartActivityForResult(this, subIntent, PRIVACY_SETTINGS_ACTIVITY);
    }



    /**
     * Copies the image at path to files/shared_images/image.png and returns that copy. It returns
     * null when path is null or empty, the source does not exist, or an IOException occurs. The
     * name is fixed, so each call overwrites the previous copy, and a source such as photo.jpg is
     * still stored as image.png.
     */
    private File PrepareFileForShare(String path) {
        if (path == null || path.isEmpty())
            return null;

        var imgFile = new File(path);
        if (!imgFile.exists())
            return null;

        var sharedImgPath = new File(this.getFilesDir(), "shared_images");
        // The mkdirs result is not checked; if the directory is still missing, opening the output
        // stream throws and the method returns null.
        if (!sharedImgPath.exists())
            sharedImgPath.mkdirs();

        var dstFilePath = new File(sharedImgPath, "image.png");
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        try {
            // The destination is opened before the source, so it is created or truncated even if
            // opening the source then fails.
            dstChannel = new FileOutputStream(dstFilePath).getChannel();
            srcChannel = new FileInputStream(imgFile).getChannel();
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);

        } catch (IOException e) {
            // Returning here still runs the finally block, which closes whichever channels were
            // opened.
            return null;

        } finally {
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dstChannel != null) {
                try {
                    dstChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return dstFilePath;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v("FMP", "onActivityResult");
        switch (requestCode) {

            // Reports "unknown" whatever the resultCode, and the result intent is not inspected.
            case SHARE_RESULT:
                AndroidUtilsPlugin.getInstance().OnShareMediaResult("unknown");
                break;

            case PRIVACY_SETTINGS_ACTIVITY:
                // Only RESULT_OK reports a choice, with opt_out defaulting to false when the extra
                // is absent; a cancelled browser reports nothing.
                if (resultCode == Activity.RESULT_OK) {
                    boolean isOptOut = intent.getBooleanExtra("opt_out", false);
                    AndroidUtilsPlugin.getInstance().OnPrivacySettingResult(isOptOut);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
        // Every request code, including unknown ones passed to super, ends the activity here.
        finish();
    }

    // Logs the call through SafeDK, then starts the activity for a result unless the intent is null.
    public static void loggedStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // Logs the call through SafeDK, then starts the activity unless the intent is null.
    public static void loggedStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
