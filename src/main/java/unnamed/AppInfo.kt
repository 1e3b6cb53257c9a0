/*
 * Reads app and device facts for other code: the app label, the version name and package name from
 * PackageManager, a normalized language code from the default locale, and the SDK level as text.
 * The PackageManager lookups log the error and return an empty string when they throw.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

object AppInfo {
    
    fun getAppName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the label is not a string resource, so the literal label is used
        // instead of a resource lookup.
        return if (stringId == 0)
            applicationInfo.nonLocalizedLabel.toString()
        else
            context.getString(stringId)
    }
    
    fun getVersionName(context: Context): String {
        var version = ""
        try {
            val pm = context.packageManager
            // API 33 and later use the PackageInfoFlags overload, and older levels use the
            // int-flags call; neither passes any extra flags.
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                pm.getPackageInfo(context.packageName, 0)
            }
            
            // A null versionName becomes an empty string, the same result as a failed lookup.
            version = packageInfo.versionName ?: ""
        } catch (ex: Throwable) {
            Logger.log("Get version application error: ${ex.message}")
        }
        return version
    }
    
    fun getPackageName(context: Context): String {
        var packageName = ""
        try {
            val pm = context.packageManager
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                pm.getPackageInfo(context.packageName, 0)
            }
            
            packageName = packageInfo.packageName
        } catch (ex: Throwable) {
            Logger.log("Get package name error: ${ex.message}")
        }
        return packageName
    }
    
    fun getLanguageCode(): String {
        val language: String
        val defaultLocale = Locale.getDefault()
        // Chinese keeps the script subtag, e.g. "zh-Hans". With no script set the result is "zh".
        if (Locale.CHINESE.language == defaultLocale.language) {
            language = if (defaultLocale.script.isEmpty()) defaultLocale.language else defaultLocale.language + "-" + defaultLocale.script
        } else {
            language = defaultLocale.language
            // Checking for deprecated language code used by Android
            if (language == Locale("iw").language) {
                return "he"
            } else if (language == Locale("ji").language) {
                return "yi"
            } else if (language == Locale("in").language) {
                return "id"
            }
        }
        return language
    }
    
    fun getSdkVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }
}
