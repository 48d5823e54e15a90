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
import imagedata.ImageResponse
import listeners.ImageDownloadListener
import network.ApiCallback
import network.ImageApi
import queries.ImageResultQueries
import utils.Logger

/**
 * Codes under "update_image" are: 1 no undownloaded images remain, 2 API failure, 3 network error,
 * 4 storage disabled, 5 request has no items.
 */
class GetUnDownloadedImageUrlworker(context: Context, params: WorkerParameters) :
    ListenableWorker(context, params), ImageDownloadListener {
    private val appContext: Context
    private val database: DbHelper
    private var pageStatus: Int? = null
    private var albumId: String? = null
    private var resultFuture: SettableFuture<Result>? = null
    private var storageEnabled: Boolean? = null

    @SuppressLint("RestrictedApi")
    override fun startWork(): ListenableFuture<Result> {
        // A new future is made for each run. The API callbacks and onImageDownloaded complete it
        // later, so startWork can return it while it is still pending.
        resultFuture = SettableFuture.create<Result>()
            this.pageStatus = inputData.getInt("page_status", 0)
            this.albumId = inputData.getString("id")
            // Storage is treated as enabled when the input does not say otherwise.
            this.storageEnabled = inputData.getBoolean("storage", true)
        Logger.log("GetUnDownloadedImageUrlworkerStorage ","$storageEnabled")

        try {
            if (storageEnabled!!)
                fetchUndownloadedImages()
            else {
                resultFuture!!.set(Result.success(buildResultData(4)))

            }

        } catch (e: Exception) {
            resultFuture!!.set(Result.failure())
        }
        return resultFuture!!
    }

    private fun fetchUndownloadedImages(){
        val requestParams = ImageResultQueries.buildRequest(database, albumId!!)
        // The built request is round-tripped through Gson only to read its items before deciding
        // whether to call the API.
        val apiResult: AlbumImagesResponse = Gson().fromJson(requestParams.toString(), AlbumImagesResponse::class.java)
        Logger.log("GetUnDownloadedImageUrlworker 1 ","$apiResult   $pageStatus  $albumId ")

        // The check is == false, so null items are handled the same as an empty list and give code
        // 5 without a network call.
        if (apiResult.items()?.isEmpty() == false)
            ImageApi(applicationContext!!).request("albums/image",requestParams,ImageResponse::class.java,object :
                ApiCallback {
                @SuppressLint("RestrictedApi")
                override fun onSuccess(resultCode: Int, response: Any) {
                    this@GetUnDownloadedImageUrlworker.onSuccess(response)

                }

                @SuppressLint("RestrictedApi")
                override fun onNetworkError(resultCode: Int) {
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
        val apiResult: ImageResponse = response as ImageResponse
        Logger.log("DownloadImagesActivity :", "inside onSuccess 1")
        apiResult.process()
        // Nothing handles the response past this point; this path always fails with a null dereference.
        throw NullPointerException()
    }

    private fun buildResultData(resultCode: Int): Data {
        return Data.Builder().putInt("update_image", resultCode).build()
    }
    @SuppressLint("RestrictedApi")
    override fun onImageDownloaded(imageUrl: String, bmp: Bitmap) {
            val cursor = ImageResultQueries.queryUndownloaded(database, albumId!!)
        // The future completes only once no undownloaded rows remain. Until then each downloaded
        // image leaves it pending.
        if (
            cursor.count == 0) {

            Logger.log("GetUnDownloadedImageUrlworker :", "inside setPercent if")
            resultFuture!!.set(Result.success(buildResultData(1)))
        } else {
            Logger.log("GetUnDownloadedImageUrlworker :", "inside setPercent if else")

        }
    }

    init {
        appContext = context
        database = DbHelper.getOrCreateInstance(context)
    }
}
