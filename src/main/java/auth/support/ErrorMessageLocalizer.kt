package auth.support

/** One SR route of a discovery-list server, as AuthUtils.toJsonMap renders it. */
data class ErrorMessageLocalizer(val id: Int, val name: String, val encrypt_algo: String, val status: String)
