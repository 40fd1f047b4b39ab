/*
 * Package-manager helpers for sibling apps: checking whether they are installed or recent enough,
 * launching them, or opening their Play Store page. All presence checks go through
 * queryPackageInfo, which turns any lookup failure into null.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri

private val packageSuffix = ""
private val PLAY_STORE_URI = Uri.parse("https://play.google.com/store/apps/details")

/**
 * Returns null when the package has no launch intent, for example when it is not installed, and
 * Unit after starting it.
 */
fun launchApp(context: Context, packageName: String): Unit? {
    val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)

    if (launchIntent == null) {
        return null
    }

    context.startActivity(launchIntent)
    return Unit
}

/**
 * Builds the https details URL with an id parameter and, when a referrer is given, a referrer
 * parameter whose value is "utm_source=" plus the referrer, encoded as a query value.
 */
fun openInStore(context: Context, packageName: String, referrer: String?) {
    val builder = PLAY_STORE_URI.buildUpon()
    builder.appendQueryParameter("id", packageName)

    referrer?.let {
        builder.appendQueryParameter("referrer", "utm_source=$it")
    }

    val storeIntent = Intent(Intent.ACTION_VIEW)
    storeIntent.data = builder.build()
    // NEW_TASK lets this start from a non-activity context such as the application.
    storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    context.startActivity(storeIntent)
}

fun isKiiSafeInstalled(context: Context): Boolean {
    return queryPackageInfo(context, "com.kii.safe$packageSuffix") != null
}

fun isKiiSafeUpToDate(context: Context): Boolean {
    val packageInfo = queryPackageInfo(context, "com.kii.safe$packageSuffix")

    if (packageInfo == null) {
        return false
    }

    // Integer division drops the last digit: versionCode 1065 gives 106 and passes, while 1059
    // gives 105 and fails.
    return packageInfo.versionCode / 10 >= 106
}

fun isVpnInstalled(context: Context): Boolean {
    return queryPackageInfo(context, "com.getkeepsafe.vpn") != null
}

fun openKiiSafe(context: Context) {
    // A missing package also fails this check, so not-installed and outdated both lead to the
    // store page.
    if (isKiiSafeUpToDate(context)) {
        launchApp(context, "com.kii.safe$packageSuffix")
    } else {
        openInStore(context, "com.kii.safe", "browser_pv_import")
    }
}

fun hasAnyKnownAppInstalled(context: Context): Boolean {
    // Looks up every listed package and returns true if any lookup gives a PackageInfo.
    return listOf("com.getkeepsafe.morpheus",
            "com.kii.safe",
            "com.getkeepsafe.unlisted", "com.getkeepsafe.vpn")
            .map { queryPackageInfo(context, it) }
            .any { it != null }
}

private fun queryPackageInfo(context: Context, packageName: String): PackageInfo? {
    return try {
        context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
    } catch (t: Throwable) {
        null
    }
}
