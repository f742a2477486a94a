/*
 * Draws one labelled on/off row of the reader settings sheet, with the label on the left and the
 * switch on the right.
 */
package com.nordaria.reader.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A settings row: the label, then a switch. */
@Composable
fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all of the width left over, which keeps the switch against the right
        // edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The switch shows only the checked value it is given; a tap reports the new value through
        // onChange and changes what is shown only once the caller passes that value back.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
