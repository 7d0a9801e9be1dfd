package backend

/** The stand-in backend's handlers for the APIs whose answer depends on the request's params. */
object SharedHandlers {
    // GetAnnouncements, GetCalendarOfEvents, GetContactInfo and GetDisasterResources take only the Jurisdiction,
    // which StubBackend itself looks up: they need no handler.
    val all: Map<String, Handler> = mapOf()
}
