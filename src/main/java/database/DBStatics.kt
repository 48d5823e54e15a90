/*
 * Gives the fixed strings stored in the connector table's able_type and tag columns, so queries
 * and writes agree on them.
 */
package database

/** Values of the connector table's able_type and tag columns. */
object DBStatics {
    /** Able type of album images: their connector's able_code is an order code. */
    fun albumAbleType(): String = "order"

    fun albumTag(): String = "album"

    /** Able type of the album's own files (music, studio cover): their able_code is the album code. */
    fun fileAbleType(): String = "album"

    fun fileTag(): String = "music"

    fun allFilesTag(): String = "studio_cover"
}
