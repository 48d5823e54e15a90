/*
 * Shows one album as a page-curl book: it fetches, decrypts and caches the album's images and
 * plays its music. onCreate reads the album's extras, picks a layout by orientation, opens the
 * image cache and wires the floating buttons. onStart then runs loadContent, which requests album
 * data from the server (answered in onSuccess), relaunches the activity, or builds albumImagesMap
 * from the database and decrypts the images. Missing files are queued for download, and each
 * finished one reports back through onImageDownloaded, which drives the progress display.
 * PageProvider turns albumImagesMap entries into page textures through getBitmap, which reads
 * imageCache and falls back to decrypting.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import adapters.ThumbnailAdapter
import albums.AlbumResponse
import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.StrictMode
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cache.ImageCache
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import constants.CacheState
import constants.PrefKeys
import curl.CurlPage
import database.CacheKeys
import database.DbHelper
import database.ImageTypes
import download.DownloadCallback
import download.DownloadHelper
import download.DownloadQueue
import download.DownloadTask
import files.FileListResponse
import guide.GuideBuilder
import guide.GuideBuilderChain
import guide.GuideView
import helpers.CacheManager
import helpers.ConnectivityMonitor
import helpers.EventSender
import helpers.Logger
import helpers.NetworkUtils
import helpers.PrefsHelper
import helpers.ShareHelper
import imaging.ThumbnailUtilities
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import listeners.ImageCallback
import model.ImageItem
import network.FolderController
import network.ResponseListener
import parsing.ResponseParser
import requests.RequestBuilder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.LinkedHashMap

class CurlActivity : AppCompatActivity(),
        ImageCallback,
        DownloadCallback,
        ResponseListener
{
    // Number of downloaded album files, set in onImageDownloaded and never below 1, so the
    // progress percentage starts above zero.
    private var imageCount: Int? = null
    // Bound in onCreate before any listener uses it. Every page turn, index change, pause and
    // resume of the page view goes through this reference.
    lateinit var curl: CurlView
    // Last page index handed to PageProvider.updatePage through setSavedPageIndex. onPause stores
    // it under "current_index" unless the back button was pressed.
    private var currentPage = 0
    // Set only in onBackPressed, so the onPause that follows stores page index 0 instead of the
    // current page.
    private var isBackPressed = false
    // Screen-dim wake lock taken in checkImagesAndLoad. It is released when progress reaches 100,
    // when a new lock replaces it, or in onDestroy.
    private var wakeLock: PowerManager.WakeLock? = null
    // Open state of the floating menu. The close animations read it when they end and hide the
    // buttons only if the menu is still closed, so reopening during the animation keeps them
    // visible.
    var isFABOpen = false
        private set
    // Name of the album's music file. playMusic sets it before asking the server for a fresh URL,
    // and onSuccess for request 3 needs it to be non-null when it starts DownloadMusicTask.
    private var musicName: String? = null
    private var musicCode: String? = null
    // Created once in playMusic and set to loop. It is released in onBackPressed and in onDestroy.
    private var mediaPlayer: MediaPlayer? = null
    // Kept while the default track plays, because the player reads from this descriptor's file at
    // the stored offset and length.
    private var musicDescriptor: AssetFileDescriptor? = null

    /*
    this musicState is define music play/stop state

    0 = MusicUpState
    2 = MusicStopState

    */
    private var musicState = 0

    /*
    0 = start state
    1 = album view state first time
    2 = album view state 2nd time
    */
    private var guideCompleted = 0

    // Album page size in the form "<width>x<height>", for example "12x8". onCreate splits it on
    // "x" and parses both parts, so a missing or malformed value throws there.
    lateinit var albumSize: String
    private var bitmapList = ArrayList<Bitmap>()
    // Set together with musicPosition in onPause when it pauses playing music. onResume only
    // touches the player when this is true.
    private var wasMusicPlaying = false
    private var musicPosition = 0
    // File that ResponseParser.saveResponse receives together with the database whenever album
    // data arrives.
    private var albumDataFile: File? = null
    // 1 for the landscape layout, 2 for portrait and 3 for square, chosen in onCreate. Most
    // layout, guide and placeholder choices branch on it.
    private var orientationType = 0
    private var eventsPasscode = 0
    private var eventsUrl: String? = null
    // Defaults to 2 when the extra is absent. Type 6 lets checkImagesAndLoad relaunch the activity
    // once, and types 2 and 6 make the share button share the app instead of the event.
    private var eventType = 0
    // Read from the extras with false as the default. restartWithAlbum always passes false, so the
    // relaunched activity does not relaunch again.
    private var isNeedToRefresh: Boolean? = null
    private var eventCode: String? = null
    // Set by setUpCurlView. It decides which download error message appears and whether cancelling
    // that dialog closes the activity.
    private var isCurlStarted = false
    private var orientation: String? = null
    private var actionBackPressEnabled = true
    // Count of the album's files from the database. PageProvider reports it as the page count and
    // compares page indexes with it, so it must not exceed the number of albumImagesMap entries.
    var totalAlbumPaperSize = 0
        private set
    // Keys are "1", "2", ... in row order, so page index k reads the entry at position k of the
    // key array. Each value holds the left image name, the right image name (either may be empty)
    // and the image type as a string.
    var albumImagesMap = LinkedHashMap<String, ArrayList<String>>()
        private set
    // False from onPause or a back press until the next onResume. onImageDownloaded still updates
    // the progress bar but only reveals the album while this is true.
    private var isResumed = true
    private var placeholderBitmap: Bitmap? = null
    var imageCache: ImageCache? = null
        private set
    // Kept so that onPause and onBackPressed can cancel the background decode.
    private var imageDecodeTask: ImageDecodeTask? = null
    // Half of the page view's measured width. The pre-draw listener in onCreate sets it once,
    // together with curlViewHeight, and uses it to size blankBitmap.
    var halfWidth: Int? = null
    var curlViewHeight: Int? = null
    // Set to 1 in onCreate. setUpCurlView derives the starting page index from it.
    private var pageCount = 0
    // White bitmap with half the page view's width and its full height, made once in the pre-draw
    // listener.
    var blankBitmap: Bitmap? = null
    private var albumCode: String? = null
    private var isMusicStopped = false
    private var albumType: Int? = null
    private var requestHelper: FolderController? = null
    private var updatedAt: Int? = null
    private var folderDownloadController: FolderController? = null
    var albumDatabase: DbHelper? = null
        private set
    // Holds 0, which differs from the three action values below, so CacheTrimTask treats it as the
    // back-press action and clears the cache.
    private var actionBackPress = 0
    var context: Context? = null
        private set
    private var album_id = 1
    private var shouldLoadImages = true
    private var currentPageIndex: Int? = 0
    private var albumCursor: Cursor? = null
    var imageNamesArrayList = ArrayList<ImageItem>()
        private set
    private var albumSizeCount = 0
    // decryptAndCacheBitmap records a white placeholder here under the requested name each time it
    // decrypts an image.
    private var bitmapMap = LinkedHashMap<String, Bitmap>()
    private var softBitmapMap = LinkedHashMap<String, SoftReference<Bitmap>>()
    private var totalPageCount: Int? = 1
    private var isRecyclerVisible = true
    var imageNames = ArrayList<String>()
        private set
    // Page side reported by PageProvider.onPageSideChanged, or "0" when none is given. updatePage
    // uses it to choose which image names to save.
    var currentPageSide = "0"

    // Actions handed to CacheTrimTask
    private val actionStart = 1
    private val actionPause = 2
    private val actionDestroy = 3

    // Builds the stored file name by dropping the side suffix. For example, "abc-a.jpg" gives
    // base name "abc", extension ".jpg" and file name "abc.jpg". `imageName` must contain both "-" and
    // "."; otherwise `indexOf` returns -1 and `substring` throws.
    private fun decryptAndCacheBitmap(imageName: String, imageType: String): Bitmap {
        val baseName: String = imageName.substring(0, imageName.indexOf("-"))
        val extension: String = imageName.substring(imageName.indexOf("."), imageName.length)
        val fileName = baseName + extension

        Logger.d("CurlActivity", "getCacheImageBitmap() :: $imageName :: $fileName")
        // The cached image file is used when it exists; otherwise the download file with the same
        // name is decrypted.
        val imageFile: File = if (CacheManager.getImageFile(this, fileName).exists())
            CacheManager.getImageFile(this, fileName)
        else CacheManager.getDownloadFile(this, fileName)

        // `imageType` is parsed as an integer, so a non-numeric type throws NumberFormatException
        // before anything is cached.
        val decryptedBitmaps = EncryptAndDecryptFiles.decryptBitmaps(imageFile, this, Integer.parseInt(imageType))

        bitmapMap[imageName] = createBlankBitmap()
        imageCache?.removeBitmapFromCache(imageName)
        // A spread decrypts to two bitmaps, cached as "<base>-a<extension>" and "<base>-b<extension>".
        // Any other type caches one bitmap under the key that was asked for.
        if (imageType == ImageTypes.spreadImageType.toString()) {
            imageCache?.addBitmapToCache(baseName + "-a" + extension, decryptedBitmaps[0])
            imageCache?.addBitmapToCache(baseName + "-b" + extension, decryptedBitmaps[1])
        } else {
            imageCache?.addBitmapToCache(imageName, decryptedBitmaps[0])
        }

        // The result is read back through the disk cache rather than returned from
        // `decryptedBitmaps`. If that read fails with `IllegalStateException`, a white placeholder
        // is returned.
        return try {
            imageCache!!.getBitmapFromDiskCache(imageName)
        } catch (e: IllegalStateException) {
            createBlankBitmap()
        }
    }

    // Tints the menu button, its eight action buttons and the back button with the theme's round
    // background and icon colors. Each id is dereferenced, so every layout variant must contain
    // all nine buttons.
    private fun applyFabColors() {
        val buttons = listOf<FloatingActionButton>(
            findViewById(R.id.fab),
            findViewById(R.id.fab1),
            findViewById(R.id.fab2),
            findViewById(R.id.fab3),
            findViewById(R.id.fab4),
            findViewById(R.id.fab5),
            findViewById(R.id.fab6),
            findViewById(R.id.fab7),
            findViewById(R.id.back_arrow_fab)
        )
        for (button in buttons) {
            button.backgroundTintList =
                ColorStateList.valueOf(ThemeColors.getColor(this, "albumViewRoundBackgroundColor"))
            button.setColorFilter(ThemeColors.getColor(this, "albumViewRoundIconColor"))
        }
    }

    // Rebuilds imageNamesArrayList and albumImagesMap from the album's image rows and sets
    // totalAlbumPaperSize. A spread row fills both sides; any other row fills side a, except the
    // second row, which fills side b. For example, rows A (single), B (single) and C (spread) with
    // extension ".jpg" give "1" = [A-a.jpg, "", type], "2" = ["", B-b.jpg, type] and "3" =
    // [C-a.jpg, C-b.jpg, type].
    @SuppressLint("Range")
    private fun setImagesInImageArrayList() {
        setStudioCoverImage()
        albumCursor = albumDatabase?.queryAlbumImageInfo(albumCode!!)

        Logger.d(
            "CurlActivityLandscape : ", "inside setImagesInImageArrayList "
                    + DatabaseUtils.dumpCursorToString(albumCursor))

        // Both collections are cleared first, so that repeated calls (one from each onStart)
        // rebuild them instead of appending duplicates.
        imageNamesArrayList.clear()

        albumImagesMap.clear()
        val albumKeyList: ArrayList<String> = ArrayList<String>()
        try {
            // The query result must be non-null, because the count check dereferences it with !!.
            if (albumCursor?.count!! > 0) {
                if (albumCursor!!.moveToFirst()) {
                    var i = 0
                    do {
                        val cursor = albumCursor!!
                        val imageType = cursor.getInt(cursor.getColumnIndex("image_type"))
                        val imageName = cursor.getString(cursor.getColumnIndex("name"))
                        val extension = cursor.getString(cursor.getColumnIndex("extension"))
                        imageNamesArrayList.add(ImageItem(imageType, imageName, extension))
                        // i is incremented before it is used, so keys start at "1" and the second
                        // row sees i == 2.
                        i = i + 1

                        val list = ArrayList<String>()
                        if (imageType == ImageTypes.spreadImageType) {
                            list.add(imageName + "-a" + extension)
                            list.add(imageName + "-b" + extension)
                            list.add(imageType.toString())
                        } else {
                            if (i == 2) {
                                list.add("")
                                list.add(imageName + "-b" + extension)
                            } else {
                                list.add(imageName + "-a" + extension)
                                list.add("")
                            }
                            list.add(imageType.toString())
                        }
                        albumImagesMap.put(i.toString(), list)
                        Logger.d("CurlActivity: ", "albumImagesMap8 : " + Gson().toJson(albumImagesMap))
                    } while (albumCursor!!.moveToNext())

                    // Entries holding exactly two strings get loading placeholders through
                    // setSideBitmap. When the first name is empty, the second name's placeholder
                    // goes on side a.
                    val albumImageMapList = albumImagesMap.entries.toList()
                    for (index in 0 until albumImagesMap.entries.size) {
                        if (albumImageMapList[index].value.size == 2) {
                            if (index != 1) {
                                if (albumImageMapList[index].value[0] == "") {
                                    setSideBitmap("a", albumImageMapList[index].value[1])
                                    continue
                                }
                                setSideBitmap("a", albumImageMapList[index].value[0])
                                setSideBitmap("b", albumImageMapList[index].value[1])
                            } else {
                                setSideBitmap("a", albumImageMapList[index].value[0])
                                setSideBitmap("b", albumImageMapList[index].value[1])
                            }
                        }
                    }
                }
            }
        } catch (e1: CursorIndexOutOfBoundsException) {
        }
        Logger.d("CurlActivity: ", "albumImagesMap : " + Gson().toJson(albumImagesMap))
        albumSizeCount = imageNamesArrayList.size
        // Counted separately from the rows read above. PageProvider relies on this value for the
        // page count.
        totalAlbumPaperSize = albumDatabase!!.countAlbumFiles(albumCode!!)
        Logger.d("totalAlbumPaperSizecurl:", totalAlbumPaperSize.toString())
    }

    // Reveals the album in the portrait and square layouts once no files are waiting. Music starts
    // here only when updatedAt is 0 or the device is offline.
    private fun showContentPortrait() {
        findViewById<ConstraintLayout>(R.id.progressBar_constraint).visibility = View.GONE
        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fab_layout).visibility = View.VISIBLE
        if (updatedAt == 0 || !NetworkUtils.isConnected(this)) {
            playMusic()
        }
    }

    // Landscape version of the reveal. It also shows the two page-turn rows and, on the very first
    // view, the right-aligned move guides. Setting the preference to 1 lets toggleFabMenu play the
    // full guide sequence the next time the menu opens.
    private fun showContentLandscape() {
        findViewById<ConstraintLayout>(R.id.progressBar_constraint).visibility = View.GONE
        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.fab_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout4).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout3).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout5).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout6).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout7).visibility = View.VISIBLE
        if (updatedAt != 0 && NetworkUtils.isConnected(this)) {
            Logger.d("CurlActivity", "setInvisibleProgressBarIfLandscape IF ELSE ")
        } else {
            Logger.d("CurlActivity", "setInvisibleProgressBarIfLandscape IF")
            playMusic()
        }
        guideCompleted = PrefsHelper.getInt(this, "guideView_completed_album_bottom")
        if (guideCompleted == 0) {
            if (orientationType == 1) {
                buildRightGuide().start()
            }
            PrefsHelper.putInt(this, "guideView_completed_album_bottom", 1)
        }
    }

    // Builds the album request body from the constant 2, the album code, the database and the
    // context. Each !! throws if the album code, database or context is not set yet.
    private fun buildAlbumRequestParams(): JsonObject {
        return RequestBuilder.buildAlbumRequest(
            2,
            albumCode!!,
            albumDatabase!!,
            context!!
        )
    }

    // Called by checkImagesAndLoad for album type 2 when hasAlbumFiles is false. Each album file
    // row gets its image URL reset to an empty string under its full image name. The activity then
    // relaunches itself with the current extras and finishes.
    @SuppressLint("Range")
    private fun restartWithSameAlbum() {
        val cursor: Cursor = albumDatabase!!.queryAlbumFiles(albumCode!!)
        if (cursor.count > 0 && cursor.moveToFirst()) {
            do {
                val fullImageName: String = Logger.getFullImageName(albumCode!!,
                    Logger.getImageName(cursor.getString(cursor.getColumnIndex("name"))))

                albumDatabase?.saveImageUrls(cursor.getInt(cursor.getColumnIndex("code")), fullImageName, "")
            } while (cursor.moveToNext())
        }

        val intent = Intent(context, CurlActivity::class.java)
        intent.putExtra("albumCode", albumCode!!)
        intent.putExtra("eventCode", eventCode)
        intent.putExtra("albumType", albumType)
        intent.putExtra("updatedAt", updatedAt)
        intent.putExtra("music", musicName)
        intent.putExtra("albumSize", albumSize)
        intent.putExtra("eventUrl", eventsUrl)
        intent.putExtra("eventType", eventType)
        intent.putExtra("orientation", orientation)
        startActivity(intent)
        finish()
    }

    // Only runs while `shouldLoadImages` is true. Albums of up to two images are decrypted here in
    // full. Larger albums decrypt only the first image here and leave the rest to
    // `ImageDecodeTask`. A `NullPointerException` is retried once.
    private fun loadImageList(retry: Boolean = true) {
        try {
            if (shouldLoadImages) {
                imageNames.clear()
                Logger.d(
                    "CurlActivity:", "inside getModelList: [" + imageNamesArrayList.size
                            + "]"
                )
                // i indexes imageNamesArrayList alongside the loop; position only feeds the log.
                var i = 0
                var position = 1
                for (itemModel in imageNamesArrayList) {
                    Logger.d(
                        "CurlActivity:",
                        "inside getModelList: " + imageNamesArrayList[i].toString() + " [" + position + "]"
                    )
                    position++
                    val imageItem = imageNamesArrayList[i]
                    var imageFile: File? = null
                    // With one or two images, every item is decrypted here. A non-spread image is
                    // cached under its "-b" key only.
                    if (imageNamesArrayList.size <= 2) {
                        if (CacheManager.getImageFile(this,
                                imageItem.name + imageItem.extension
                            ).exists()
                        ) {
                            imageFile = CacheManager.getImageFile(
                                this,
                                imageItem.name + imageItem.extension
                            )
                        }
                        // Items whose image file does not exist yet are skipped and left to the
                        // download flow.
                        if (imageFile != null) {
                            val imagesList = EncryptAndDecryptFiles.decryptBitmaps(
                                imageFile, context!!, imageItem.imageType
                            )
                            if (imageItem.imageType == ImageTypes.spreadImageType) {
                                imageCache?.addBitmapToCache(
                                    imageItem.name + "-a",
                                    imagesList[0]
                                )
                                imageCache?.addBitmapToCache(
                                    imageItem.name + "-b",
                                    imagesList[1]
                                )
                            } else {
                                imageCache?.addBitmapToCache(
                                    imageItem.name + "-b",
                                    imagesList[0]
                                )
                            }
                        }
                    } else if (i == 0) {
                        if (CacheManager.getImageFile(this,
                                imageItem.name + imageItem.extension
                            ).exists()
                        ) {
                            imageFile = CacheManager.getImageFile(
                                this,
                                imageItem.name + imageItem.extension
                            )
                        }

                        if (imageFile != null) {
                            val imagesList = EncryptAndDecryptFiles.decryptBitmaps(
                                imageFile, context!!, imageItem.imageType
                            )
                            Logger.d("CurlActivity", "getModelList() :: STEP 1 IF")
                            if (imageItem.imageType == ImageTypes.spreadImageType) {
                                imageCache?.addBitmapToCache(
                                    imageItem.name + "-a",
                                    imagesList[0]
                                )
                                imageCache?.addBitmapToCache(
                                    imageItem.name + "-b",
                                    imagesList[1]
                                )
                            } else {
                                imageCache?.addBitmapToCache(
                                    imageItem.name + "-b",
                                    imagesList[0]
                                )
                            }
                            Logger.d("CurlActivity", "getModelList() :: STEP 2 IF")
                        } else {
                            Logger.d("CurlActivity", "getModelList() :: STEP 3 IF ELSE")
                        }
                    }
                    i = i + 1
                }
                Logger.d("Step", "4")
                // The page view gets its provider and start index right after these decryptions,
                // before the background task has run.
                setUpCurlView()
                // A new task decrypts every item again in the background, including those done
                // above, and shows the thumbnail list when it finishes.
                imageDecodeTask = ImageDecodeTask()
                imageDecodeTask!!.execute("")
                Logger.d("Step", "7")
            }
        } catch (e: OutOfMemoryError) {
            Logger.d("CurlActivity : ", "error : " + e.message)
        } catch (e: NullPointerException) {
            Logger.d("CurlActivity  : ", "error : 'int android.graphics.Bitmap.getWidth() : " + e.message)
            // The default argument is true, so a NullPointerException causes at most one more
            // attempt, which passes false.
            if (retry) loadImageList(false)
        }
    }

    // Guide card aimed at the share button fab7, drawn with the theme's guide card colors and the
    // share icon.
    private fun buildShareGuide(): GuideBuilder {
        return GuideBuilder(this)
            .setTitle(getString(R.string.share_event_title))
            .setDescription(getString(R.string.share_event_description))
            .setBackgroundColor(ThemeColors.getColor(this, "albumViewGuideCardBackgroundColor"))
            .setIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_share_black_24dp)!!)
            .setCloseIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_failure)!!)
            .setTextColor(ThemeColors.getColor(this, "albumViewGuideCardTextColor"))
            .setTargetView(findViewById<FloatingActionButton>(R.id.fab7))
            .setGuideListener(ShareGuideListener())
    }

    // Opens the menu for the portrait and square layouts: it hides both logos, shows all eight
    // button rows, spins the menu button and slides each row out. Rows 1 to 4 move along Y and the
    // others along X, using portrait dimensions when orientationType is 2 and square ones
    // otherwise.
    private fun openFabMenuPortrait() {
        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.GONE
        findViewById<ImageView>(R.id.activity_curl_small_studioLogo_imageView).visibility =
            View.GONE
        findViewById<LinearLayout>(R.id.fabLayout1).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout2).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout3).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout4).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout5).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout6).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout7).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.back_arrow_fabLayout).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab)
            .animate()
            .rotationBy(180f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animator: Animator) {}

                // Snaps the rotation to 180 when the animation ends. For example, after a portrait
                // close leaves it at -180, rotationBy(180) ends at 0 and this sets 180.
                override fun onAnimationEnd(animator: Animator) {
                    if (findViewById<FloatingActionButton>(R.id.fab).rotation != 180f) {
                        findViewById<FloatingActionButton>(R.id.fab).rotation = 180f
                    }
                }

                override fun onAnimationRepeat(animator: Animator) {}

                override fun onAnimationStart(animator: Animator) {}
            })

        if (orientationType == 2) {
            findViewById<LinearLayout>(R.id.fabLayout1)
                .animate()
                .translationY(resources.getDimension(R.dimen.portrait_image_icon_y_axis))

            findViewById<LinearLayout>(R.id.fabLayout2)
                .animate()
                .translationY(resources.getDimension(R.dimen.portrait_zoom_icon_y_axis))

            findViewById<LinearLayout>(R.id.fabLayout3)
                .animate()
                .translationY(resources.getDimension(R.dimen.portrait_right_icon_y_axis))

            findViewById<LinearLayout>(R.id.fabLayout4)
                .animate()
                .translationY(resources.getDimension(R.dimen.portrait_left_icon_y_axis))

            findViewById<LinearLayout>(R.id.fabLayout5)
                .animate()
                .translationX(resources.getDimension(R.dimen.portrait_music_icon_x_axis))

            findViewById<LinearLayout>(R.id.fabLayout7)
                .animate()
                .translationX(resources.getDimension(R.dimen.portrait_share_icon_x_axis))

            findViewById<LinearLayout>(R.id.fabLayout6)
                .animate()
                .translationX(resources.getDimension(R.dimen.portrait_help_icon_x_axis))

            findViewById<LinearLayout>(R.id.back_arrow_fabLayout)
                .animate()
                .translationX(resources.getDimension(R.dimen.portrait_back_arrow_icon_x_axis))

        } else {
            findViewById<LinearLayout>(R.id.fabLayout1)
                .animate()
                .translationY(resources.getDimension(R.dimen.square_image_icon_y_axis))

            findViewById<LinearLayout>(R.id.fabLayout2)
                .animate()
                .translationY(resources.getDimension(R.dimen.square_zoom_icon_y_axis))

            findViewById<LinearLayout>(R.id.fabLayout3)
                .animate()
                .translationY(resources.getDimension(R.dimen.square_right_icon_y_axis))

            findViewById<LinearLayout>(R.id.fabLayout4)
                .animate()
                .translationY(resources.getDimension(R.dimen.square_left_icon_y_axis))

            findViewById<LinearLayout>(R.id.fabLayout5)
                .animate()
                .translationX(resources.getDimension(R.dimen.square_music_icon_x_axis))

            findViewById<LinearLayout>(R.id.fabLayout7)
                .animate()
                .translationX(resources.getDimension(R.dimen.square_share_icon_x_axis))

            findViewById<LinearLayout>(R.id.fabLayout6)
                .animate()
                .translationX(resources.getDimension(R.dimen.square_help_icon_x_axis))

            findViewById<LinearLayout>(R.id.back_arrow_fabLayout)
                .animate()
                .translationX(resources.getDimension(R.dimen.square_back_arrow_icon_x_axis))
        }
    }

    // Sequence played the first time the menu opens after the first-run guide. Landscape covers
    // back, slider, zoom, music and share; the other layouts add the two page-turn guides and
    // align their cards to the left.
    private fun buildGuideSequence(): GuideBuilderChain {
        Logger.d("Success", "Ok1")
        return GuideBuilderChain()
            .addGuides(
                if (orientationType == 1) {
                    listOf(
                        buildBackArrowGuide(),
                        buildLandscapeSliderGuide(),
                        buildLandscapeZoomGuide(),
                        buildMusicGuide(),
                        buildShareGuide(),
                    )
                } else {
                    listOf(
                        buildShowSliderGuide(GuideView.GuideSide.LEFT),
                        buildZoomGuide(GuideView.GuideSide.LEFT),
                        buildMoveLeftGuide(GuideView.GuideSide.LEFT),
                        buildMoveRightGuide(GuideView.GuideSide.LEFT),
                        buildBackArrowGuide(),
                        buildMusicGuide(),
                        buildShareGuide(),
                    )
                }
            )
    }

    // Opens the menu in landscape. It shows five action rows and the back row and slides them
    // along X in steps from standard_60 to standard_320. Rows 3 and 4, the page-turn buttons, are
    // not touched here; showContentLandscape makes them visible and they stay in place.
    private fun openFabMenuLandscape() {
        Logger.d("showFABMenuIfLandscape", "showFAb")
        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.GONE
        findViewById<ImageView>(R.id.activity_curl_small_studioLogo_imageView).visibility =
            View.GONE
        isFABOpen = true

        findViewById<LinearLayout>(R.id.fabLayout1).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout2).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout5).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout6).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout7).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.back_arrow_fabLayout).visibility = View.VISIBLE

        findViewById<FloatingActionButton>(R.id.fab)
                .animate()
                .rotationBy(180f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animator: Animator) {}

                    // Keeps the menu button at 180 degrees: opening from 180 spins it to 360,
                    // which this resets to 180.
                    override fun onAnimationEnd(animator: Animator) {
                        if (findViewById<FloatingActionButton>(R.id.fab).rotation != 180f) {
                            findViewById<FloatingActionButton>(R.id.fab).rotation = 180f
                        }
                    }

                    override fun onAnimationRepeat(animator: Animator) {}

                    override fun onAnimationStart(animator: Animator) {}
                })

        findViewById<LinearLayout>(R.id.back_arrow_fabLayout)
                .animate()
                .translationX(resources.getDimension(R.dimen.standard_60))
        findViewById<LinearLayout>(R.id.fabLayout1)
                .animate()
                .translationX(resources.getDimension(R.dimen.standard_120))
        findViewById<LinearLayout>(R.id.fabLayout2)
                .animate()
                .translationX(resources.getDimension(R.dimen.standard_170))
        findViewById<LinearLayout>(R.id.fabLayout5)
                .animate()
                .translationX(resources.getDimension(R.dimen.standard_220))
        findViewById<LinearLayout>(R.id.fabLayout7)
                .animate()
                .translationX(resources.getDimension(R.dimen.standard_270))
        findViewById<LinearLayout>(R.id.fabLayout6)
                .animate()
                .translationX(resources.getDimension(R.dimen.standard_320))
    }

    // Holds only the two page-turn guides, aligned right. showContentLandscape plays it once on
    // the first landscape view.
    private fun buildRightGuide(): GuideBuilderChain {
        val chain = GuideBuilderChain()
        val side = GuideView.GuideSide.RIGHT
        val guides: List<GuideBuilder> = listOf(
            buildMoveLeftGuide(side),
            buildMoveRightGuide(side)
        )
        return chain.addGuides(guides)
    }

    // Slider guide aimed at fab1, with the card aligned to the given side.
    private fun buildShowSliderGuide(side: GuideView.GuideSide): GuideBuilder {
        return GuideBuilder(this)
            .setTitle(getString(R.string.show_image_view_slider_title))
            .setDescription(getString(R.string.show_image_view_slider_description))
            .setAlignment(side)
            .setBackgroundColor(ThemeColors.getColor(this, "albumViewGuideCardBackgroundColor"))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_photo_library)!!)
            .setCloseIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ThemeColors.getColor(this, "albumViewGuideCardTextColor"))
            .setTargetView(findViewById<FloatingActionButton>(R.id.fab1))
            .setGuideListener(SliderGuideListener())
    }

    // Help chain behind fab6. Type 1 starts with right-aligned page-turn guides followed by the
    // landscape guides; any other type uses the same list that buildGuideSequence uses outside
    // landscape.
    private fun buildHelpGuide(layoutType: Int): GuideBuilderChain {
        Logger.d("Success", "Ok1")
        return GuideBuilderChain()
            .addGuides(
                if (layoutType == 1) {
                    listOf(
                        buildMoveLeftGuide(GuideView.GuideSide.RIGHT),
                        buildMoveRightGuide(GuideView.GuideSide.RIGHT),
                        buildBackArrowGuide(),
                        buildLandscapeSliderGuide(),
                        buildLandscapeZoomGuide(),
                        buildMusicGuide(),
                        buildShareGuide(),
                    )
                } else {
                    listOf(
                        buildShowSliderGuide(GuideView.GuideSide.LEFT),
                        buildZoomGuide(GuideView.GuideSide.LEFT),
                        buildMoveLeftGuide(GuideView.GuideSide.LEFT),
                        buildMoveRightGuide(GuideView.GuideSide.LEFT),
                        buildBackArrowGuide(),
                        buildMusicGuide(),
                        buildShareGuide(),
                    )
                }
            )
    }

    // Landscape slider guide: same target and text as buildShowSliderGuide, but with no alignment
    // and its own listener.
    private fun buildLandscapeSliderGuide(): GuideBuilder {
        return GuideBuilder(this)
            .setTitle(getString(R.string.show_image_view_slider_title))
            .setDescription(getString(R.string.show_image_view_slider_description))
            .setBackgroundColor(ThemeColors.getColor(this, "albumViewGuideCardBackgroundColor"))
            .setIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_photo_library)!!)
            .setCloseIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_failure)!!)
            .setTextColor(ThemeColors.getColor(this, "albumViewGuideCardTextColor"))
            .setTargetView(findViewById<FloatingActionButton>(R.id.fab1))
            .setGuideListener(LandscapeSliderGuideListener())
    }

    // Creates a new thumbnail adapter over albumImagesMap on each call, so the thumbnails follow
    // the current map. Landscape scrolls horizontally and the other layouts vertically; selections
    // come back through onImageSelected.
    private fun showRecyclerView() {
        Logger.d("CurlActivity", "ImageDecodeTask :: onPostExecute() showRecyclerView()")
        val adapter = ThumbnailAdapter(
            this@CurlActivity,
            albumImagesMap
        )
        if (orientationType == 1)
            findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
                .layoutManager = LinearLayoutManager(
                this@CurlActivity, LinearLayoutManager.HORIZONTAL, false
            )
        else
            findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
                .layoutManager = LinearLayoutManager(
                this@CurlActivity, LinearLayoutManager.VERTICAL, false
            )
        adapter.setListener(this)
        findViewById<RecyclerView>(R.id.imageview_slider_recyclerView).adapter = adapter
    }

    // Offers a retry after a failed download or a lack of space. Retry runs loadContent again.
    // Cancel keeps an album whose pages are already set up open, but closes the activity when they
    // never were.
    private fun showDownloadErrorDialog() {
        val alertDialog: AlertDialog.Builder
        if (isCurlStarted) {
            alertDialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.unable_to_download_album))
                .setMessage(getString(R.string.unable_to_download_updated_album_message))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.retry)
                ) { dialog, which -> loadContent() }
                .setNegativeButton(resources.getString(R.string.cancel)
                ) { dialog, which ->
                    dialog.dismiss()
                }
        } else {
            alertDialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.unable_to_download_album))
                .setMessage(getString(R.string.unable_to_download_album_message))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.retry)
                ) { dialog, which -> loadContent() }
                .setNegativeButton(resources.getString(R.string.cancel)
                ) { dialog, which ->
                    dialog.dismiss()
                    finishActivity()
                }
        }

        alertDialog.show()
    }

    // Music guide aimed at fab5, the button that starts and stops music.
    private fun buildMusicGuide(): GuideBuilder {
        return GuideBuilder(this)
            .setTitle(getString(R.string.listen_music_title))
            .setDescription(getString(R.string.listen_music_description))
            .setBackgroundColor(ThemeColors.getColor(this, "albumViewGuideCardBackgroundColor"))
            .setIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_music_note_black_24dp)!!)
            .setCloseIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_failure)!!)
            .setTextColor(ThemeColors.getColor(this, "albumViewGuideCardTextColor"))
            .setTargetView(findViewById<FloatingActionButton>(R.id.fab5))
            .setGuideListener(MusicGuideListener())
    }

    // Each call starts a new ConnectivityMonitor. Every connected state it reports shows a toast
    // and runs loadContent again.
    private fun registerConnectivityListener() {
        val connectivityMonitor = ConnectivityMonitor(applicationContext)
        connectivityMonitor.observe(this
        ) { connectivityState ->
            if (connectivityState.isConnected) {
                Logger.showToast(this, "Back to online")
                loadContent()
            }
        }
    }

    // Simulates a touch on the left edge of the curl view to turn the page back.
    private fun flipPageLeft() {
        findViewById<FloatingActionButton>(R.id.fab4).isClickable = false
        val xPosition = intArrayOf(curl.left)
        val bottom = curl.bottom
        val right = curl.right
        val downTime = SystemClock.uptimeMillis()
        val eventTime = SystemClock.uptimeMillis()
        Logger.d("FAB4 current index", xPosition.toString() + " " + bottom + " " + right)
        // The press starts at the left edge and bottom of the view. SwipeLeftRunnable receives the
        // same times and coordinates to continue the gesture.
        val downEvent = MotionEvent.obtain(
            downTime, eventTime, MotionEvent.ACTION_DOWN,
            xPosition[0].toFloat(), bottom.toFloat(), 0
        )
        curl.dispatchTouchEvent(downEvent)
        val handler = Handler()
        // A Handler built on the main thread posts to the main looper, so with a 1 ms delay the
        // next step runs on a later pass, after this press has been handled.
        handler.postDelayed(SwipeLeftRunnable(downTime, eventTime, xPosition, bottom, this, right, handler), 1L)
    }

    // Simulates a touch on the right edge of the curl view to turn the page forward.
    private fun flipPageRight() {
        findViewById<FloatingActionButton>(R.id.fab3).isClickable = false
        val xPosition = intArrayOf(curl.right)
        val top = curl.top
        val left = curl.left
        val downTime = SystemClock.uptimeMillis()
        val eventTime = SystemClock.uptimeMillis()
        // Starts at the right edge and top of the view, mirroring flipPageLeft.
        val downEvent = MotionEvent.obtain(
            downTime, eventTime, MotionEvent.ACTION_DOWN,
            xPosition[0].toFloat(), top.toFloat(), 0
        )
        Logger.d("FAB3 current index", xPosition.toString() + " " + top + " " + left)
        curl.dispatchTouchEvent(downEvent)
        val handler = Handler()
        handler.postDelayed(SwipeRightRunnable(downTime, eventTime, xPosition, top, this, left, handler), 1L)
    }

    // Also clears isRecyclerVisible, which the fab1 toggle reads.
    private fun hideSlider(recyclerView: RecyclerView) {
        recyclerView.visibility = View.INVISIBLE
        isRecyclerVisible = false
    }

    // Guide for the back-turn button fab4, with the card aligned to the given side.
    private fun buildMoveLeftGuide(side: GuideView.GuideSide): GuideBuilder {
        return GuideBuilder(this)
            .setTitle(getString(R.string.move_left_album_view_page_title))
            .setDescription(getString(R.string.move_left_album_view_page_description))
            .setAlignment(side)
            .setBackgroundColor(ThemeColors.getColor(this, "albumViewGuideCardBackgroundColor"))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_chevron_left_arrow)!!)
            .setCloseIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ThemeColors.getColor(this, "albumViewGuideCardTextColor"))
            .setTargetView(findViewById<FloatingActionButton>(R.id.fab4))
            .setGuideListener(MoveLeftGuideListener())
    }

    // Sets the flag before rebuilding the adapter and showing the list. fab1 reads the flag to
    // choose between this and hideSlider.
    private fun showSlider(recyclerView: RecyclerView) {
        Logger.d("slideUp", "slideUp  if")
        isRecyclerVisible = true
        showRecyclerView()
        recyclerView.visibility = View.VISIBLE
    }

    // Guide for the forward-turn button fab3, with the card aligned to the given side.
    private fun buildMoveRightGuide(side: GuideView.GuideSide): GuideBuilder {
        return GuideBuilder(this)
            .setTitle(getString(R.string.move_right_album_view_page_title))
            .setDescription(getString(R.string.move_right_album_view_page_description))
            .setAlignment(side)
            .setBackgroundColor(ThemeColors.getColor(this, "albumViewGuideCardBackgroundColor"))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_launcher_right_arrow)!!)
            .setCloseIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ThemeColors.getColor(this, "albumViewGuideCardTextColor"))
            .setTargetView(findViewById<FloatingActionButton>(R.id.fab3))
            .setGuideListener(MoveRightGuideListener())
    }

    // Zoom guide aimed at fab2, with the card aligned to the given side.
    private fun buildZoomGuide(side: GuideView.GuideSide): GuideBuilder {
        return GuideBuilder(this)
            .setTitle(getString(R.string.zoom_image_view_title))
            .setDescription(getString(R.string.zoom_image_view_description))
            .setAlignment(side)
            .setBackgroundColor(ThemeColors.getColor(this, "albumViewGuideCardBackgroundColor"))
            .setIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_zoom)!!)
            .setCloseIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_failure)!!)
            .setTextColor(ThemeColors.getColor(this, "albumViewGuideCardTextColor"))
            .setTargetView(findViewById<FloatingActionButton>(R.id.fab2))
            .setGuideListener(ZoomGuideListener())
    }

    // Shown only while the album is not fully downloaded. Cancel just dismisses the dialog; the
    // Retry handler set here is replaced after show() below.
    private fun showOfflineDialog() {
        if (!albumDatabase!!.isAlbumFullyDownloaded(albumCode!!)) {
            val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogTheme).create()
            alertDialog.setTitle(resources.getString(R.string.you_are_offline))
            alertDialog.setMessage(resources.getString(R.string.check_connection))
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE, "Retry"
            ) { dialog, which -> }
            alertDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE, "Cancel"
            ) { dialog, which ->
                alertDialog.dismiss()
            }
            alertDialog.show()
            // Set on the button itself, which does not dismiss the dialog on its own.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (NetworkUtils.isConnected(this)) {
                    alertDialog.dismiss()
                    showLoadingState()
                }
            }
        }
    }

    // Landscape zoom guide: same target and text as buildZoomGuide, but with no alignment and its
    // own listener.
    private fun buildLandscapeZoomGuide(): GuideBuilder {
        return GuideBuilder(this)
            .setTitle(getString(R.string.zoom_image_view_title))
            .setDescription(getString(R.string.zoom_image_view_description))
            .setBackgroundColor(ThemeColors.getColor(this, "albumViewGuideCardBackgroundColor"))
            .setIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_zoom)!!)
            .setCloseIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_failure)!!)
            .setTextColor(ThemeColors.getColor(this, "albumViewGuideCardTextColor"))
            .setTargetView(findViewById<FloatingActionButton>(R.id.fab2))
            .setGuideListener(LandscapeZoomGuideListener())
    }

    // Caches a loading placeholder for one side of a spread.
    private fun setSideBitmap(side: String, imageName: String) {
        val drawableId: Int
        // The drawable depends on the side and on orientationType, and each call decodes the
        // resource again.
        if (side == "a") {
            drawableId = when (orientationType) {
                1 -> R.drawable.image_load_landscape_left
                2 -> R.drawable.image_load_portrait_left
                else -> R.drawable.image_load_square_left
            }
        } else {
            drawableId = when (orientationType) {
                1 -> R.drawable.image_load_landscape_right
                2 -> R.drawable.image_load_portrait_right
                else -> R.drawable.image_load_square_right
            }
        }
        imageCache?.addBitmapToCache(imageName, BitmapFactory.decodeResource(resources, drawableId))
    }

    // Sets the page view's constraint ratio from the album size, swapped on a portrait screen. For
    // example, 12 and 8 give "12:8" when the screen is wider than tall and "8:12" otherwise. It
    // runs in onCreate before the first layout pass, so the ratio applies when the view is first
    // measured.
    private fun setCurlAspectRatio(widthRatio: Int, heightRatio: Int) {
        val displayMetrics = resources.displayMetrics
        val layoutParams: ConstraintLayout.LayoutParams
        val ratio: String
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            layoutParams = findViewById<CurlView>(R.id.curl_view).layoutParams as ConstraintLayout.LayoutParams
            ratio = "$widthRatio:$heightRatio"
        } else {
            layoutParams = findViewById<CurlView>(R.id.curl_view).layoutParams as ConstraintLayout.LayoutParams
            ratio = "$heightRatio:$widthRatio"
        }
        layoutParams.dimensionRatio = ratio
    }

    // Asks the server for one file's current details with the body {"file":[{"id":fileId}]}. The
    // reply arrives in onSuccess under request code 3.
    private fun requestMusicFile(fileId: Int) {
        val parameters = JsonObject()
        val files = JsonArray()
        val file = JsonObject()
        file.addProperty("id", fileId)
        files.add(file)
        parameters.add("file", files)
        folderDownloadController?.folderAlbumDownload(
            "jvt-files/index", parameters,
            FileListResponse::class.java, this, 3, false
        )
    }

    // Called from onStart, from both retry buttons and on reconnection. A fully downloaded album
    // goes through ensureImagesAvailable; otherwise checkImagesAndLoad runs either way, and when
    // offline it also watches for the connection and shows a message.
    private fun loadContent() {
        Logger.d("CurlActivity: ", "onStartContent() step 1")
        if (albumDatabase?.isAlbumFullyDownloaded(albumCode!!)!!) {
            Logger.d("CurlActivity: ", "onStartContent() step 2")
            findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility =
                View.VISIBLE
            if (NetworkUtils.isConnected(this)) {
                Logger.d("CurlActivity: ", "onStartContent() step 21")
            }
            ensureImagesAvailable(10)
            Logger.d("CurlActivity: ", "onStartContent() step 3")
        } else {
            Logger.d("CurlActivity: ", "onStartContent() step 4")
            if (NetworkUtils.isConnected(this)) {
                Logger.d("CurlActivity: ", "onStartContent() step 5")
                checkImagesAndLoad()
                Logger.d("CurlActivity: ", "onStartContent() step 6")
            } else {
                Logger.d("CurlActivity: ", "onStartContent() step 7")
                checkImagesAndLoad()
                registerConnectivityListener()
                val connectivityStatus = getString(R.string.try_to_connect)
                Logger.showMessage(this, connectivityStatus)
                Logger.d("CurlActivity: ", "onStartContent() step 8")
            }
            Logger.d("CurlActivity: ", "onStartContent() step 9")
        }
        Logger.d("CurlActivity: ", "onStartContent() step 10")
    }

    // Finishes the activity with a toast when the album has no files; otherwise it continues with
    // checkImagesAndLoad.
    private fun ensureImagesAvailable(number: Int) {
        if (albumDatabase!!.hasAlbumFiles(
                albumCode!!
            )
        ) {
            checkImagesAndLoad()
        } else {
            finish()
            Toast.makeText(
                this,
                resources.getString(R.string.no_images_available_in_album),
                Toast.LENGTH_LONG
            )
                .show()
        }
    }

    // Switches the menu between open and closed. onCreate calls it once at the end, so the menu
    // starts open. The full guide sequence plays only while the preference is 1, and the
    // preference is then set to 2, so it plays once.
    private fun toggleFabMenu() {
        if (!isFABOpen) {
            Logger.d("is album opened", "opened")
            isFABOpen = true
            if (orientationType == 1) {
                openFabMenuLandscape()
            } else {
                openFabMenuPortrait()
            }
            if (PrefsHelper.getInt(this, "guideView_completed_album_bottom") == 1) {
                buildGuideSequence().start()
                PrefsHelper.putInt(this, "guideView_completed_album_bottom", 2)
            }
            val fabMenu = findViewById<FloatingActionButton>(R.id.fab)
            fabMenu.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_close_menu_24dp))
        } else {
            Logger.d("is album opened", "closed")
            val recyclerView = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
            // Closing the menu also hides the thumbnail slider.
            hideSlider(recyclerView)
            isFABOpen = false
            if (orientationType == 1) {
                closeFabMenuLandscape()
            } else {
                closeFabMenuPortrait()
            }
            val fabMenu = findViewById<FloatingActionButton>(R.id.fab)
            fabMenu.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_menu))
        }
    }

    // Also acquires a screen-dim wake lock while originals are missing and the device is online,
    // in place of the one an earlier call took.
    // Then it either requests the album from the server, relaunches for album type 2, or loads the
    // locally available images.
    @SuppressLint("InvalidWakeLockTag")
    private fun checkImagesAndLoad() {
        Logger.d("checkImages", albumDatabase?.countAlbumFiles(albumCode!!)!!.toString())
        if (!albumDatabase?.hasNoUndownloadedFiles(albumCode!!)!!) {
            Logger.d("CurlActivityLandscape: ", "inside isOriginalsDownloadInSingleAlbum if 1")
            if (NetworkUtils.isConnected(this)) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                val lock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyTag")
                if (wakeLock?.isHeld == true) wakeLock?.release()
                wakeLock = lock
                lock?.acquire()
            }
        }

        // With no file rows yet, album data is requested under code 2, and onSuccess saves it and
        // calls this method again. Album type 2 relaunches instead.
        if (!albumDatabase!!.hasAlbumFiles(albumCode!!)) {
            Logger.d("CurlActivity: ", "checkImages inside if")
            if (albumType != 2) {
                folderDownloadController?.folderAlbumDownload(
                    "albums/image", buildAlbumRequestParams(),
                    AlbumResponse::class.java, this, 2
                )
            } else {
                restartWithSameAlbum()
            }
        } else {
            Logger.d("CurlActivity: ", "checkImages inside if else  --" + albumDatabase?.countAlbumFiles(albumCode!!))
            // For event type 6 with isNeedToRefresh, the activity relaunches after 100 ms through
            // restartWithAlbum, which clears the flag. onCreate always sets isNeedToRefresh, so
            // the !! holds.
            if (eventType == 6) {
                if (isNeedToRefresh!!) {
                    Handler().postDelayed({
                        this@CurlActivity.restartWithAlbum()
                    }, 100L)
                } else {
                    // Builds the page map, then decrypts only when there is room for all the
                    // files. showLoadingState runs in both cases.
                    setImagesInImageArrayList()
                    if (!Logger.hasSpaceForImages(
                            this,
                            albumDatabase?.countAlbumFiles(albumCode!!)!!
                        )
                    ) {
                        showDownloadErrorDialog()
                    } else {
                        loadImageList()
                    }
                    showLoadingState()
                }
            } else {
                setImagesInImageArrayList()
                if (!Logger.hasSpaceForImages(
                        this,
                        albumDatabase?.countAlbumFiles(albumCode!!)!!
                    )
                ) {
                    showDownloadErrorDialog()
                } else {
                    loadImageList()
                }
                showLoadingState()
            }
        }
        Logger.d("Step", "3ii")
        Logger.d("Step", "8")
    }

    private fun finishActivity() {
        finish()
    }

    // Slides all portrait or square rows back and spins the menu button back. The end listener
    // hides the rows only if the menu stayed closed and snaps the rotation to -180; for example,
    // 180 spun by -180 ends at 0, which becomes -180.
    private fun closeFabMenuPortrait() {
        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.activity_curl_small_studioLogo_imageView).visibility =
            View.GONE
        val recyclerView = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
        hideSlider(recyclerView)
        findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(-180f)
        findViewById<LinearLayout>(R.id.back_arrow_fabLayout)
            .animate()
            .translationX(0f)
        findViewById<LinearLayout>(R.id.fabLayout1)
            .animate()
            .translationY(0f)
        findViewById<LinearLayout>(R.id.fabLayout2)
            .animate()
            .translationY(0f)
        findViewById<LinearLayout>(R.id.fabLayout3)
            .animate()
            .translationY(0f)
        findViewById<LinearLayout>(R.id.fabLayout4)
            .animate()
            .translationY(0f)
        findViewById<LinearLayout>(R.id.fabLayout5)
            .animate()
            .translationX(0f)
        findViewById<LinearLayout>(R.id.fabLayout7)
            .animate()
            .translationX(0f)
        findViewById<LinearLayout>(R.id.fabLayout6)
            .animate()
            .translationX(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    if (!isFABOpen) {
                        findViewById<LinearLayout>(R.id.fabLayout1).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout2).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout3).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout4).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout5).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout7).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout6).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.back_arrow_fabLayout).visibility = View.GONE
                    }
                    if (findViewById<FloatingActionButton>(R.id.fab).rotation != -180f) {
                        findViewById<FloatingActionButton>(R.id.fab).rotation = -180f
                    }
                }

                override fun onAnimationRepeat(animator: Animator) {}

                override fun onAnimationStart(animator: Animator) {}
            })
    }

    // Landscape close. Rows 3 and 4 stay in place and visible. The end listener snaps the rotation
    // to 180, so a spin of -180 from 180 ends at 0 and is reset to 180.
    private fun closeFabMenuLandscape() {
        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.activity_curl_small_studioLogo_imageView).visibility =
            View.GONE
        findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(-180f)
        findViewById<LinearLayout>(R.id.back_arrow_fabLayout)
            .animate()
            .translationX(0f)
        findViewById<LinearLayout>(R.id.fabLayout1)
            .animate()
            .translationX(0f)
        findViewById<LinearLayout>(R.id.fabLayout2)
            .animate()
            .translationX(0f)
        findViewById<LinearLayout>(R.id.fabLayout5)
            .animate()
            .translationX(0f)
        findViewById<LinearLayout>(R.id.fabLayout7)
            .animate()
            .translationX(0f)
        findViewById<LinearLayout>(R.id.fabLayout6)
            .animate()
            .translationX(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    if (!isFABOpen) {
                        findViewById<LinearLayout>(R.id.fabLayout1).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout2).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout5).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout7).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.fabLayout6).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.back_arrow_fabLayout).visibility = View.GONE
                    }
                    if (findViewById<FloatingActionButton>(R.id.fab).rotation != 180f) {
                        findViewById<FloatingActionButton>(R.id.fab).rotation = 180f
                    }
                }

                override fun onAnimationRepeat(animator: Animator) {}

                override fun onAnimationStart(animator: Animator) {}
            })
    }

    // When no files are waiting, the album is revealed at once. Otherwise the progress overlay
    // replaces the logo and, one second later, downloadAlbumImages queues the missing files; a
    // null cursor also takes that path.
    @SuppressLint("Range")
    private fun showLoadingState() {
        val cursor = albumDatabase!!.queryUndownloadedFileNames(
            albumCode!!
        )
        if (cursor != null && cursor.count == 0) {
            if (orientationType == 1) {
                showContentLandscape()
            } else {
                showContentPortrait()
            }
        } else {
            findViewById<ConstraintLayout>(R.id.progressBar_constraint).visibility =
                View.VISIBLE
            findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility =
                View.INVISIBLE
            Handler().postDelayed(
                { downloadAlbumImages(cursor) }, 1000L
            )
        }
    }

    // Queues one DownloadTask per waiting row, each with its own DownloadHelper, and resets the
    // progress text to 0%. The do-while reads the first row before checking, so the cursor needs
    // at least one row; showLoadingState calls this only when the count is not 0. When offline,
    // the offline dialog appears instead.
    @SuppressLint("Range")
    private fun downloadAlbumImages(cursor: Cursor?) {
        if (NetworkUtils.isConnected(this)) {
            findViewById<TextView>(R.id.progress_textView).text = "0%"
            cursor?.moveToFirst()
            Logger.d("DownloadImages in CL: ", cursor?.getString(0).toString())
            do {
                Logger.d(
                    "CurlActivity: inside do while",
                    cursor?.getString(0).toString()
                )
                val downloadHelper = DownloadHelper(this@CurlActivity)
                val imageName = cursor?.getString(cursor.getColumnIndex("name"))
                val downloadTask = DownloadTask(
                    imageName!!,
                    2,
                    this@CurlActivity,
                    downloadHelper
                )
                DownloadQueue.getInstance()?.addTask(downloadTask)
            } while (cursor!!.moveToNext())
        } else {
            showOfflineDialog()
        }
    }

    // Picks the album's track and starts it. If the album's first file code is empty, nothing
    // plays. For the first music row: not downloaded with mode 1, it downloads now when online
    // with room and otherwise plays the bundled default; not downloaded with another mode, it asks
    // the server for the file first; downloaded, it plays the local file if that exists. Every
    // exception is ignored.
    @SuppressLint("Range")
    private fun playMusic() {
        Logger.d("CurlActivity: ", "playMusic() step 1 " + musicName + " :: " + musicCode)
        try {
            if (mediaPlayer == null) {
                val player = MediaPlayer()
                mediaPlayer = player
                player.isLooping = true
            }
            // AudioAttributes exist from Lollipop onward; older versions set the stream type
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val audioAttributes = AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                mediaPlayer?.setAudioAttributes(audioAttributes)
            } else {
                mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            Logger.d("isMusicStopped", isMusicStopped.toString())
            musicCode = albumDatabase?.getFirstFileCode(albumCode!!)
            if (musicCode != "") {
                val musicCursor = albumDatabase?.getMusicCursor(albumCode!!)
                Logger.d(
                    "CurlActivity: ", "playMusic() step 0 :: "
                            + DatabaseUtils.dumpCursorToString(musicCursor)
                )
                if (musicCursor!!.count > 0 && musicCursor.moveToFirst()) {
                    Logger.d("CurlActivity: ", "playMusic() step 1")
                    if (musicCursor.getInt(musicCursor.getColumnIndex("downloaded")) == 0) {
                        Logger.d("CurlActivity: ", "playMusic() step 2")
                        if (musicCursor.getInt(musicCursor.getColumnIndex("mode")) == 1) {
                            Logger.d("CurlActivity: ", "playMusic() step 3")
                            if (NetworkUtils.isConnected(this)
                                && Logger.hasSpaceForSize(
                                    this,
                                    musicCursor.getInt(musicCursor.getColumnIndex("size"))
                                )
                            ) {
                                Logger.d("CurlActivity: ", "playMusic() step 4")
                                DownloadMusicTask(
                                    this,
                                    musicCursor.getInt(musicCursor.getColumnIndex("code")),
                                    musicCursor.getString(musicCursor.getColumnIndex("name")),
                                    musicCursor.getString(musicCursor.getColumnIndex("url"))
                                ).execute()
                            } else {
                                Logger.d("CurlActivity: ", "playMusic() step 5")
                                playDefaultMusic()
                            }
                            Logger.d("CurlActivity: ", "playMusic() step 6")
                        } else {
                            Logger.d("CurlActivity: ", "playMusic() step 7")
                            musicName = musicCursor.getString(musicCursor.getColumnIndex("name"))
                            requestMusicFile(musicCursor.getInt(musicCursor.getColumnIndex("code")))
                        }
                    } else {
                        Logger.d("CurlActivity: ", "playMusic() step 8")
                        val musicFilePath = CacheManager.getImageFile(
                            this@CurlActivity,
                            musicCursor.getString(musicCursor.getColumnIndex("name"))
                        ).absolutePath
                        if (File(musicFilePath).exists()) {
                            playMusicFile(musicFilePath)
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    // Switches to fullscreen, attaches PageProvider and SizeChangedObserver, and sets the first
    // index from pageCount. A count of 1 gives 0 and 2 gives 1; even counts give half (6 gives 3)
    // and odd counts give half rounded up (7 gives 4).
    private fun setUpCurlView() {
        isCurlStarted = true
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        curl.setPageProvider(PageProvider())
        curl.setSizeChangedObserver(SizeChangedObserver())
        if (pageCount == 1) {
            curl.setCurrentIndex(0)
        } else if (pageCount == 2) {
            curl.setCurrentIndex(1)
        } else if (pageCount % 2 == 0) {
            curl.setCurrentIndex(pageCount / 2)
        } else if (pageCount % 2 != 0) {
            curl.setCurrentIndex((pageCount - 1) / 2 + 1)
        } else {
            curl.setCurrentIndex(0)
        }
        curl.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun prepareViews() {}

    // Reports a file event with its type and id as strings. DownloadMusicTask uses type "4" for a
    // 403 reply, and onSuccess uses "5" for status 2.
    private fun sendDownloadEvent(fileId: Int, type: String) {
        val parameters: HashMap<String, String> = HashMap()
        parameters["type"] = type
        parameters["file_id"] = fileId.toString()
        EventSender(this, parameters).send()
    }

    // Called by the thumbnail adapter. It jumps to the chosen page and saves that entry's two
    // image names, except at the first and last positions.
    override fun onImageSelected(position: Int, imageList: ArrayList<String>) {
        curl.setCurrentIndex(position)
        if (position != 0 && position != albumImagesMap.size - 1) {
            PrefsHelper.putString(context!!, "image_name_first", imageList[0])
            PrefsHelper.putString(context!!, "image_name_second", imageList[1])
        }
    }

    fun setSavedPageIndex(index: Int) {
        currentPage = index
    }

    // Decrypts the image of the first tagged file into the cache under studioCoverKey and shows it
    // on the logo view, read back from the disk cache. If reading it back fails, a 320 x 426 black
    // bitmap is shown. Nothing happens when the query is empty or the file does not exist.
    @SuppressLint("Range")
    fun setStudioCoverImage() {
        val coverCursor: Cursor? = albumDatabase?.queryAllFilesByTag()
        Logger.d(
            "CurlActivityLandscape : ", "inside setStudioCoverImage "
                    + DatabaseUtils.dumpCursorToString(coverCursor))

        if (coverCursor != null && coverCursor.count > 0 && coverCursor.moveToFirst()) {
            val coverName = coverCursor.getString(coverCursor.getColumnIndex("name"))
            val extension = coverCursor.getString(coverCursor.getColumnIndex("extension"))
            val coverFile = CacheManager.getImageFile(this, "$coverName$extension")
            if (coverFile.exists()) {
                imageCache?.addBitmapToCache(
                    CacheKeys.studioCoverKey,
                    EncryptAndDecryptFiles.decryptBitmap(coverFile, this)
                )
                try {
                    val studioLogoImageView =
                        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView)
                    studioLogoImageView.setImageBitmap(
                        imageCache!!.getBitmapFromDiskCache(CacheKeys.studioCoverKey)
                    )
                } catch (e: IllegalStateException) {
                    val bmp = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    val paint = Paint()
                    paint.color = Color.BLACK
                    canvas.drawRect(0F, 0F, 320F, 426F, paint)
                    findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView)
                        .setImageBitmap(bmp)
                } catch (e: java.lang.Exception) {
                    val bmp = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    val paint = Paint()
                    paint.color = Color.BLACK
                    canvas.drawRect(0F, 0F, 320F, 426F, paint)
                    findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView)
                        .setImageBitmap(bmp)
                }
            }
        }
    }

    // Makes a new 320 x 426 white bitmap on every call. It is used wherever a decode runs out of
    // memory or a cache read fails.
    fun createBlankBitmap(): Bitmap {
        val dst: Bitmap =
            Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dst)
        val paint = Paint()
        paint.color = Color.WHITE
        canvas.drawRect(0F, 0F, 320F, 426F, paint)
        return dst
    }

    // Download callback for each queued image. If the final image file exists, the delivered
    // bitmap is cached. Otherwise the download file is compressed when it is larger than the
    // maximum, then decoded.
    override fun onImageDownloaded(fileName: String, imageBitmap: Bitmap) {
        val bitmap: Bitmap?
        if (CacheManager.getImageFile(this, fileName).exists()) {
            try {
                imageCache?.removeBitmapFromCache(fileName)
                imageCache?.addBitmapToCache(fileName, imageBitmap)
            } catch (e: IllegalStateException) {
                Logger.d("CurlActivityLandscape ERROR :", e.message.toString())
            }
            bitmap = null
        } else {
            val downloadFile = CacheManager.getDownloadFile(this, fileName)
            if (ThumbnailUtilities.getFileSize(downloadFile) > ThumbnailUtilities.getMaxFileSize()) {
                ThumbnailUtilities.compress(32, downloadFile)
            }
            bitmap = BitmapFactory.decodeFile(downloadFile.absolutePath)
        }
        // A decodable download is cached as the decoded image.
        if (bitmap != null) {
            imageCache?.removeBitmapFromCache(fileName)
            imageCache?.addBitmapToCache(fileName, bitmap)
        }

        val albumImagesCursor = albumDatabase!!.queryDownloadedFiles(albumCode!!)
        // Both cursors are closed by use once they are counted.
        totalPageCount = albumDatabase!!.queryAlbumFiles(albumCode!!).use { it.count }
        val albumImagesCount = albumImagesCursor.use { it.count }
        imageCount = albumImagesCount
        if (albumImagesCount == 0) imageCount = 1

        // Example: 3 of 12 files downloaded gives 3 * 100 / 12 = 25. With none downloaded, the
        // count is taken as 1, so 12 files show 8. A total of 0 throws ArithmeticException and
        // shows 1.
        val status: Int = try {
            imageCount!! * 100 / totalPageCount!!
        } catch (e: ArithmeticException) {
            Logger.d("DownloadImagesFragment :", e.message.toString())
            1
        }

        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progressBar).progress = status
        findViewById<TextView>(R.id.progress_textView).text = "$status%"
        // All images are here: drop the white placeholders cached while their files were missing.
        if (status >= 100) {
            imageCache?.clearCache()
            curl.invalidate()
        }
        // While paused, progress is still drawn, but the album is not revealed and the slider is
        // left as it is.
        if (isResumed) {
            if (status >= 100) {
                findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility =
                    View.VISIBLE
                if (orientationType == 1) {
                    showContentLandscape()
                } else {
                    showContentPortrait()
                }
                // The wake lock is taken in `checkImagesAndLoad` only while originals are missing
                // and the device is online, so there may be none. It is released here once progress
                // reaches 100.
                if (wakeLock?.isHeld == true) {
                    Logger.d("CurlActivityLandscape: ", "inside isOriginalsDownloadInSingleAlbum if 2")
                    wakeLock!!.release()
                }
                val recyclerView = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
                // The thumbnails appear once every file is present; below 100 they stay hidden.
                showSlider(recyclerView)
            } else {
                val recyclerView = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
                hideSlider(recyclerView)
            }
        }
    }

    // Handles server replies by request code. Codes 1 and 2 save album data through ResponseParser
    // and run checkImagesAndLoad again; code 1 first checks that there is room for the size the
    // reply states. Code 3 lists music files: status 1 stores the new URL and downloads the file,
    // status 2 sends event "5", and status 3 deletes the music row.
    override fun onSuccess(requestCode: Int, response: Any) {
        when (requestCode) {
            1 -> {
                if (Logger.hasSpaceForSize(this, ResponseParser.getRequiredSize(Gson().toJson(response)))) {
                    ResponseParser.saveResponse(Gson().toJson(response), albumDatabase!!, albumDataFile!!)
                    checkImagesAndLoad()
                } else {
                    showDownloadErrorDialog()
                }
            }
            2 -> {
                Logger.d("DownloadImagesActivity :", "inside onSuccess 1")
                ResponseParser.saveResponse(Gson().toJson(response), albumDatabase!!, albumDataFile!!)
                checkImagesAndLoad()
            }
            3 -> {
                for (mediaItem in (response as FileListResponse).files) {
                    when (mediaItem.status) {
                        1 -> {
                            if (albumDatabase != null) {
                                albumDatabase!!.updateFileUrl(mediaItem.id, mediaItem.url)
                            }
                            DownloadMusicTask(this, mediaItem.id, musicName!!, mediaItem.url).execute()
                        }
                        2 -> {
                            sendDownloadEvent(mediaItem.id, "5")
                        }
                        3 -> {
                            albumDatabase?.deleteMusic(mediaItem.id)
                        }
                    }
                }
            }
        }
    }

    // Guide for the back arrow button; it has a title but no description.
    fun buildBackArrowGuide(): GuideBuilder {
        return GuideBuilder(this)
            .setTitle(getString(R.string.back_press_title))
            .setBackgroundColor(ThemeColors.getColor(this, "albumViewGuideCardBackgroundColor"))
            .setIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_back_arrow)!!)
            .setCloseIcon(ContextCompat.getDrawable(
                this,
                R.drawable.ic_failure)!!)
            .setTextColor(ThemeColors.getColor(this, "albumViewGuideCardTextColor"))
            .setTargetView(findViewById<FloatingActionButton>(R.id.back_arrow_fab))
            .setGuideListener(BackArrowGuideListener())
    }

    // Every result finishes this activity. For request 1 with RESULT_OK, an album that has files
    // first relaunches with the current extras, and one without files shows a toast instead.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Logger.d("CurlActivity : ", "inside onActivityResult 1")

            if (!albumDatabase!!.hasAlbumFiles(
                    albumCode!!
                )
            ) {
                finish()
                Toast.makeText(
                        this,
                        resources.getString(R.string.no_images_available_in_album),
                        Toast.LENGTH_LONG)
                    .show()
                return
            }

            val intent = Intent(context, CurlActivity::class.java)
            intent.putExtra("albumCode", albumCode!!)
            intent.putExtra("musicCode", musicCode)
            intent.putExtra("albumSize", albumSize)
            intent.putExtra("albumType", albumType)
            intent.putExtra("updatedAt", updatedAt)
            intent.putExtra("orientation", orientation)
            intent.putExtra("eventsPasscode", eventsPasscode)
            intent.putExtra("eventsUrl", eventsUrl)
            intent.putExtra("eventType", eventType)
            intent.putExtra("eventCode", eventCode)
            startActivity(intent)
        } else {
            Logger.d("CurlActivity : ", "inside onActivityResult 2")
        }
        finish()
    }

    // super.onBackPressed finishes the activity. After it, the decode is cancelled, the player
    // released and the cache cleared in the background, and isBackPressed makes the next onPause
    // store page 0.
    override fun onBackPressed() {
        super.onBackPressed()
        imageDecodeTask?.cancel(true)
        Logger.d("CurlActivity: ", "onBackPressed()")
        isResumed = false
        isBackPressed = true
        val player = mediaPlayer
        if (player != null) {
            try {
                player.release()
            } catch (e: java.lang.IllegalStateException) {
            }
        }
        CacheTrimTask().execute(actionBackPress)
    }

    // Reads the extras with defaults (empty codes, album type 1, updatedAt 1, event type 2), picks
    // the layout, creates the database, the controllers and the image cache, sizes the page view
    // and wires every button. It ends by opening the menu; loading starts later, in onStart.
    @SuppressLint("ClickableViewAccessibility", "InvalidWakeLockTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        eventCode = if (intent.hasExtra("eventCode")) intent.extras!!.getString("eventCode") else ""
        albumCode = if (intent.hasExtra("albumCode")) intent.extras!!.getString("albumCode") else ""
        albumType = if (intent.hasExtra("albumType")) intent.extras!!.getInt("albumType") else 1
        updatedAt = if (intent.hasExtra("updatedAt")) intent.extras!!.getInt("updatedAt") else 1
        musicCode = if (intent.hasExtra("musicCode")) intent.extras!!.getString("musicCode") else ""
        albumSize = if (intent.hasExtra("albumSize")) {
            intent?.extras?.getString("albumSize")!!
        } else {
            ""
        }
        eventType = if (intent.hasExtra("eventType")) intent.extras!!.getInt("eventType") else 2
        isNeedToRefresh =
            if (intent.hasExtra("isNeedToRefresh")) intent.extras!!.getBoolean("isNeedToRefresh") else false
        // Without an orientation extra, or with a value other than "Landscape" or "Portrait", the
        // square layout (3) is used. orientation stays null only when the extra is absent.
        var layoutType = 3
        if (intent.hasExtra("orientation")) {
            if (intent?.extras?.getString("orientation")!! == "Landscape") {
                orientation = "Landscape"
                layoutType = 1
            } else if (intent?.extras?.getString("orientation")!! == "Portrait") {
                orientation = "Portrait"
                layoutType = 2
            } else {
                orientation = "Square"
            }
        }
        orientationType = layoutType
        setContentView(
            when (layoutType) {
                1 -> R.layout.activity_curl_landscape
                2 -> R.layout.activity_curl_portrait
                else -> R.layout.activity_curl_square
            }
        )
        context = this
        albumDatabase = DbHelper(context!!)
        requestHelper = FolderController(this)
        folderDownloadController = FolderController(this)
        applyFabColors()
        val cacheParams = ImageCache.ImageCacheParams(this, ".images/ai")
        // When the album has files, the cache size is set to twice their number; otherwise
        // ImageCacheParams keeps its default.
        if (albumDatabase?.countAlbumFiles(albumCode!!)!! != 0) {
            cacheParams.setCacheSize(albumDatabase?.countAlbumFiles(albumCode!!)!! * 2)
        }
        imageCache = ImageCache(cacheParams)
        // The disk cache is initialised off the main thread, right after `imageCache` exists.
        CacheTrimTask().execute(actionStart)
        prepareViews()
        curl = findViewById(`in`.pellevia.apps.dcstudios.R.id.curl_view)
        isMusicStopped = PrefsHelper.getBoolean(context!!, PrefKeys.musicStoppedKey, false)
        albumDataFile = CacheManager.getAlbumDataFile(this)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)!!
        progressBar.progressDrawable.setColorFilter(
            ContextCompat.getColor(context!!, R.color.white),
            PorterDuff.Mode.SRC_IN
        )
        // albumSize must split into two integers; the default empty string makes parseInt throw.
        val ratio = albumSize.split("x").toTypedArray()
        Logger.d("ratio", ratio.size.toString() + " " + ratio[0] + " ")
        val widthRatio = Integer.parseInt(ratio[0])
        val heightRatio = Integer.parseInt(ratio[1])
        setCurlAspectRatio(widthRatio, heightRatio)
        Logger.d("ratio", "$widthRatio,$heightRatio")
        pageCount = 1
        curl.setCurrentIndex(0)
        curl.setOnClickListener { Logger.d("Curl", "Curl") }
        isRecyclerVisible = true
        Logger.d("imageView_slider_recyclerView :", albumDatabase!!.isAlbumFullyDownloaded(albumCode!!).toString())
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { toggleFabMenu() }
        // The back arrow calls finish directly, so the back-press steps (clearing the cache and
        // storing page 0) do not run for it.
        findViewById<FloatingActionButton>(R.id.back_arrow_fab).setOnClickListener { finish() }
        // Toggles the thumbnail slider by isRecyclerVisible. The flag starts true, so the first
        // tap hides the slider.
        findViewById<FloatingActionButton>(R.id.fab1).setOnClickListener {
            Logger.d("isUpzzz", isRecyclerVisible.toString())
            if (isRecyclerVisible) {
                Logger.d("isUp", "onPause  if")
                val recyclerView = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
                hideSlider(recyclerView)
            } else {
                Logger.d("isDown", "onPause  else")
                val recyclerView = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
                showSlider(recyclerView)
            }
        }
        // Runs once. On the first pre-draw, after the page view has been measured, the listener
        // removes itself and keeps half the view's width, its height and a white bitmap of that
        // size.
        findViewById<CurlView>(R.id.curl_view).viewTreeObserver
            .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    findViewById<CurlView>(R.id.curl_view).viewTreeObserver.removeOnPreDrawListener(this)
                    curlViewHeight = findViewById<CurlView>(R.id.curl_view).measuredHeight
                    halfWidth = findViewById<CurlView>(R.id.curl_view).measuredWidth / 2
                    Logger.d(
                        "CurlActivity :",
                        "addOnPreDrawListener() CURL: W : " + halfWidth!! / 2 + " : " + curlViewHeight
                    )
                    blankBitmap = Bitmap.createBitmap(halfWidth!!, curlViewHeight!!, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(blankBitmap!!)
                    val paint = Paint()
                    paint.color = Color.WHITE
                    canvas.drawRect(0f, 0f, halfWidth!!.toFloat(), curlViewHeight!!.toFloat(), paint)
                    return true
                }
            })
        // Each tap registers a ZoomPreDrawListener on the page view, which receives the next
        // pre-draw.
        findViewById<FloatingActionButton>(R.id.fab2).setOnClickListener {
            findViewById<CurlView>(R.id.curl_view).viewTreeObserver
                .addOnPreDrawListener(ZoomPreDrawListener(this))
        }
        findViewById<FloatingActionButton>(R.id.fab3).setOnClickListener { flipPageRight() }
        findViewById<FloatingActionButton>(R.id.fab4).setOnClickListener { flipPageLeft() }
        // The music button's icon and musicState follow the stored stopped flag.
        if (isMusicStopped) {
            findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_stop_note_black_24dp)
            musicState = 2
        } else {
            findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_note_black_24dp)
            musicState = 0
        }
        // Toggles music between state 0 (playing icon) and state 2 (stopped icon) and stores the
        // choice. Any other state ignores the tap.
        findViewById<FloatingActionButton>(R.id.fab5).setOnClickListener {
            try {
                Logger.d("setOnClickListener", musicState.toString())
                val isStopped: Boolean
                if (musicState == 0) {
                    findViewById<FloatingActionButton>(R.id.fab5)
                        .setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                    Logger.d("CurlActivitySetOnClickListener", "MusicStopped")
                    mediaPlayer?.pause()
                    musicState = 2
                    isStopped = true
                } else {
                    if (musicState != 2) {
                        return@setOnClickListener
                    }
                    findViewById<FloatingActionButton>(R.id.fab5)
                        .setImageResource(R.drawable.ic_music_note_black_24dp)
                    Logger.d("CurlActivitySetOnClickListener", "MusicOn")
                    mediaPlayer?.start()
                    musicState = 0
                    isStopped = false
                }
                PrefsHelper.putBoolean(context!!, PrefKeys.musicStoppedKey, isStopped)
            } catch (e: java.lang.Exception) {
            }
        }
        // Plays the help chain for the current layout: type 1 in landscape, type 2 otherwise.
        findViewById<FloatingActionButton>(R.id.fab6).setOnClickListener {
            Logger.d("ShowHelpInCur", orientationType.toString())
            (if (orientationType == 1) buildHelpGuide(1) else buildHelpGuide(2)).start()
        }
        // Events of types other than 6 and 2 share the event link stored in the database; those
        // two types share the app instead.
        findViewById<FloatingActionButton>(R.id.fab7).setOnClickListener {
            if (eventType != 6 && eventType != 2) {
                val shareLink = albumDatabase?.getEventShareLink(eventCode!!)
                ShareHelper.shareEvent(this, this, eventCode!!, shareLink!!)
            } else {
                ShareHelper.shareApp(this, this)
            }
        }
        Logger.d("CurlActivity : ", "end of the onCreate()")
        Logger.d(
            "CurlActivity",
            if (findViewById<RecyclerView>(R.id.imageview_slider_recyclerView).visibility == View.VISIBLE)
                "onCreate() :: imageView_slider_recyclerView opened"
            else "onCreate() :: imageView_slider_recyclerView closed"
        )
        // Opens the menu. When the preference is 1, this also plays the guide sequence.
        toggleFabMenu()
    }

    // Cancels pending requests and releases the player and the wake lock, then closes the image
    // cache off the main thread.
    override fun onDestroy() {
        super.onDestroy()
        requestHelper?.cancelRequests()
        folderDownloadController?.cancelRequests()
        mediaPlayer?.release()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        CacheTrimTask().execute(actionDestroy)
    }

    // Saves the page index, pauses the page view and flushes the cache in the background. Music in
    // state 0 is paused, its position is saved and the state becomes 2. A user-stopped state 2 is
    // set to 0 here, so onResume, when wasMusicPlaying is set, pauses again and restores state 2.
    override fun onPause() {
        isResumed = false
        imageDecodeTask?.cancel(true)
        CacheState.setCache(true)
        Logger.d("CurlActivity: ", "AlbumMusic onPause() step 1")
        Logger.d("CurlActivity: ", CacheState.isCache().toString())
        Logger.d("CurlActivity: ", "AlbumMusic onPause() step 2")
        if (isBackPressed) {
            PrefsHelper.putInt(context!!, "current_index", 0)
        } else {
            PrefsHelper.putInt(context!!, "current_index", currentPage)
        }
        Logger.d("CurlActivity: ", "AlbumMusic onPause() step 3")
        Logger.d("On pause", "on pause $mediaPlayer")
        Logger.d("CurlActivity: ", "AlbumMusic onPause() step 4")
        try {
            if (mediaPlayer != null) {
                Logger.d("CurlActivity: ", "AlbumMusic onPause() step 5")
                if (musicState == 0) {
                    Logger.d("CurlActivity: ", "AlbumMusic onPause() step 6")
                    findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                    musicState = 2
                    mediaPlayer!!.pause()
                    Logger.d("CurlActivity: ", "AlbumMusic onPause() step 7")
                    musicPosition = mediaPlayer!!.currentPosition
                    wasMusicPlaying = true
                    Logger.d("CurlActivity: ", "AlbumMusic onPause() step 8")
                } else if (musicState == 2) {
                    Logger.d("CurlActivity: ", "AlbumMusic onPause() step 9")
                    musicState = 0
                }
            }
        } catch (e: java.lang.Exception) {
        }
        curl.onPause()
        Logger.d("CurlActivity: ", "AlbumMusic onPause() step 10")
        super.onPause()
        // The flush runs after super.onPause.
        CacheTrimTask().execute(actionPause)
    }

    // Restores the page from "current_index". The logo shows only when the menu is closed and the
    // album is fully downloaded. Music that onPause paused resumes: state 2 seeks to musicPosition
    // and starts, while state 0 pauses and becomes 2.
    override fun onResume() {
        isResumed = true
        Logger.d("CurlActivity: ", "AlbumMusic onResume() step 1")
        curl.setCurrentIndex(
            PrefsHelper.getInt(
                context!!, "current_index"
            )
        )
        Logger.d("CurlActivity: ", "isFABOpen: $isFABOpen")
        if (isFABOpen) {
            Logger.d("CurlActivity: ", "AlbumMusic onResume() step 2")
            findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility =
                View.INVISIBLE
        } else {
            Logger.d("CurlActivity: ", "AlbumMusic onResume() step 3")
            if (albumDatabase?.isAlbumFullyDownloaded(albumCode!!)!!) {
                findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility =
                    View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility =
                    View.INVISIBLE
            }
        }
        findViewById<ImageView>(R.id.activity_curl_small_studioLogo_imageView).visibility =
            View.GONE
        Logger.d("CurlActivity: ", "AlbumMusic onResume() step 4")
        if (mediaPlayer != null) {
            Logger.d("CurlActivity: ", "AlbumMusic onResume() step 5")
            Logger.d("Onresume", "onresume")
            if (wasMusicPlaying) {
                Logger.d("CurlActivity: ", "AlbumMusic onResume() step 6")
                Logger.d("musicPlay", "true")
                if (musicState == 2) {
                    Logger.d("CurlActivity: ", "AlbumMusic onResume() step 7")
                    findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_note_black_24dp)
                    mediaPlayer!!.seekTo(musicPosition)
                    mediaPlayer!!.start()
                    musicState = 0
                } else if (musicState == 0) {
                    Logger.d("CurlActivity: ", "AlbumMusic onResume() step 8")
                    findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                    mediaPlayer?.pause()
                    musicState = 2
                }
                Logger.d("CurlActivity: ", "AlbumMusic onResume() step 9")
            }
            Logger.d("CurlActivity: ", "AlbumMusic onResume() step 10")
        }
        Logger.d("CurlActivity: ", "AlbumMusic onResume() step 11")
        super.onResume()
        curl.onResume()
    }

    // Hands the current page index to the new instance after a configuration change.
    override fun onRetainCustomNonConfigurationInstance(): Any {
        return curl.getCurrentIndex()
    }

    // Every start, including a return from the background, runs the whole load again.
    override fun onStart() {
        super.onStart()
        Logger.d("On Start", "On start")
        loadContent()
    }

    override fun onError(requestCode: Int) {
    }

    // Plays the bundled default track. The asset lies inside the package file, so it is read
    // through its descriptor with a start offset and a length. setDataSource needs an idle player
    // and otherwise throws IllegalStateException; an IOException propagates to the caller.
    @Throws(IOException::class)
    fun playDefaultMusic() {
        val descriptor = assets.openFd("default_music.mp3")
        musicDescriptor = descriptor
        mediaPlayer?.setDataSource(
            descriptor.fileDescriptor,
            musicDescriptor!!.startOffset,
            musicDescriptor!!.length
        )
        mediaPlayer?.prepare()
        if (!isMusicStopped) {
            mediaPlayer?.start()
        }
        mediaPlayer?.setOnPreparedListener {
            if (!isMusicStopped) {
                mediaPlayer?.start()
            }
        }
        mediaPlayer?.setOnCompletionListener { }
    }

    override fun onFailure(requestCode: Int, response: Any) {
    }

    // Plays a stored track. The platform allows closing the descriptor as soon as setDataSource
    // returns, which is why use can close the stream here. An IOException falls back to the
    // default track, and an IllegalStateException is ignored.
    @Throws(IOException::class)
    fun playMusicFile(musicFilePath: String) {
        try {
            FileInputStream(File(musicFilePath)).use { mediaPlayer?.setDataSource(it.fd) }
            mediaPlayer?.prepare()
            if (!isMusicStopped) {
                mediaPlayer?.start()
            }
            mediaPlayer?.setOnCompletionListener { }
            mediaPlayer?.setOnPreparedListener {
                if (!isMusicStopped) {
                    mediaPlayer?.start()
                }
            }
        } catch (e: IllegalStateException) {
        } catch (e: IOException) {
            Logger.d("CurlActivity: ", "playMusic() step 5 IOException")
            playDefaultMusic()
        }
    }

    // Relaunches with the current extras and isNeedToRefresh set to false, then finishes. The
    // event type 6 path uses it, so that refresh happens only once.
    fun restartWithAlbum() {
        val intent = Intent(context, CurlActivity::class.java)
        intent.putExtra("albumCode", albumCode!!)
        intent.putExtra("musicCode", musicCode)
        intent.putExtra("albumSize", albumSize)
        intent.putExtra("albumType", albumType)
        intent.putExtra("updatedAt", updatedAt)
        intent.putExtra("orientation", orientation)
        intent.putExtra("eventsPasscode", eventsPasscode)
        intent.putExtra("eventsUrl", eventsUrl)
        intent.putExtra("eventType", eventType)
        intent.putExtra("eventCode", eventCode)
        intent.putExtra("isNeedToRefresh", false)
        startActivity(intent)
        finish()
    }

    // ImageCallback entry point; it delegates to getBitmap.
    override fun getImageBitmap(imageName: String, imageType: String): Bitmap {
        return getBitmap(imageName, imageType)
    }

    // Tries the disk cache first. A NullPointerException or IllegalStateException there falls
    // through to decrypting the file, while running out of memory returns a white placeholder.
    fun getBitmap(imageName: String, imageType: String): Bitmap {
        try {
            return imageCache!!.getBitmapFromDiskCache(imageName)
        } catch (e: NullPointerException) {
            Logger.d("CurlActivity :", "inside getBitmap ERROR: NullPointerException :: $e")
        } catch (e: IllegalStateException) {
            Logger.d("CurlActivity :", "inside getBitmap ERROR: IllegalStateException :: $e")
        } catch (e: OutOfMemoryError) {
            return createBlankBitmap()
        }
        return decryptAndCacheBitmap(imageName, imageType)
    }

    // Decrypts every item whose image file exists and caches the results off the main thread, then
    // shows the thumbnail list. A cancelled task stops after the current item and, as AsyncTask
    // works, onPostExecute is not called.
    inner class ImageDecodeTask : AsyncTask<String, Int, String>() {
        // Copied on the main thread when the task is made, so the loop below never reads the list
        // that `setImagesInImageArrayList` clears and refills there.
        private val imageItems = ArrayList(imageNamesArrayList)

        override fun doInBackground(vararg params: String): String? {
            try {
                Logger.d(
                    "CurlActivity:",
                    "inside ImageDecodeTask: " + imageItems.size
                )
                imageNames.clear()
                var i = 0
                for (throwAway in imageItems) {
                    Logger.d(
                        "CurlActivity:",
                        "inside ImageDecodeTask: " + imageItems[i].toString()
                    )
                    val imageItem = imageItems[i]
                    var imageFile: File? = null
                    if (CacheManager.getImageFile(this@CurlActivity,
                            imageItem.name + imageItem.extension
                        ).exists()
                    ) {
                        imageFile = CacheManager.getImageFile(
                            this@CurlActivity,
                            imageItem.name + imageItem.extension
                        )
                    }
                    if (imageFile != null) {
                        val imagesList = EncryptAndDecryptFiles.decryptBitmaps(
                            imageFile,
                            context!!,
                            imageItem.imageType
                        )
                        imageCache?.removeBitmapFromCache(imageItem.name)
                        if (imageItem.imageType == ImageTypes.spreadImageType) {
                            imageCache?.addBitmapToCache(
                                imageItem.name + "-a",
                                imagesList[0]
                            )
                            imageCache?.addBitmapToCache(
                                imageItem.name + "-b",
                                imagesList[1]
                            )
                        } else {
                            imageCache?.addBitmapToCache(
                                imageItem.name + "-b",
                                imagesList[0]
                            )
                        }
                    }

                    if (isCancelled) break
                    i = i + 1
                }
                Logger.d("Step", "4")
                Logger.d("Step", "7")
                return null
            } catch (e: OutOfMemoryError) {
                Logger.d("CurlActivity : ", "error : " + e.message)
            } catch (e: NullPointerException) {
                Logger.d("CurlActivity  : ", "error : 'int android.graphics.Bitmap.getWidth() : " + e.message)
            }
            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            Logger.d("CurlActivity", "ImageDecodeTask :: onPostExecute()")
            showRecyclerView()
        }
    }

    // Supplies the curl view's pages from albumImagesMap. Page k shows on side 1 the right image
    // of entry k and on side 2 the mirrored left image of entry k+1. The last page shows its own
    // right image and the mirrored left image of the first entry. A missing name gives grey (180,
    // 180, 180).
    private inner class PageProvider : CurlView.PageProvider {

        /**
         * Fills the page brown, then stretches `bitmap` over the full width x height, so the brown
         * shows only through transparent pixels of the image.
         */
        private fun createPageBitmap(width: Int, height: Int, index: Int, bitmap: Bitmap): Bitmap {
            Logger.d("CurlActivity: ", "inside PageProvider loadBitmap")
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            b.eraseColor(Color.WHITE)
            val canvas = Canvas(b)
            val drawable = BitmapDrawable(resources, bitmap)
            val rect = Rect(0, 0, width, height)
            val paint = Paint()
            paint.color = Color.rgb(151, 124, 83)
            canvas.drawRect(rect, paint)
            drawable.bounds = rect
            drawable.draw(canvas)
            return b
        }

        /**
         * The bitmap is mirrored horizontally, then stretched over the brown fill; updatePage uses
         * this for side 2.
         */
        private fun createFlippedBitmap(width: Int, height: Int, index: Int, bitmap: Bitmap): Bitmap {
            Logger.d("CurlActivity: ", "inside PageProvider loadBitmap 1")
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            b.eraseColor(Color.WHITE)
            val canvas = Canvas(b)
            val matrix = Matrix()
            matrix.preScale(-1.0f, 1.0f)
            val flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            val drawable = BitmapDrawable(resources, flipped)
            val rect = Rect(0, 0, width, height)
            val paint = Paint()
            paint.color = Color.rgb(151, 124, 83)
            canvas.drawRect(rect, paint)
            drawable.bounds = rect
            drawable.draw(canvas)
            return b
        }

        override fun onPageSideChanged(pageSide: String?) {
            currentPageSide = pageSide ?: "0"
        }

        /**
         * Reports totalAlbumPaperSize, so page indexes run from 0 to that count minus 1.
         */
        override fun getPageCount(): Int {
            return totalAlbumPaperSize
        }

        /**
         * Records the index, saves the names of the images on screen to preferences, then sets
         * both textures. Key position k holds entry k+1; for example, index 2 reads key "3".
         */
        override fun updatePage(page: CurlPage, width: Int, height: Int, index: Int) {
            setSavedPageIndex(index)
            val albumImageKeyArray = albumImagesMap.keys.toTypedArray()
            Logger.d(
                "CurlActivity :", "updatePage Key Array : " + Arrays.toString(
                    albumImageKeyArray
                )
            )
            val imageList: ArrayList<String>? = albumImagesMap[albumImageKeyArray[index]]
            Logger.d(
                "CurlActivity :", "K Value: $index  -- $currentPageSide"
            )

            // Remember the names of the images on the spread being shown
            try {
                // `currentPageSide` comes from `onPageSideChanged` and is "0" or "1". Any other
                // value skips both branches and leaves the saved image names as they were.
                if (currentPageSide == "0") {
                    // On side "0", pages 0 and 1 take names from the second entry and complete a
                    // missing one with the first entry's right name; with a single entry the array
                    // access throws and the first entry is used. The second-to-last page uses the
                    // last entry and fills a gap with the first entry's left name. Other pages use
                    // the next entry.
                    if (index == 0 || index == 1) {
                        val list: ArrayList<String> = try {
                            albumImagesMap[albumImageKeyArray[1]]!!
                        } catch (e: IndexOutOfBoundsException) {
                            albumImagesMap[albumImageKeyArray[0]]!!
                        }
                        if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                            PrefsHelper.putString(context!!, "image_name_first", list[0])
                            PrefsHelper.putString(context!!, "image_name_second", list[1])
                        } else if (list[0].isNotEmpty() && list[1].isEmpty()) {
                            PrefsHelper.putString(
                                context!!, "image_name_first",
                                albumImagesMap[albumImageKeyArray[0]]!![1]
                            )
                            PrefsHelper.putString(context!!, "image_name_second", list[0])
                        } else if (list[0].isEmpty() && list[1].isNotEmpty()) {
                            PrefsHelper.putString(
                                context!!, "image_name_first",
                                albumImagesMap[albumImageKeyArray[0]]!![1]
                            )
                            PrefsHelper.putString(context!!, "image_name_second", list[1])
                        }
                    } else if (index == totalAlbumPaperSize - 2) {
                        val list = albumImagesMap[albumImageKeyArray[totalAlbumPaperSize - 1]]
                        PrefsHelper.putString(context!!, "image_name_first", list!![0])
                        PrefsHelper.putString(context!!, "image_name_second", list[1])
                        if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                            PrefsHelper.putString(context!!, "image_name_first", list[0])
                            PrefsHelper.putString(context!!, "image_name_second", list[1])
                        } else if (list[0].isNotEmpty() && list[1].isEmpty()) {
                            PrefsHelper.putString(context!!, "image_name_first", list[0])
                            PrefsHelper.putString(
                                context!!, "image_name_second",
                                albumImagesMap[albumImageKeyArray[0]]!![0]
                            )
                        } else if (list[0].isEmpty() && list[1].isNotEmpty()) {
                            PrefsHelper.putString(context!!, "image_name_first", list[1])
                            PrefsHelper.putString(
                                context!!, "image_name_second",
                                albumImagesMap[albumImageKeyArray[0]]!![0]
                            )
                        } else {
                            PrefsHelper.putString(context!!, "image_name_first", list[0])
                            PrefsHelper.putString(context!!, "image_name_second", list[1])
                        }
                    } else {
                        val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        PrefsHelper.putString(context!!, "image_name_first", nextImageList!![0])
                        PrefsHelper.putString(context!!, "image_name_second", nextImageList[1])
                    }
                } else if (currentPageSide == "1") {
                    // On side "1", page 0 uses the first entry, the last page uses the last entry
                    // with the same gap rule, and every other page uses its own entry.
                    if (index == 0) {
                        val list = albumImagesMap[albumImageKeyArray[0]]
                        PrefsHelper.putString(context!!, "image_name_first", list!![0])
                        PrefsHelper.putString(context!!, "image_name_second", list[1])
                    } else if (index == totalAlbumPaperSize - 1) {
                        val list = albumImagesMap[albumImageKeyArray[totalAlbumPaperSize - 1]]
                        PrefsHelper.putString(context!!, "image_name_first", list!![0])
                        PrefsHelper.putString(context!!, "image_name_second", list[1])
                        if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                            PrefsHelper.putString(context!!, "image_name_first", list[0])
                            PrefsHelper.putString(context!!, "image_name_second", list[1])
                        } else if (list[0].isNotEmpty() && list[1].isEmpty()) {
                            PrefsHelper.putString(context!!, "image_name_first", list[0])
                            PrefsHelper.putString(
                                context!!, "image_name_second",
                                albumImagesMap[albumImageKeyArray[0]]!![0]
                            )
                        } else if (list[0].isEmpty() && list[1].isNotEmpty()) {
                            PrefsHelper.putString(context!!, "image_name_first", list[1])
                            PrefsHelper.putString(
                                context!!, "image_name_second",
                                albumImagesMap[albumImageKeyArray[0]]!![0]
                            )
                        } else {
                            PrefsHelper.putString(context!!, "image_name_first", list[0])
                            PrefsHelper.putString(context!!, "image_name_second", list[1])
                        }
                    } else {
                        PrefsHelper.putString(context!!, "image_name_first", imageList!![0])
                        PrefsHelper.putString(context!!, "image_name_second", imageList[1])
                    }
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
                // A key array access past the end falls back to this page's own names.
                PrefsHelper.putString(context!!, "image_name_first", imageList!![0])
                PrefsHelper.putString(context!!, "image_name_second", imageList[1])
            }

            Logger.d("CurlActivity :", "totalAlbumPaperSize : " + totalAlbumPaperSize + " , k : " + index)
            // Last page: side 1 shows its own right image only when both names exist, and side 2
            // shows the mirrored left image of the first entry.
            if (totalAlbumPaperSize - 1 == index) {
                try {
                    if (albumImagesMap[albumImageKeyArray[index]]!![0] != ""
                        && albumImagesMap[albumImageKeyArray[index]]!![1] != ""
                    ) {
                        Logger.d("CurlActivity : ", "updatePage : if step 2 K::$index")
                        val bitmap = getBitmap(imageList!![1], imageList[2])
                        page.setTexture(createPageBitmap(width, height, index, bitmap), 1)
                    } else {
                        Logger.d("CurlActivity : ", "updatePage : if step 1 K::$index")
                        page.setColor(Color.rgb(180, 180, 180), 1)
                    }
                } catch (e: OutOfMemoryError) {
                    page.setTexture(createPageBitmap(width, height, index, createBlankBitmap()), 1)
                }
                try {
                    val firstImageList = albumImagesMap[albumImageKeyArray[0]]
                    val imageName = firstImageList!![0]
                    page.setTexture(
                        createFlippedBitmap(width, height, index, getBitmap(imageName, firstImageList[2])),
                        2
                    )
                } catch (e: OutOfMemoryError) {
                    page.setTexture(createFlippedBitmap(width, height, index, createBlankBitmap()), 2)
                }
            } else {
                val bitmap: Bitmap
                // First page: side 1 shows the entry's right image or grey. Side 2 shows the
                // mirrored left image of the next entry, or grey when either of that entry's names
                // is empty.
                if (index == 0) {
                    try {
                        if (albumImagesMap[albumImageKeyArray[index]]!![1] == "") {
                            Logger.d("CurlActivity : ", "updatePage : if else step 1")
                            page.setColor(Color.rgb(180, 180, 180), 1)
                        } else {
                            Logger.d(
                                "CurlActivity : ",
                                "updatePage : if else step 2 K::" + index + " : " + imageList!![1]
                            )
                            page.setTexture(
                                createPageBitmap(width, height, index, getBitmap(imageList[1], imageList[2])),
                                1
                            )
                        }
                    } catch (e: OutOfMemoryError) {
                        page.setTexture(createPageBitmap(width, height, index, createBlankBitmap()), 1)
                    }
                    bitmap = try {
                        val nextIndex = index + 1
                        if (albumImagesMap[albumImageKeyArray[nextIndex]]!![0] == "") {
                            page.setColor(Color.rgb(180, 180, 180), 2)
                            return
                        }
                        if (albumImagesMap[albumImageKeyArray[nextIndex]]!![1] == "") {
                            page.setColor(Color.rgb(180, 180, 180), 2)
                            return
                        }
                        Logger.d("CurlActivity : ", "updatePage : if else step 3 K::$index")
                        val nextImageList = albumImagesMap[albumImageKeyArray[nextIndex]]
                        createFlippedBitmap(
                            width, height, index,
                            getBitmap(nextImageList!![0], nextImageList[2])
                        )
                    } catch (e: OutOfMemoryError) {
                        page.setTexture(createFlippedBitmap(width, height, index, createBlankBitmap()), 2)
                        return
                    }
                } else if (index == 1) {
                    // Page 1 matches page 0 on side 1. Side 2 uses the next entry's left image, or
                    // its right image when the left is empty; when both are empty the method
                    // returns and side 2 is left unset.
                    try {
                        if (albumImagesMap[albumImageKeyArray[index]]!![1] == "") {
                            Logger.d("CurlActivity : ", "updatePage : if else step 1")
                            page.setColor(Color.rgb(180, 180, 180), 1)
                        } else {
                            Logger.d(
                                "CurlActivity : ",
                                "updatePage : if else step 2 K::" + index + " : " + imageList!![0]
                            )
                            page.setTexture(
                                createPageBitmap(width, height, index, getBitmap(imageList[1], imageList[2])),
                                1
                            )
                        }
                    } catch (e: OutOfMemoryError) {
                        page.setTexture(createPageBitmap(width, height, index, createBlankBitmap()), 1)
                    }
                    bitmap = try {
                        val nextIndex = index + 1
                        val nextBitmap: Bitmap
                        if (albumImagesMap[albumImageKeyArray[nextIndex]]!![0] == "") {
                            if (albumImagesMap[albumImageKeyArray[nextIndex]]!![1] == "") {
                                return
                            }
                            val nextImageList = albumImagesMap[albumImageKeyArray[nextIndex]]
                            Logger.d(
                                "CurlActivity : ",
                                "updatePage : if else step 4 K::" + index + " : " + nextImageList!![1]
                            )
                            nextBitmap = getBitmap(nextImageList[1], nextImageList[2])
                        } else {
                            val nextImageList = albumImagesMap[albumImageKeyArray[nextIndex]]
                            Logger.d(
                                "CurlActivity : ",
                                "updatePage : if else step 4 K::" + index + " : " + nextImageList!![0]
                            )
                            nextBitmap = getBitmap(nextImageList[0], nextImageList[2])
                        }
                        createFlippedBitmap(width, height, index, nextBitmap)
                    } catch (e: OutOfMemoryError) {
                        page.setTexture(createFlippedBitmap(width, height, index, createBlankBitmap()), 2)
                        return
                    }
                } else {
                    // Other pages texture side 1 only when the entry has both names, using the
                    // right one. Side 2 follows the same rule as page 1.
                    try {
                        if (albumImagesMap[albumImageKeyArray[index]]!![0] != "") {
                            if (albumImagesMap[albumImageKeyArray[index]]!![1] != "") {
                                Logger.d(
                                    "CurlActivity : ",
                                    "updatePage : if else step 2 K::" + index + " : " + imageList!![0]
                                )
                                page.setTexture(
                                    createPageBitmap(width, height, index, getBitmap(imageList[1], imageList[2])),
                                    1
                                )
                            } else {
                                Logger.d("CurlActivity : ", "updatePage : if else step 1")
                                page.setColor(Color.rgb(180, 180, 180), 1)
                            }
                        } else {
                            Logger.d("CurlActivity : ", "updatePage : if else step 1")
                            page.setColor(Color.rgb(180, 180, 180), 1)
                        }
                    } catch (e: OutOfMemoryError) {
                        page.setTexture(createPageBitmap(width, height, index, createBlankBitmap()), 1)
                    }
                    bitmap = try {
                        val nextIndex = index + 1
                        val nextBitmap: Bitmap
                        if (albumImagesMap[albumImageKeyArray[nextIndex]]!![0] == "") {
                            if (albumImagesMap[albumImageKeyArray[nextIndex]]!![1] == "") {
                                return
                            }
                            val nextImageList = albumImagesMap[albumImageKeyArray[nextIndex]]
                            Logger.d(
                                "CurlActivity : ",
                                "updatePage : if else step 4 K::" + index + " : " + nextImageList!![1]
                            )
                            nextBitmap = getBitmap(nextImageList[1], nextImageList[2])
                        } else {
                            val nextImageList = albumImagesMap[albumImageKeyArray[nextIndex]]
                            Logger.d(
                                "CurlActivity : ",
                                "updatePage : if else step 4 K::" + index + " : " + nextImageList!![0]
                            )
                            nextBitmap = getBitmap(nextImageList[0], nextImageList[2])
                        }
                        createFlippedBitmap(width, height, index, nextBitmap)
                    } catch (e: OutOfMemoryError) {
                        page.setTexture(createFlippedBitmap(width, height, index, createBlankBitmap()), 2)
                        return
                    }
                }
                // The mirrored next-page bitmap built above is applied here; the early returns
                // skip this step.
                try {
                    page.setTexture(bitmap, 2)
                } catch (e: OutOfMemoryError) {
                    page.setTexture(createFlippedBitmap(width, height, index, createBlankBitmap()), 2)
                }
            }
        }
    }

    // A view wider than tall gets view mode 2 with no margins; otherwise it gets view mode 1 with
    // margins of 0.1 on all four sides.
    private inner class SizeChangedObserver : CurlView.SizeChangedObserver {
        override fun onSizeChanged(w: Int, h: Int) {
            val margin: Float
            if (w > h) {
                curl.setViewMode(2)
                margin = 0.0f
            } else {
                curl.setViewMode(1)
                margin = 0.1f
            }
            curl.setMargins(margin, margin, margin, margin)
        }
    }

    // Runs the image cache action matching the activity lifecycle step.
    inner class CacheTrimTask : AsyncTask<Any, Void, Void>() {
        /**
         * Expects one Int. actionStart initialises the disk cache, actionPause flushes it,
         * actionDestroy closes it and actionBackPress (0) clears it; any other value does nothing.
         */
        override fun doInBackground(vararg params: Any): Void? {
            val act: Int = params[0] as Int
            if (act == actionBackPress) {
                imageCache?.clearCache()
            } else if (act == actionStart) {
                imageCache?.initDiskCache()
            } else if (act == actionPause) {
                imageCache?.flush()
            } else if (act == actionDestroy) {
                imageCache?.close()
            }
            return null
        }
    }

    companion object {
        /**
         * Downloads a music file into a folder under the app's external files directory and plays
         * it once it is stored. Being a nested class, it reaches the activity only through
         * curlActivity.
         */
        class DownloadMusicTask(
            private val curlActivity: CurlActivity,
            private val fileCode: Int,
            private val musicName: String,
            private val audioUrl: String
        ) : AsyncTask<String, Int, Boolean>() {

            /**
             * Returns true when the file already exists or was copied in full. A 403 reply sends
             * event "4" and returns false, and any exception also returns false.
             */
            override fun doInBackground(vararg params: String): Boolean {
                val musicStorage = curlActivity.getExternalFilesDir(null)
                val main = File(
                    musicStorage?.absolutePath, curlActivity.resources.getString(R.string.main_folder_name)
                )
                if (!main.exists()) main.mkdir()
                // Resolves to the same folder as main.
                val mainMusic = File(main, "/")
                if (!mainMusic.exists()) mainMusic.mkdir()
                Logger.d(
                    "CurlActivity : ", "DownloadAlbumMusic()  " + musicName + " :: "
                            + audioUrl + " "
                )

                val musicFile = File(mainMusic, musicName)
                try {
                    // Permits all operations under StrictMode on this worker thread.
                    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
                    if (musicFile.exists()) {
                        return true
                    }
                    val url = URL(audioUrl)
                    Logger.d(
                        "CurlActivity : ", "DownloadAlbumMusic() inside if() "
                                + audioUrl + " "
                    )
                    // This first connection only reads the status code; a second connection then
                    // performs the download.
                    val httpURLConnection = url.openConnection() as HttpURLConnection

                    if (httpURLConnection.responseCode == 403) {
                        curlActivity.sendDownloadEvent(fileCode, "4")
                        return false
                    }
                    val downloadConnection = url.openConnection() as HttpURLConnection
                    downloadConnection.requestMethod = "GET"
                    downloadConnection.doInput = true
                    downloadConnection.connect()
                    Logger.d("CurlActivity: ", "AUDIO: " + downloadConnection.inputStream)
                    val inputStream = downloadConnection.inputStream
                    // use closes both streams; the copy uses a 1024-byte buffer.
                    inputStream.use { input ->
                        FileOutputStream(musicFile).use { output ->
                            input.copyTo(output, 1024)
                        }
                    }
                    return true
                } catch (e: java.lang.Exception) {
                    Logger.d(
                        "Exception 1: ", e.message + "  " + musicFile
                    )
                }
                return false
            }

            /**
             * Runs on the main thread. On success the row is marked downloaded (1) and the file,
             * at the same path that doInBackground built, is played. A null result or any
             * exception is ignored.
             */
            override fun onPostExecute(aBoolean: Boolean?) {
                super.onPostExecute(aBoolean)
                try {
                    val musicFilePath: String = curlActivity.getExternalFilesDir(
                        null
                    )?.absolutePath + '/' + curlActivity.resources.getString(
                        R.string.main_folder_name
                    ) + '/' + musicName
                    if (aBoolean!!) {
                        val database = curlActivity.albumDatabase!!
                        database.updateMusicDownloadStatus(fileCode, 1)
                        curlActivity.playMusicFile(musicFilePath)
                    }
                } catch (e: java.lang.Exception) {
                }
            }
        }
    }
}
