package model

/** One album image: its order's image type, the file name and its extension. */
data class ImageItem(val imageType: Int, val name: String, val extension: String)
