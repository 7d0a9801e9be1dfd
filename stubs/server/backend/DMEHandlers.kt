package backend

/** The stand-in backend's handlers for the APIs whose answer depends on the request's params. */
object DMEHandlers {
    val all: Map<String, Handler> = mapOf()
}
