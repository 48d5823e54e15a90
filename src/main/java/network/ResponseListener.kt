package network

/** Answers of a FolderController request, on the main thread, tagged with the request's code. */
interface ResponseListener {
    /** A 2xx answer, parsed into the request's response class. */
    fun onSuccess(requestCode: Int, response: Any)

    /** No answer: the connection failed. */
    fun onError(requestCode: Int)

    /** Any other HTTP status, with the answer's body. */
    fun onFailure(requestCode: Int, response: Any)
}
