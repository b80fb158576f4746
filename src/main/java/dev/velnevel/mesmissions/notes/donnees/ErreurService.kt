package dev.velnevel.mesmissions.notes.donnees

/**
 * Une erreur du service, avec un indice sur sa nature (jeton refusé, serveur
 * injoignable).
 */
class ErreurService(
    message: String,
    val jetonRefuse: Boolean = false,
    val injoignable: Boolean = false,
    cause: Throwable? = null,
) : Exception(message, cause)
