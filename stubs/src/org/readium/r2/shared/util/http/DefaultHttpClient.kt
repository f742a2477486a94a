// Stand-in for Readium's org.readium.r2.shared.util.http.DefaultHttpClient (readium-shared). The
// app only builds it and hands it to the asset retriever and the parser; the books it opens are
// local files, so nothing here goes over HTTP.
package org.readium.r2.shared.util.http

class DefaultHttpClient
