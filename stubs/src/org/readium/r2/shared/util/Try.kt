// Stand-in for Readium's org.readium.r2.shared.util.Try (readium-shared): the result of an
// operation that can fail, as the app's callers match it (Success.value / Failure.value).
package org.readium.r2.shared.util

/**
 * Has no getOrNull or map, unlike Readium's Try.
 */
sealed class Try<out S, out F> {
    class Success<out S>(val value: S) : Try<S, Nothing>()
    class Failure<out F>(val value: F) : Try<Nothing, F>()
}
