package dev.velnevel.mesmissions.notes.donnees

/** Ce que l'appareil retient de sa liaison au serveur. */
interface EtatAppareil {
    /**
     * All three are writable, and this interface enforces no format or non-empty value.
     */
    var adresseServeur: String
    var jeton: String?
    var nomAppareil: String
}
