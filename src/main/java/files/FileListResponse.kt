package files

/** The jvt-files/index answer: each asked file's current url and status. */
class FileListResponse(val files: List<FileItem>) {
    /** status: 1 the file can be downloaded from url, 2 its file is missing, 3 it is no longer listed. */
    class FileItem(val id: Int, val url: String, val status: Int)
}
