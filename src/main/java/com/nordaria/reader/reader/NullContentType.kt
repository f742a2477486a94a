/*
 * A content-type function that returns null for every item it is given.
 */
package com.nordaria.reader.reader

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
