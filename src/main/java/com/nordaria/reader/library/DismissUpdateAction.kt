/*
 * Wraps the view model's update dismissal as a plain no-argument callback.
 */
package com.nordaria.reader.library

internal class DismissUpdateAction(
    private val viewModel: LibraryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUpdate()
    }
}
