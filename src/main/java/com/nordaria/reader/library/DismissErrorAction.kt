/*
 * Wraps the view model's error dismissal as a plain no-argument callback.
 */
package com.nordaria.reader.library

internal class DismissErrorAction(
    private val viewModel: LibraryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
