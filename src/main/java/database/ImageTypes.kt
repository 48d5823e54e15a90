package database

/** Values of the orders table's image_type column. */
object ImageTypes {
    /** Two facing pages in one image, split into a left and a right half. */
    const val spreadImageType = 2
}
