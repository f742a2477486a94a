package com.nordaria.reader.library

// Default item key: no explicit key for any item.
internal object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
