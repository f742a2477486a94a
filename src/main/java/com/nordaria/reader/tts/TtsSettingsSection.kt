/*
 * Builds a settings section that loads saved translation and speech preferences once into
 * remembered Compose state, shows them as chips and a switch, and on each tap updates that state
 * and persists the new value through TranslateSettings or TtsSettings. TtsSettingsSection lays out
 * the translation target picker, the speak-on-lookup switch and then ProfileSettings twice, once
 * for the word profile and once for the sentence profile. Chip highlighting compares the
 * remembered value with each option, so a chip only shows as selected after its onClick has
 * written the state.
 */
package com.nordaria.reader.tts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nordaria.reader.R
import com.nordaria.reader.reader.SettingSwitch
import com.nordaria.reader.translate.TranslateSettings

/** Translation target, the speak-on-lookup toggle and per-profile English, Burmese and Thai voice
 * and speed pickers. The voice chips come from the Edge voices listed by EdgeSpeech. */
@Composable
fun TtsSettingsSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The stored value is read only on first composition, so a change saved elsewhere while this
    // section stays composed is not shown here.
    val speakOnLookup = remember { mutableStateOf(TtsSettings.speakOnLookup(context)) }

    Column(modifier) {
        TranslateTargetSetting()
        Text(
            stringResource(R.string.tts_settings),
            Modifier.padding(top = 20.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        SettingSwitch(
            stringResource(R.string.tts_speak_on_lookup),
            speakOnLookup.value,
        ) {
            // Setting the local state makes the switch redraw in its new position; the preference
            // write in the next step is what makes the choice outlast this screen.
            speakOnLookup.value = it
            TtsSettings.setSpeakOnLookup(context, it)
        }

        // The two calls sit at different call sites, so each gets its own remembered voice and
        // rate state and reads and writes only its own profile.
        ProfileSettings(stringResource(R.string.tts_profile_word), TtsSettings.Profile.WORD)
        ProfileSettings(stringResource(R.string.tts_profile_sentence), TtsSettings.Profile.SENTENCE)
    }
}

@Composable
private fun TranslateTargetSetting() {
    val context = LocalContext.current
    // The target is kept as its code, so selection compares codes rather than target objects.
    val targetCode = remember { mutableStateOf(TranslateSettings.target(context).code) }
    Text(
        stringResource(R.string.translate_target),
        Modifier.padding(top = 20.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // If the saved code matches no entry in targets, every chip renders unselected until one
        // is tapped.
        TranslateSettings.targets.forEach { target ->
            FilterChip(
                selected = targetCode.value == target.code,
                onClick = {
                    targetCode.value = target.code
                    TranslateSettings.setTarget(context, target.code)
                },
                label = { Text(target.label) },
            )
        }
    }
}

@Composable
private fun ProfileSettings(title: String, profile: TtsSettings.Profile) {
    val context = LocalContext.current
    // Each language keeps a separate voice id for this profile; a saved id that matches no listed
    // option leaves that row with nothing selected.
    val englishVoice = remember {
        mutableStateOf(TtsSettings.voiceId(context, EdgeSpeech.Language.ENGLISH, profile))
    }
    val burmeseVoice = remember {
        mutableStateOf(TtsSettings.voiceId(context, EdgeSpeech.Language.BURMESE, profile))
    }
    val thaiVoice = remember {
        mutableStateOf(TtsSettings.voiceId(context, EdgeSpeech.Language.THAI, profile))
    }
    // Speed is stored per profile, so the word and sentence profiles can play at different rates.
    val rate = remember { mutableStateOf(TtsSettings.rate(context, profile)) }

    Text(
        title,
        Modifier.padding(top = 12.dp, bottom = 2.dp),
        style = MaterialTheme.typography.labelLarge,
    )

    // English: Edge voices plus the installed device voice.
    Text(
        stringResource(R.string.tts_english_voice),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        EdgeSpeech.voices(EdgeSpeech.Language.ENGLISH).forEach { voice ->
            FilterChip(
                selected = englishVoice.value == voice.id,
                onClick = {
                    englishVoice.value = voice.id
                    TtsSettings.setVoiceId(context, voice.id, EdgeSpeech.Language.ENGLISH, profile)
                },
                label = { Text(voice.label) },
            )
        }
        // This chip uses the DEVICE_VOICE value and is saved through the same setVoiceId call as
        // the Edge voices, so English is the only row offering a choice beyond the Edge list.
        FilterChip(
            selected = englishVoice.value == TtsSettings.DEVICE_VOICE,
            onClick = {
                englishVoice.value = TtsSettings.DEVICE_VOICE
                TtsSettings.setVoiceId(
                    context,
                    TtsSettings.DEVICE_VOICE,
                    EdgeSpeech.Language.ENGLISH,
                    profile,
                )
            },
            label = { Text(stringResource(R.string.tts_device_voice)) },
        )
    }

    Text(
        stringResource(R.string.tts_burmese_voice),
        Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Burmese has only Edge voices; if voices returns an empty list, the row shows its label with
    // no chips.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        EdgeSpeech.voices(EdgeSpeech.Language.BURMESE).forEach { voice ->
            FilterChip(
                selected = burmeseVoice.value == voice.id,
                onClick = {
                    burmeseVoice.value = voice.id
                    TtsSettings.setVoiceId(context, voice.id, EdgeSpeech.Language.BURMESE, profile)
                },
                label = { Text(voice.label) },
            )
        }
    }

    Text(
        stringResource(R.string.tts_thai_voice),
        Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Thai behaves like Burmese: only Edge voices, selected by exact id match.
        EdgeSpeech.voices(EdgeSpeech.Language.THAI).forEach { voice ->
            FilterChip(
                selected = thaiVoice.value == voice.id,
                onClick = {
                    thaiVoice.value = voice.id
                    TtsSettings.setVoiceId(context, voice.id, EdgeSpeech.Language.THAI, profile)
                },
                label = { Text(voice.label) },
            )
        }
    }

    Text(
        stringResource(R.string.tts_speed),
        Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection uses exact Float equality, so a saved rate such as 1.1 highlights no chip. In
        // the label, 1f is special-cased to print "1×" because string interpolation would give
        // "1.0×"; 0.75f prints "0.75×" and 2f prints "2.0×".
        listOf(0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f).forEach { speed ->
            FilterChip(
                selected = rate.value == speed,
                onClick = {
                    rate.value = speed
                    TtsSettings.setRate(context, speed, profile)
                },
                label = { Text(if (speed == 1f) "1×" else "$speed×") },
            )
        }
    }
}
