/*
 * Renders a static About block as a top-aligned Compose column: a heading, a fixed version label,
 * and two tappable lines that open the website and the privacy page. Both taps go through openUrl,
 * which hands the address to whichever app handles a VIEW intent and shows a long toast if
 * starting that activity throws.
 */
package com.nordaria.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private const val PRIVACY_URL = "https://support.app.example/privacy"
private val WEBSITE_URL = "https://www.app.example"

@Composable
fun AboutSection(modifier: Modifier = Modifier) {
    // Read during composition so the click lambdas, which run later outside composition, can still
    // start activities and show toasts.
    val context = LocalContext.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.about),
            modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleSmall
        )
        // The version is a literal, so it has to be edited by hand whenever the release number
        // changes.
        Text(
            text = "myanRead v0.1.0.30",
            style = MaterialTheme.typography.bodySmall
        )
        // clickable comes before padding, so the 4dp top gap is part of the tap area.
        Text(
            text = "🌐 www.app.example",
            modifier = Modifier
                .clickable { openUrl(context, WEBSITE_URL) }
                .padding(top = 4.dp),
            color = MaterialTheme.colorScheme.primary
        )
        Text(
            text = stringResource(id = R.string.privacy_policy),
            modifier = Modifier.clickable { openUrl(context, PRIVACY_URL) },
            color = MaterialTheme.colorScheme.primary
        )
    }
}

// Opens the URL in an external app; shows a toast if no activity can handle it.
internal fun openUrl(context: Context, url: String) {
    // runCatching catches any throwable from startActivity, for example when no installed app
    // handles the URI, so a tap never crashes the screen.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        // Reuses the update_open_failed message rather than a string written for this screen.
        Toast.makeText(context, context.getString(R.string.update_open_failed), Toast.LENGTH_LONG)
            .show()
    }
}
