package com.nordaria.reader

/**
 * Only two tabs exist, and the enum is private to this file.
 */
private enum class HomeTab { BOOKS, DICTIONARY }
