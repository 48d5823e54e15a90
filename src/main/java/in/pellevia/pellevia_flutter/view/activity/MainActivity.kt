/*
 * Bridges a Flutter UI to native Android code over one method channel. configureFlutterEngine
 * registers plugins, marks the window secure and routes every channel call into handleMethodCall.
 * handleMethodCall answers device checks and reads and writes files through FileStore. For
 * "showCurlAlbum" it stores the supplied key and calls launchCurlActivity. launchCurlActivity
 * reads the album, its music file and its event type from DbHelper, closing each cursor before the
 * next query, then starts CurlActivity with those values as extras.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Build
import android.view.View
import android.view.WindowManager
import database.DBStatics
import database.DbHelper
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import lifecycle.CurrentActivityHolder
import utils.FileStore
import helpers.Logger

class MainActivity : FlutterActivity() {

    /**
     * The Dart side must open its MethodChannel with this same name, or its calls never reach
     * handleMethodCall.
     */
    private val channelName = "pelleviaNative"

    val viewCache = mutableMapOf<Int, View>()

    /**
     * Asks the Flutter embedding for a transparent surface, so whatever lies behind the Flutter
     * view can show through.
     */
    override fun getTransparencyMode(): TransparencyMode {
        return TransparencyMode.transparent
    }

    fun isRunningOnEmulator(): Boolean {
        // Because && binds tighter than ||, the Qualcomm board test and the generic
        // brand-and-device test each count as one term. A "QC_Reference_Phone" board, for example,
        // reports true unless the manufacturer is Xiaomi in any letter case. Any single matching
        // term makes the whole result true.
        val isEmulator = (Build.FINGERPRINT.startsWith("google/sdk_gphone_")
                && Build.FINGERPRINT.endsWith(":user/release-keys")
                && Build.MANUFACTURER == "Google" && Build.PRODUCT.startsWith("sdk_gphone_") && Build.BRAND == "google"
                && Build.MODEL.startsWith("sdk_gphone_"))
                || Build.FINGERPRINT.contains("generic")
                || Build.FINGERPRINT.contains("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || "QC_Reference_Phone" == Build.BOARD
                && !"Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HOST.startsWith("Build")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.PRODUCT == "google_sdk"
        return isEmulator
    }

    private fun handleMethodCall(context: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isRunningOnEmulator" -> {
                try {
                    // An exception thrown while checking is answered as false rather than as a
                    // channel error.
                    result.success(context.isRunningOnEmulator())
                } catch (e: Exception) {
                    result.success(false)
                }
            }

            "isDeveloperModeEnabled" -> {
                //noinspection deprecation
                try {
                    // The default 0 is returned when the setting is absent, and only the exact
                    // value 1 counts as enabled. Any exception also answers false.
                    val devOptionsOn = android.provider.Settings.Secure.getInt(
                        context.contentResolver,
                        android.provider.Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED,
                        0
                    )
                    Logger.d("MainActivity", "isDeveloperModeEnabled $devOptionsOn")
                    result.success(devOptionsOn == 1)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "getFile" -> {
                // A missing "fileName" argument throws at the non-null assertion before any reply
                // is sent. The same holds for every required argument in the branches below.
                val fn = call.argument<String>("fileName")!!
                result.success(FileStore.read(context, fn))
            }
            "saveFile" -> {
                val fn = call.argument<String>("fileName")!!
                val data = call.argument<ByteArray>("fileData")!!
                FileStore.save(context, fn, data)
                result.success(true)
            }
            "showCurlAlbum" -> {
                val code = call.argument<String>("albumCode")!!
                val key = call.argument<String>("key")!!
                // The key is set before the album lookup, so it stays set even when the reply is
                // "albumNotFound".
                EncryptAndDecryptFiles.setKey(key)
                Logger.d("MainActivity:", "MethodChannel, albumCode: $code ::")
                if (context.launchCurlActivity(code)) {
                    result.success(null)
                } else {
                    result.error("albumNotFound", "No album with code $code", null)
                }
            }

            "sample" -> {
                // Diagnostic branch: it joins files to their connectors and orders for one fixed
                // album code, logs every row through dumpCursorToString, and replies null without
                // returning any data.
                var db = DbHelper.getOrCreateInstance(context)
                val sampleQuery =
                     "SELECT jvtFiles.code, jvtFiles.name, jvtFiles.size from jvt_files " +
                        "jvtFiles INNER JOIN jvt_file_connectors jvtFileConnectors ON jvtFiles.code = jvtFileConnectors.jvt_file_code" +
                              " AND jvtFileConnectors.able_type = \"${DBStatics.albumAbleType()}\" /*AND jvtFileConnectors.tag = \"${DBStatics.albumTag()}\" */" +
                        "INNER JOIN orders orde ON jvtFileConnectors.able_code = orde.code" +
                        " AND orde.album_code = \"edtbcqmf\" ORDER BY orde.priority DESC"
                var data = db.getWritableDatabase().rawQuery(sampleQuery, null)
                Logger.d("MainActivity ", "sample() DATA() :: ${DatabaseUtils.dumpCursorToString(data)}")
                data.close()
                result.success(null)
            }
        }
    }

    /** Starts CurlActivity for the album; false when the album has no row, and nothing is started. */
    @SuppressLint("Range")
    private fun launchCurlActivity(albumCode: String): Boolean {
        // Each value stays null when its row is missing. Only a missing album row, which leaves
        // eventCode null, stops the launch; a missing music row or event type row is sent as a
        // null extra.
        val eventCode: String?
        val albumType: Int?
        val updatedAt: Int?
        var size: String?
        var musicCode: String?
        var eventType: Int?
        var orientation: String?
        var db = DbHelper.getOrCreateInstance(this)
        var albumData: Cursor = db.queryAlbum(albumCode)
        if (albumData.count > 0 && albumData.moveToFirst()) {
            eventCode = albumData.getString(albumData.getColumnIndex("event_code")) ?: ""
            albumType = albumData.getInt(albumData.getColumnIndex("type"))
            updatedAt = 10
            size = albumData.getString(albumData.getColumnIndex("size")) ?: ""
            // Size is read as width x height. "1200x800" gives 1200 > 800 and "Landscape",
            // "800x1200" gives "Portrait", and "800x800" gives "Square".
            val arr = size.split('x')
            orientation = when {
                arr[0].toInt() > arr[1].toInt() -> "Landscape"
                arr[0].toInt() < arr[1].toInt() -> "Portrait"
                else -> "Square"
            }
        } else {
            albumType = null
            updatedAt = null
            size = null
            eventCode = null
            orientation = null
        }
        albumData.close()
        if (eventCode == null) {
            return false
        }

        var musicCursor: Cursor = db.queryAlbumFilesByTag(albumCode)
        // When several files match, only the first row's code is used.
        musicCode = if (musicCursor.count > 0 && musicCursor.moveToFirst()) {
            musicCursor.getString(musicCursor.getColumnIndex("code")) ?: ""
        } else {
            null
        }
        musicCursor.close()

        var eventTypeCursor: Cursor = db.queryEventType(eventCode)
        eventType = if (eventTypeCursor.count > 0 && eventTypeCursor.moveToFirst()) {
            eventTypeCursor.getInt(eventTypeCursor.getColumnIndex("type"))
        } else {
            null
        }
        eventTypeCursor.close()

        // The intent is built on applicationContext but started from the activity that
        // CurrentActivityHolder returns. The non-null assertion requires that holder to have a
        // current activity.
        var intent = Intent(applicationContext, CurlActivity::class.java)
        intent.putExtra("eventCode", eventCode)
        intent.putExtra("albumCode", albumCode)
        intent.putExtra("albumType", albumType)
        intent.putExtra("updatedAt", updatedAt)
        intent.putExtra("musicCode", musicCode)
        intent.putExtra("albumSize", size)
        intent.putExtra("eventType", eventType)
        intent.putExtra("orientation", orientation)

        CurrentActivityHolder.get()!!.startActivity(intent)
        return true
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays for as long
        // as this window exists.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Each call is handled with this activity as the context, and setting the handler replaces
        // any earlier handler for this channel name.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call, result ->
            handleMethodCall(this, call, result)
        }
   }
}
