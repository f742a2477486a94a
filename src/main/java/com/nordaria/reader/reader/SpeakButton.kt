package com.nordaria.reader.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import com.nordaria.reader.App
import com.nordaria.reader.tts.Speaker

/**
 * Speak button for the utterance named [key]. While that utterance is loading, playing or paused
 * the button pauses, resumes or stops it through [App.speaker]; otherwise it runs [onClick], which
 * starts the speech.
 */
@Composable
fun SpeakButton(key: String, label: String, onClick: () -> Unit) {
    val speaker = (LocalContext.current.applicationContext as App).speaker
    val speech by speaker.state.collectAsState()
    // Only the button whose key is the active utterance follows the speaker's state. Every other
    // speak button keeps the speaker icon and starts its own speech.
    val mine = speaker.isActive(key)
    // A tap on the active utterance goes to toggle, never to onClick, so it does not start that
    // speech again.
    IconButton(onClick = { if (mine) speaker.toggle() else onClick() }) {
        // Checked in order: loading, then paused (play resumes), then pausable (pause), and
        // otherwise stop.
        val icon = when {
            !mine -> Icons.AutoMirrored.Filled.VolumeUp
            speech.phase == Speaker.Phase.LOADING -> Icons.Filled.HourglassEmpty
            speech.phase == Speaker.Phase.PAUSED -> Icons.Filled.PlayArrow
            speech.canPause -> Icons.Filled.Pause
            else -> Icons.Filled.Stop
        }
        Icon(icon, contentDescription = label)
    }
}
