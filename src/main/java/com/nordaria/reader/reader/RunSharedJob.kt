package com.nordaria.reader.reader

import kotlinx.coroutines.sync.withLock

// Runs `work()` and then, whether it returned or threw, removes the
// `inFlight` entry for `key` while holding `inFlightLock`. A failed call
// therefore does not leave the key registered; its exception is rethrown.
suspend fun runSharedJob(
  work: () -> Any?,
  model: PdfReaderViewModel,
  key: String,
): Any? = try {
  // work is a plain function, not suspending, so it runs to completion on the calling coroutine
  // before cleanup.
  work()
} finally {
  // Removal goes through the same lock as registration, so concurrent callers never see a
  // half-updated map.
  model.inFlightLock.withLock { model.inFlight.remove(key) }
}
