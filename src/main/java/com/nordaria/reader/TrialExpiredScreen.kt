package com.nordaria.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.nordaria.reader.library.LibraryViewModel
import com.nordaria.reader.library.UpdateOffer

/** Shown instead of the library once the trial has ended: the expiry and the update offer. */
@Composable
fun TrialExpiredScreen(vm: LibraryViewModel) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.trial_expired_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.trial_expired, Trial.expiryDateText), textAlign = TextAlign.Center)
        UpdateOffer(vm)
    }
}
