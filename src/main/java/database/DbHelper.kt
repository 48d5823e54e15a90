package database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import helpers.Logger

class DbHelper(private var context: Context?) {

    /**
     * Throws if context is null. The database is opened once, here, at construction.
     */
    private val dbPath: String = context!!.getDatabasePath("galleryFlutter.db").path

    /** The database opened for reading and writing. */
    private var database: SQLiteDatabase = SQLiteDatabase.openDatabase(
        dbPath, null, SQLiteDatabase.OPEN_READWRITE
    )

    /** Returns the database used for writing. */
    fun getWritableDatabase(): SQLiteDatabase {
        return writableDatabase
    }

    /**
     * All three properties point to the same SQLiteDatabase, so reads and writes share one
     * connection. Each one copies the property declared above it, so this declaration order must
     * be kept.
     */
    private var writableDatabase = database
    private var readableDatabase = writableDatabase

    /**
     * Always reports the category as enabled.
     */
    @SuppressLint("Range")
    fun isCategoryEnabled (categoryId: String): Boolean{
        return true
    }

    /**
     * Returns true if login is not required for the event with the given code.
     */
    @SuppressLint("Range")
    fun isLoginNotRequired (eventCode: String): Boolean{
        val cursor = writableDatabase.query(
            "events",
            arrayOf("login_required"),
            "code=?",
            arrayOf(eventCode),
            null,
            null,
            null
        )
        // Only the first matching event row is read. A login_required value of 0 means no login.
        // Any other value, including 1, or no row for eventCode, means login is required.
        return cursor.use { it.moveToFirst() && it.getInt(it.getColumnIndex("login_required")) == 0 }
    }

    /** Runs an empty query on the readable database; the event id is not used. */
    fun queryEventCursor(eventId: String) : Cursor{
        return readableDatabase.rawQuery("", null)
    }

    /**
     * Returns a cursor with attributes of downloaded files of an album that has the given code. That said, compares files of an album
     * with files of orders and only downloaded ones are returned.
     */
    fun queryDownloadedFiles(albumCode: String) : Cursor{
        // Only files with downloaded = 1 are returned. A file whose flag is neither 0 nor 1 shows
        // up in queryAlbumFiles but in neither this query nor the downloaded = 0 queries.
        val queryString = "SELECT " +
                "jvtFiles.code, " +
                "jvtFiles.name, " +
                "jvtFiles.size" +
                " from jvt_files jvtFiles" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON jvtFiles.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.albumAbleType()}\"" +
                " /*AND jvtFileConnectors.tag = \"${DBStatics.albumTag()}\"*/" +
                " AND jvtFiles.downloaded = 1" +
                " INNER JOIN orders orde" +
                " ON jvtFileConnectors.able_code = orde.code" +
                " AND orde.album_code = ?" +
                " ORDER BY orde.priority DESC"
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode))
    }

    /**
     * Returns a cursor with attributes of files of an album that has the given code. That said, compares files of an album
     * with files of orders, whether they are downloaded or not.
     */
    fun queryAlbumFiles(albumCode: String) : Cursor{
        // Inner joins drop files that have no connector of the album able type, or no order for
        // the album. One row comes back per matching connector and order pair, not per distinct
        // file. The tag filter is inside an SQL comment, so connectors of any tag match.
        val queryString = "SELECT " +
                "jvtFiles.code, " +
                "jvtFiles.name, " +
                "jvtFiles.size" +
                " from jvt_files jvtFiles" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON jvtFiles.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.albumAbleType()}\"" +
                " /*AND jvtFileConnectors.tag = \"${DBStatics.albumTag()}\"*/" +
                " INNER JOIN orders orde" +
                " ON jvtFileConnectors.able_code = orde.code" +
                " AND orde.album_code = ?" +
                " ORDER BY orde.priority DESC"
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode))
    }

    /**
     * Returns a cursor with attributes of undownloaded files with mode of an album that has the given code. That said, compares files
     * of an album with files of orders and only files that are not downloaded are returned.
     */
    fun queryUndownloadedFilesWithMode(albumCode: String) : Cursor{
        val queryString = "SELECT " +
                "jvtFiles.code, " +
                "jvtFiles.name, " +
                "jvtFiles.size, " +
                "jvtFiles.mode" +
                " from jvt_files jvtFiles" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON jvtFiles.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.albumAbleType()}\"" +
                " /*AND jvtFileConnectors.tag = \"${DBStatics.albumTag()}\"*/" +
                " AND jvtFiles.downloaded = 0" +
                " INNER JOIN orders orde" +
                " ON jvtFileConnectors.able_code = orde.code" +
                " AND orde.album_code = ?" +
                " ORDER BY orde.priority DESC"
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode))
    }

    /** Sets the downloaded status for a specific JVT File. */
    fun setFileDownloaded(downloaded: Int, url: String) {
        val values = ContentValues()
        values.put("downloaded", downloaded)
        // Rows are matched on the name column, using the value passed as url. Every file row with
        // that name is updated.
        writableDatabase.update(
            "jvt_files",
            values,
            "name=?",
            arrayOf(url)
        )
    }

    /** Sets the music download status for a given music id. */
    fun updateMusicDownloadStatus(musicId: Int, newStatus: Int) {
        val values = ContentValues()
        values.put("download_status", newStatus)
        writableDatabase.update(
            "album_musics",
            values,
            "music_id=?",
            arrayOf(musicId.toString())
        )
    }

    /** Deletes a music with the given Id. */
    fun deleteMusic(musicId: Int) {
        writableDatabase.delete("album_musics", "music_id=?", arrayOf(musicId.toString()))
    }

    /** Sets the downloaded status for a specific JVT File. */
    fun setFileDownloadedState(downloaded: Int, url: String) {
        val values = ContentValues()
        values.put("downloaded", downloaded)
        writableDatabase.update(
            "jvt_files",
            values,
            "name=?",
            arrayOf(url)
        )
    }

    /**
     * Returns a cursor with attributes of an album that has the given ID.
     */
    fun queryAlbum(albumId: String) : Cursor{
        return writableDatabase.query(
            "albums",
            arrayOf(
                "event_code",
                "size",
                "type",
            ),
            "code=? ",
            arrayOf(albumId),
            null,
            null,
            null
        )
    }

    /**
     * Returns a cursor with attributes of files connected to the given album code through the connector table,
     * filtered by the file able type and tag.
     */
    fun queryAlbumFilesByTag(albumCode: String) : Cursor{

        // Connectors are matched directly on able_code with the file able type and tag, with no
        // join to orders.
        val queryString = "SELECT " +
                "files.code, " +
                "files.name, " +
                "files.size" +
                " from jvt_files files" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON files.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.fileAbleType()}\"" +
                " AND jvtFileConnectors.tag = \"${DBStatics.fileTag()}\"" +
                " AND jvtFileConnectors.able_code = ?"
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode))
    }


    /**
     * Returns a cursor with attributes of files of an album that has the given code. That said, compares files of an album
     * with files of orders, whether they are downloaded or not.
     */
    fun queryAlbumFilesOrdered(albumCode: String) : Cursor {
        val queryString = "SELECT " +
                "jvtFiles.code, " +
                "jvtFiles.name, " +
                "jvtFiles.size" +
                " from jvt_files jvtFiles" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON jvtFiles.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.albumAbleType()}\"" +
                " /*AND jvtFileConnectors.tag = \"${DBStatics.albumTag()}\"*/" +
                " INNER JOIN orders orde" +
                " ON jvtFileConnectors.able_code = orde.code" +
                " AND orde.album_code = ?" +
                " ORDER BY orde.priority DESC"
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode))
    }


    /**
     * Returns a cursor with code, name, size, extension and downloaded state of files connected to the given album code,
     * filtered by the file able type and tag.
     */
    fun queryAlbumFileDetails(albumCode: String) : Cursor? {

        val queryString = "SELECT " +
                "files.code, " +
                "files.name, " +
                "files.size, " +
                "files.extension, " +
                "files.downloaded" +
                " from jvt_files files" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON files.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.fileAbleType()}\"" +
                " AND jvtFileConnectors.tag = \"${DBStatics.fileTag()}\"" +
                " AND jvtFileConnectors.able_code = ?"
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode))
    }

    /** Returns the code of the first file connected to the given album code, or an empty string if there is none. */
    @SuppressLint("Range")
    fun getFirstFileCode(albumCode: String): String? {
        var fileCode: String? = ""
        val queryString = "SELECT " +
                "files.code" +
                " from jvt_files files" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON files.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.fileAbleType()}\"" +
                " AND jvtFileConnectors.tag = \"${DBStatics.fileTag()}\"" +
                " AND jvtFileConnectors.able_code = ?"

        // There is no ORDER BY, so "first" is whichever row SQLite returns first.
        val cursor = writableDatabase.rawQuery(queryString, arrayOf(albumCode))

        // The empty string stays as the result when nothing matches. getString can still return
        // null for a NULL code, which is why the return type is nullable.
        if (cursor.count > 0 && cursor.moveToFirst()) {
            fileCode = cursor.getString(cursor.getColumnIndex("code"))
        }
        cursor.close()

        return fileCode
    }

    /**
     * Returns true if the album has any files connected to its orders. Errors are treated as no files.
     */
    fun hasAlbumFiles(albumCode: String) : Boolean {
        var hasFiles = false
        try {
            // Any exception, such as an SQL error, leaves hasFiles false.
            if (queryAlbumFiles(albumCode).use { it.count } > 0) {
                hasFiles = true
            }
        }
        catch (e: Exception) {
        }
        return hasFiles
    }

    /** Returns the total size of an album in MBs, or 1 if the size is 0. */
    @SuppressLint("Range")
    fun getAlbumSizeInMb(albumCode: String): Int {

        // Same joins as queryAlbumFiles. A file linked to the album through several orders appears
        // once per order, and its size is added each time.
        val queryString = "SELECT " +
                "jvtFiles.code, " +
                "jvtFiles.name, " +
                "jvtFiles.size" +
                " from jvt_files jvtFiles" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON jvtFiles.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.albumAbleType()}\"" +
                " /*AND jvtFileConnectors.tag = \"${DBStatics.albumTag()}\"*/" +
                " INNER JOIN orders orde" +
                " ON jvtFileConnectors.able_code = orde.code" +
                " AND orde.album_code = ?" +
                " ORDER BY orde.priority DESC"
        val cursor = writableDatabase.rawQuery(queryString, arrayOf(albumCode))

        var totalSize = 0L
        var size: Long

        // The do-while reads a row before checking for more, so it must only run when at least one
        // row exists.
        if (cursor.count != 0) {
            cursor.moveToFirst()

            do {
                // Sizes are read and summed as Long, so albums past 2 GiB add up too.
                size = cursor.getLong(cursor.getColumnIndex("size"))
                totalSize += size
            } while (cursor.moveToNext())
        }
        cursor.close()

        if (totalSize != 0L) {
            // Integer division with truncation. A total of 5,000,000 gives 4, and any total from 1
            // to 1,048,575 gives 0, while a total of exactly 0 returns 1 below.
            return (totalSize / 1024 / 1024).toInt()
        }

        return 1
    }

    /**
     * Returns a cursor with name, extension and order image type of files of an album that has the given code,
     * ordered by order priority.
     */
    fun queryAlbumImageInfo(albumCode: String) : Cursor {

        val queryString = "SELECT " +
                "jvtFiles.name, " +
                "jvtFiles.extension, " +
                "orde.image_type" +
                " from jvt_files jvtFiles" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON jvtFiles.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.albumAbleType()}\"" +
                " /*AND jvtFileConnectors.tag = \"${DBStatics.albumTag()}\"*/" +
                " INNER JOIN orders orde" +
                " ON jvtFileConnectors.able_code = orde.code" +
                " AND orde.album_code = ?" +
                " ORDER BY orde.priority DESC"
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode))

    }

    /**
     * Returns a cursor with names of undownloaded files of an album that has the given album code.
     */
    fun queryUndownloadedFileNames(albumCode: String): Cursor {

        val queryString = "SELECT " +
                "jvtFiles.name" +
                " from jvt_files jvtFiles" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON jvtFiles.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.albumAbleType()}\"" +
                " /*AND jvtFileConnectors.tag = \"${DBStatics.albumTag()}\" */AND jvtFiles.downloaded = 0" +
                " INNER JOIN orders orde" +
                " ON jvtFileConnectors.able_code = orde.code" +
                " AND orde.album_code = ?" +
                " ORDER BY orde.priority DESC"
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode))

    }

    /**
     * Returns true if no file of the album is left to download.
     */
    fun hasNoUndownloadedFileNames(albumCode: String): Boolean {
        return queryUndownloadedFileNames(albumCode).use { it.count } == 0
    }

    @SuppressLint("Range")
    fun getCompletedAlbumOriginalImageUrl(imageName: String): String? {

        Logger.d("DbHelper:", "getCompletedAlbumOriginalImageUrl() end")
        // The imageName is never read, and the result is always an empty string.
        return ""
    }

    /** Returns the number of files of an album that has the given code. */
    fun countAlbumFiles(albumCode:String): Int {
        val cursor = queryAlbumFiles(albumCode)
        val result = cursor.use { it.count }
        return result
    }

    /** Returns true if all image files of an album are downloaded, even if an album has no files or order for it. */
    fun isAlbumFullyDownloaded(albumCode: String): Boolean {
        val downloadedFiles  = queryDownloadedFiles(albumCode)
        val downloadedFilesCount = downloadedFiles.use { it.count }
        val allFiles = queryAlbumFiles(albumCode)
        val allFilesCount = allFiles.use { it.count }
        // Both counts come from the same joins and differ only in the downloaded filter. An album
        // with no matching rows gives 0 == 0 and counts as fully downloaded.
        return downloadedFilesCount == allFilesCount
    }

    /**
     * Returns true if no file of the album is left to download.
     */
    fun hasNoUndownloadedFiles(albumCode: String): Boolean {
        val queryString = "SELECT " +
                "jvtFiles.code, " +
                "jvtFiles.name, " +
                "jvtFiles.size" +
                " from jvt_files jvtFiles" +
                " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                " ON jvtFiles.code = jvtFileConnectors.jvt_file_code" +
                " AND jvtFileConnectors.able_type = \"${DBStatics.albumAbleType()}\"" +
                " /*AND jvtFileConnectors.tag = \"${DBStatics.albumTag()}\"*/" +
                " AND jvtFiles.downloaded = 0" +
                " INNER JOIN orders orde" +
                " ON jvtFileConnectors.able_code = orde.code" +
                " AND orde.album_code = ?" +
                " ORDER BY orde.priority DESC"
        // Same result as hasNoUndownloadedFileNames, using a query with more columns.
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode)).use { it.count } <= 0
    }

    /**
     * Does nothing; the URLs are not stored.
     */
    fun saveImageUrls(imageInfoId: Int, originalUrl: String, thumbUrl: String) {
    }

    /** Returns a cursor with the name of the event that has the given code. */
    fun queryEvent(eventCode:String): Cursor {
        return writableDatabase.query(
            "events",
            arrayOf("name"),
            "code=?",
            arrayOf(eventCode),
            null,
            null,
            null)
    }

    /** Returns name of an event that has the given code, or an empty string if there is none. */
    @SuppressLint("Range")
    fun getEventName(eventCode: String): String {
        var name = ""
        val cursor = queryEvent(eventCode)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            // If several events share the code, the name from the last row is kept.
            do {
                name = cursor.getString(cursor.getColumnIndex("name"))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return name
    }

    /** Returns the type of an event that has the given code. */
    fun queryEventType(eventCode: String) : Cursor{
        return writableDatabase.query(
            "events",
            arrayOf("type"),
            "code=?",
            arrayOf(eventCode),
            null,
            null,
            null
        )
    }

    /** Runs an empty query on the readable database. */
    fun queryReadableRaw() : Cursor{
        return readableDatabase.rawQuery("", null)
    }
        /**
         * Returns a cursor with attributes of all files connected through the connector table with the shared tag.
         */
        fun queryAllFilesByTag(): Cursor? {
            val queryString = "SELECT " +
                    "files.code, " +
                    "files.name, " +
                    "files.size, " +
                    "files.extension, " +
                    "files.downloaded" +
                    " from jvt_files files" +
                    " INNER JOIN jvt_file_connectors jvtFileConnectors" +
                    " ON files.code = jvtFileConnectors.jvt_file_code" +
                    " AND jvtFileConnectors.tag = \"${DBStatics.allFilesTag()}\""
            return writableDatabase.rawQuery(queryString, null)
        }



    /** Returns the share link of the event that has the given code, or an empty string if there is none. */
    fun getEventShareLink(eventCode: String): String {
        val cursor = writableDatabase.query(
            "events", arrayOf("share_link"), "code=?", arrayOf(eventCode), null, null, null
        )
        return cursor.use { if (it.moveToFirst()) it.getString(0) ?: "" else "" }
    }

    /** Returns a cursor with code, name, size, mode, url and downloaded state of the album's music. */
    fun getMusicCursor(albumCode: String): Cursor {
        val queryString = "SELECT files.code, files.name, files.size, files.mode, files.url," +
                " musics.download_status AS downloaded" +
                " from album_musics musics" +
                " INNER JOIN jvt_files files ON files.code = musics.music_id" +
                " WHERE musics.album_code = ?"
        return writableDatabase.rawQuery(queryString, arrayOf(albumCode))
    }

    /** Returns a cursor with the url and extension of the file that has the given name. */
    fun queryFile(name: String): Cursor {
        return writableDatabase.query(
            "jvt_files", arrayOf("url", "extension"), "name=?", arrayOf(name), null, null, null
        )
    }

    /** Stores a fresh url for the file that has the given code. */
    fun updateFileUrl(fileCode: Int, url: String) {
        val values = ContentValues()
        values.put("url", url)
        writableDatabase.update("jvt_files", values, "code=?", arrayOf(fileCode.toString()))
    }

    companion object {
        /**
         * Instance available only after getOrCreateInstance is used.
         */
        fun getInstance(): DbHelper? {
            // Returns null until getOrCreateInstance or setInstance has stored an instance.
            return instance
        }

        /**
         * Sets the (central) database instance.
         */
        fun setInstance(dbInstance: DbHelper?) {
            // Passing null clears the shared instance, so the next getOrCreateInstance builds a
            // new one and opens the database again.
            instance = dbInstance
        }

        /**
         * Returns the shared instance, creating it on first use.
         */
        @Synchronized
        fun getOrCreateInstance(context: Context): DbHelper {
            // The context is used only when no instance exists yet. Later contexts are ignored,
            // and the first one is kept by the instance for as long as it lives.
            val dbInstance = getInstance()
            if (dbInstance == null) {
                setInstance(DbHelper(context))
            }
            // A non-null instance was either already stored or set just above, so the cast holds.
            return getInstance() as DbHelper
        }

        private var instance: DbHelper? = null
    }
}
