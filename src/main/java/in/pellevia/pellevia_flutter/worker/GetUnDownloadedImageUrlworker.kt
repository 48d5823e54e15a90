/*
 * Runs a WorkManager job that, when storage is enabled, requests the album's image list from
 * "albums/image", processes the reply and queues one DownloadTask for each file still listed as
 * undownloaded. startWork returns resultFuture at once. That future is completed later, either by
 * setWorkResult from the request callbacks or by onImageDownloaded once no undownloaded file
 * remains. Codes under "update_image" are 1 all downloaded, 2 from onFailure, 3 from onError, 4
 * storage disabled and 5 nothing to request.
 */
package `in`.pellevia.pellevia_flutter.worker

import albumimages.AlbumImagesResponse
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import database.DbHelper
import albums.AlbumResponse
import download.DownloadCallback
import download.DownloadHelper
import download.DownloadQueue
import download.DownloadTask
import network.FolderController
import network.ResponseListener
import requests.RequestBuilder
import helpers.Logger

class GetUnDownloadedImageUrlworker(context: Context, params: WorkerParameters) :
    ListenableWorker(context, params), DownloadCallback {
    private val appContext: Context
    private val database: DbHelper
    /**
     * These are set from input data in startWork, and the methods below assert them non-null, so
     * those methods must not run before startWork.
     */
    private var pageStatus: Int? = null
    private var albumId: String? = null
    private var resultFuture: SettableFuture<Result>? = null
    private var storageEnabled: Boolean? = null

    @SuppressLint("RestrictedApi")
    override fun startWork(): ListenableFuture<Result> {
        resultFuture = SettableFuture.create<Result>()
            // Missing inputs default to page status 0 and storage enabled.
            this.pageStatus = inputData.getInt("page_status", 0)
            this.albumId = inputData.getString("id")
            this.storageEnabled = inputData.getBoolean("storage", true)
        Logger.d("GetUnDownloadedImageUrlworkerStorage ","$storageEnabled")

        try {
            if (storageEnabled!!)
                fetchUndownloadedImages()
            else {
                // With storage disabled, no request is made and the work succeeds at once with
                // code 4.
                resultFuture!!.set(Result.success(buildResultData(4)))

            }

        } catch (e: Exception) {
            resultFuture!!.set(Result.failure())
        }
        return resultFuture!!
    }

    private fun fetchUndownloadedImages(){
        val requestParams = RequestBuilder.buildAlbumRequest(pageStatus!!, albumId!!, database, appContext)
        // The request parameters are turned into text and parsed by Gson only to inspect the item
        // list. When items() is null, null == false is false, so that case also reports 5, the
        // same as an empty list.
        val albumRequest: AlbumImagesResponse = Gson().fromJson(requestParams.toString(), AlbumImagesResponse::class.java)
        Logger.d("GetUnDownloadedImageUrlworker 1 ","$albumRequest   $pageStatus  $albumId ")

        if (albumRequest.items()?.isEmpty() == false)
            FolderController(applicationContext).folderAlbumDownload("albums/image",requestParams,AlbumResponse::class.java,object :
                ResponseListener {
                @SuppressLint("RestrictedApi")
                override fun onSuccess(resultCode: Int, response: Any) {
                    this@GetUnDownloadedImageUrlworker.onSuccess(response)

                }

                @SuppressLint("RestrictedApi")
                override fun onError(resultCode: Int) {
                    setWorkResult(3)

                }

                @SuppressLint("RestrictedApi")
                override fun onFailure(resultCode: Int, response: Any) {
                    setWorkResult(2)

                }

            }, 1, false)
        else setWorkResult(5)

    }

    @SuppressLint("RestrictedApi")
    fun setWorkResult(resultCode: Int) {
        resultFuture!!.set(Result.success(buildResultData(resultCode)))
    }

    @SuppressLint("Range")
    fun onSuccess(response: Any){
        val apiResult: AlbumResponse = response as AlbumResponse
        Logger.d("DownloadImagesActivity :", "inside onSuccess 1")
        // Tasks are queued only after process() returns. Each row's name becomes one DownloadTask,
        // with this worker as its callback.
        apiResult.process()
        val cursor = database.queryUndownloadedFileNames(albumId!!)
        while (cursor.moveToNext()) {
            DownloadQueue.getInstance()?.addTask(
                DownloadTask(cursor.getString(cursor.getColumnIndex("name")), 2, this, DownloadHelper(appContext))
            )
        }
    }

    private fun buildResultData(resultCode: Int): Data {
        return Data.Builder().putInt("update_image", resultCode).build()
    }
    @SuppressLint("RestrictedApi")
    override fun onImageDownloaded(fileName: String, bmp: Bitmap) {
            // This runs after each image download. The count is read inside use, so the cursor is
            // closed, and code 1 is set only when no undownloaded name remains. A later call that
            // again finds zero does not change a future that is already complete.
            val cursor = database.queryUndownloadedFileNames(albumId!!)
        if (
            cursor.use { it.count } == 0) {

            Logger.d("GetUnDownloadedImageUrlworker :", "inside setPercent if")
            resultFuture!!.set(Result.success(buildResultData(1)))
        } else {
            Logger.d("GetUnDownloadedImageUrlworker :", "inside setPercent if else")

        }
    }

    init {
        appContext = context
        database = DbHelper.getOrCreateInstance(context)
    }
}
