package com.nordaria.reader.reader

/** Writes the annotated PDF back to its file. */
internal class ScheduleFileSaveTask(
    private val viewModel: PdfReaderViewModel,
) {
    suspend fun run() {
        // Saves immediately; any delay or batching is left to whoever runs this task.
        viewModel.saveFileNow()
    }
}
