/*
 * Runs one "albums/update" request for an album and stores the reply. The response object is
 * turned back into JSON, and its required size is checked against free space before it is saved
 * into the database and the app_flutter directory. startWork returns resultFuture immediately. One
 * of the listener callbacks completes it through setWorkResult, or Result.failure is set if
 * building the request throws.
 */
package `in`.pellevia.pellevia_flutter.worker

import albums.AlbumResponse
import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import database.DbHelper
import network.FolderController
import network.ResponseListener
import helpers.Logger
import parsing.ResponseParser
import keys.WorkKeys
import java.io.File
import java.util.HashMap

/**
 * Codes under "update_album" are: 1 saved, 2 API failure, 3 network error, 4 rejected by
 * Logger.hasSpaceForSize.
 */
class UpdateAlbumImagesWorker(context: Context, params: WorkerParameters) :
    ListenableWorker(context, params) {
    private val appContext: Context
    private val database: DbHelper
    /**
     * Created fresh in each startWork call. setWorkResult asserts it non-null, so the callbacks
     * rely on startWork having run first.
     */
    private var resultFuture: SettableFuture<Result>? =null

    @SuppressLint("RestrictedApi")
    override fun startWork(): ListenableFuture<Result> {
        // This is the app data directory plus "app_flutter", passed to ResponseParser.saveResponse as
        // the target directory.
        val cacheDir = File(applicationContext.getApplicationInfo().dataDir + "/app_flutter")
        resultFuture = SettableFuture.create<Result>()
        try {
            Logger.d("UpdateEventDetailsWorker 1","UpdateEventDetailsWorker")
            val requestParams: HashMap<String, String> = HashMap()
            // The page status is read and sent under the same key. The album code is read under
            // albumCodeInputKey but sent under albumCodeMapKey. A missing album code becomes the
            // text "null", because toString is called on the nullable result.
            requestParams[WorkKeys.pageStatusKey()] = inputData.getInt(WorkKeys.pageStatusKey(), 0).toString()
            requestParams[WorkKeys.albumCodeMapKey()] =inputData.getString(WorkKeys.albumCodeInputKey()).toString()
            FolderController(applicationContext).folderAlbumDownload("albums/update",requestParams,AlbumResponse::class.java,object :
                ResponseListener {
                override fun onSuccess(resultCode: Int, response: Any) {
                  // The parsed response is serialized again, so getRequiredSize and saveResponse
                  // both work from the same JSON text.
                  val jsonString =  Gson().toJson(response)
                    // Data is saved and 1 is reported only when Logger.hasSpaceForSize accepts
                    // the size it needs. Otherwise nothing is saved and 4 is reported.
                    if(Logger.hasSpaceForSize(applicationContext,ResponseParser.getRequiredSize(jsonString))){
                    ResponseParser.saveResponse(jsonString, getDatabase(), cacheDir)
                   setWorkResult(1)
                    }
                    else
                        setWorkResult(4)
                }

                override fun onError(resultCode: Int) {
                    setWorkResult(3)

                }

                override fun onFailure(resultCode: Int, response: Any) {
                    setWorkResult(2)
                }
            },1,false)

        } catch (e: Exception) {
            // Only exceptions thrown while startWork itself runs are caught here, and they end the
            // work with no output data.
            Logger.d("UpdateEventDetailsWorker 2",e.message.toString())
            resultFuture!!.set(Result.failure())
        }
        return resultFuture!!
    }

    fun buildOutputData(resultCode:Int): Data {
        return Data.Builder().putInt("update_album",resultCode).build()
    }

    @SuppressLint("RestrictedApi")
     fun setWorkResult(resultCode:Int){
        resultFuture!!.set(Result.success(buildOutputData(resultCode)))
    }

    /**
     * Gives the anonymous listener access to the database that init sets up.
     */
    fun getDatabase(): DbHelper {
        return database
    }

    init {
        appContext = context
        database = DbHelper.getOrCreateInstance(context)
    }
}
