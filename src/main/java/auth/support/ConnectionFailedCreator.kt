package auth.support

/** A discovery-list server with its ping and status, as AuthUtils.toJsonMap renders it. */
data class ConnectionFailedCreator(
    val id: Int,
    val name: String,
    val name_en: String,
    val connectionFailed: List<ErrorMessageLocalizer>,
    val ping: Int,
    val status: String
)
