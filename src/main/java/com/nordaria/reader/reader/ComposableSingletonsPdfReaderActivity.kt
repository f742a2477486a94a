/*
 * Holds ready-made composable lambdas for the reader's bar icons and search text. Each lambda is
 * built once, when the object is first accessed, and the same instance is reused after that, so
 * handing one to a slot does not create a new lambda on each recomposition. Labels are resolved
 * through stringResource at composition, so they follow the current locale.
 */
package com.nordaria.reader.reader

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nordaria.reader.R

// Shared composable lambdas used by PdfReaderActivity.
internal object ComposableSingletonsPdfReaderActivity {
    /**
     * No tint is passed, so the icon takes LocalContentColor from whatever container draws it; the
     * same holds for every icon in this object.
     */
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    val bookmarkAddIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.BookmarkAdd,
            contentDescription = stringResource(R.string.bookmark_add),
        )
    }

    val searchIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = stringResource(R.string.search),
        )
    }

    val annotationsIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.List,
            contentDescription = stringResource(R.string.annotations),
        )
    }

    val settingsIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.settings),
        )
    }

    /**
     * The size depends on the device's smallest width: a value of 600 or more, such as 800, gives
     * 32.dp, while 411 gives 24.dp. Reading LocalConfiguration makes the size update when the
     * configuration changes.
     */
    val menuHideIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = stringResource(R.string.menu_hide),
            modifier = Modifier.size(
                if (LocalConfiguration.current.smallestScreenWidthDp >= 600) 32.dp else 24.dp,
            ),
        )
    }

    /**
     * The text has no style or modifier, so its font and color come from the enclosing slot's
     * LocalTextStyle and content color.
     */
    val searchHintText: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.search_hint))
    }

    /**
     * Draws the same icon and description as searchIcon.
     */
    val searchIconAlt: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = stringResource(R.string.search),
        )
    }
}
