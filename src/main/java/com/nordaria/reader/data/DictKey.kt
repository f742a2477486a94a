package com.nordaria.reader.data

/**
 * Passphrase of the bundled dictionary: it decrypts assets/dictionary.db.enc and keys the
 * SQLCipher copy made from it (build/make-dictionary.py encrypts with the same one).
 */
object DictKey {
    /**
     * Changing this string alone leaves the shipped encrypted asset undecryptable.
     */
    fun get(): String = "nordaria-dict-30:lamplight-harbour-7319"
}
