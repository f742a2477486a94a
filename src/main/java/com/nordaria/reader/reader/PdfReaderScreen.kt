/*
 * Draws the PDF reader in Compose over PdfReaderViewModel, which exposes the page index,
 * preferences, lookup panel, selection and annotations as state flows and takes every change
 * through its methods. PdfReaderScreen waits until the document is open, then shows either the
 * rendered PageView or the text-only ReflowPage and stacks the chrome, lookup panel, highlight
 * menu, sheets and dialogs over it. UI-only state is created as remembered states in
 * PdfReaderScreen and passed down, so sheets, dialogs and handlers write back into it. This state
 * covers the open highlight menu, the search query and which sheet is showing. handleTap maps a
 * tap on the zoomed, scrolled and centred page back into bitmap pixels, and clampPan bounds how
 * far a zoomed page may be panned.
 */
package com.nordaria.reader.reader

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordaria.reader.R
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.data.HighlightSettings
import kotlin.math.roundToInt

/** [PdfReaderScreen]'s value for "no highlight menu open". */
private const val NO_HIGHLIGHT = -1L

/**
 * The PDF reader: the page (or its reflowed text), the chrome, the lookup panel, the highlight
 * menu, and the search, annotations and settings sheets. Opens the document first and calls
 * [onOpenFailed] when it can't.
 */
@Composable
fun PdfReaderScreen(viewModel: PdfReaderViewModel, onClose: () -> Unit, onOpenFailed: () -> Unit) {
    val context = LocalContext.current
    // Nothing below runs until the effect sets this; the early return keeps state collection and
    // rendering away from a document that is not open.
    var opened by remember { mutableStateOf(false) }
    // The effect is keyed on the view model, so the open and the highlight import run once per
    // view model and not on recomposition. If the open fails, opened stays false and the screen
    // draws nothing while onOpenFailed takes over.
    LaunchedEffect(viewModel) {
        if (viewModel.ensureOpened()) {
            opened = true
            viewModel.importFileHighlightsOnce()
        } else {
            onOpenFailed()
        }
    }
    if (!opened) return

    // Page and prefs go on to PageView as State objects rather than values, so its handlers read
    // the current page and prefs when they run instead of values captured at composition.
    val pageState = viewModel.page.collectAsState()
    val prefsState = viewModel.prefs.collectAsState()
    val chromeVisible by viewModel.chromeVisible.collectAsState()
    val lookup by viewModel.lookup.collectAsState()
    val annotations by viewModel.annotations.collectAsState()
    val prefs = prefsState.value
    // Holds the id of the saved highlight whose menu is open, or NO_HIGHLIGHT. handleTap sets and
    // clears it, and PageView clears it on every page change.
    val activeHighlightState = remember { mutableStateOf(NO_HIGHLIGHT) }
    // Says whether that menu sits at the top of the screen; handleTap sets it from which half of
    // the view was tapped.
    val activeAtTopState = remember { mutableStateOf(false) }
    val showAnnotations = remember { mutableStateOf(false) }
    // The query and the searched flag live here rather than in SearchSheet, so they survive
    // closing and reopening the sheet.
    val query = remember { mutableStateOf("") }
    val searched = remember { mutableStateOf(false) }
    var showSearch by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showGoTo by remember { mutableStateOf(false) }
    // Holds the annotation whose note dialog is open. A note marker, the highlight menu or the
    // annotations sheet sets it, and saving or dismissing the dialog clears it.
    var noteTarget by remember { mutableStateOf<Annotation?>(null) }
    val (paper, ink) = themeColors(prefs.theme)
    // Takes a string resource id, not text.
    val toast = { res: Int -> Toast.makeText(context, res, Toast.LENGTH_SHORT).show() }

    // Children are stacked in order, so the page is at the bottom and the lookup panel, highlight
    // menu and sheets draw over the chrome.
    Box(Modifier.fillMaxSize().background(paper)) {
        if (prefs.reflow) {
            ReflowPage(viewModel, pageState.value, prefs, ink)
        } else {
            // A tapped note marker gives only an id. It is looked up in the current list, and an
            // id that is no longer there leaves noteTarget null.
            PageView(viewModel, pageState, prefsState, annotations, activeHighlightState, activeAtTopState) { id ->
                noteTarget = annotations.firstOrNull { it.id == id }
            }
        }

        if (chromeVisible) {
            Surface(Modifier.align(Alignment.TopCenter).fillMaxWidth(), tonalElevation = 3.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, content = ComposableSingletonsPdfReaderActivity.backIcon)
                    Text(
                        viewModel.bookTitle,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(
                        onClick = { viewModel.addBookmark { toast(R.string.bookmark_saved) } },
                        content = ComposableSingletonsPdfReaderActivity.bookmarkAddIcon,
                    )
                    IconButton(onClick = { showSearch = true }, content = ComposableSingletonsPdfReaderActivity.searchIcon)
                    IconButton(
                        onClick = { showAnnotations.value = true },
                        content = ComposableSingletonsPdfReaderActivity.annotationsIcon,
                    )
                    IconButton(onClick = { showSettings = true }, content = ComposableSingletonsPdfReaderActivity.settingsIcon)
                    // The hide action is a remembered handler object keyed on the view model, so
                    // the click target is not rebuilt on each recomposition.
                    IconButton(
                        onClick = remember(viewModel) { PdfReaderChromeToggle(viewModel) },
                        content = ComposableSingletonsPdfReaderActivity.menuHideIcon,
                    )
                }
            }
            Surface(
                Modifier.align(Alignment.BottomCenter).padding(12.dp).clickable { showGoTo = true },
                shape = RoundedCornerShape(16.dp),
                tonalElevation = 3.dp,
            ) {
                // The page state is 0-based, so index 0 of a 12-page document reads as page 1 of
                // 12.
                Text(
                    stringResource(R.string.pdf_page_of, pageState.value + 1, viewModel.pageCount),
                    Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }

        lookup?.let { panel ->
            // Highlights need a selection on the page itself; reflow text has none to mark.
            val canMark = !prefs.reflow && viewModel.canHighlight
            // The panel picks its own edge through showAtTop. A null callback removes that action:
            // sentence expansion is off in reflow mode, and both highlight actions are off
            // whenever canMark is false.
            LookupPanelView(
                panel = panel,
                onClose = remember(viewModel) { DismissLookupAction(viewModel) },
                onTranslate = remember(viewModel) { TranslateSelectionAction(viewModel) },
                modifier = Modifier.align(if (panel.showAtTop) Alignment.TopCenter else Alignment.BottomCenter),
                onSelectSentence = if (prefs.reflow) null else viewModel::expandSelectionToSentence,
                onAddHighlight = if (!canMark) null else { color ->
                    viewModel.addHighlight(color) { toast(R.string.highlight_saved) }
                },
                onAddHighlightWithNote = if (!canMark) null else { color, note ->
                    viewModel.addHighlight(color, note) { toast(R.string.highlight_saved) }
                },
                eink = prefs.eink,
            )
        }

        // The menu belongs to a highlight drawn on the page, so reflow mode has none.
        annotations.firstOrNull { it.id == activeHighlightState.value }?.takeIf { !prefs.reflow }?.let { active ->
            val close = { activeHighlightState.value = NO_HIGHLIGHT }
            // The menu goes to the edge that handleTap chose, so it does not cover the tapped
            // highlight.
            Surface(
                Modifier.align(if (activeAtTopState.value) Alignment.TopCenter else Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(8.dp),
                shape = RoundedCornerShape(12.dp),
                tonalElevation = 3.dp,
                shadowElevation = 6.dp,
            ) {
                Column(Modifier.padding(start = 12.dp, top = 4.dp)) {
                    // A pick recolours the highlight and closes the menu at once; current marks
                    // the highlight's present colour.
                    HighlightColorRow(
                        onPick = { color ->
                            viewModel.recolorHighlight(active.id, color)
                            close()
                        },
                        current = HighlightColor.of(active.color),
                    )
                    Row(Modifier.align(Alignment.End)) {
                        // The menu closes, but noteTarget keeps the annotation, so the note dialog
                        // outlives the menu.
                        IconButton(onClick = { noteTarget = active; close() }) {
                            Icon(
                                Icons.Filled.Edit,
                                stringResource(if (active.note == null) R.string.note_add else R.string.note_edit),
                            )
                        }
                        IconButton(onClick = { viewModel.deleteAnnotation(active.id); close() }) {
                            Icon(Icons.Filled.Delete, stringResource(R.string.delete))
                        }
                        IconButton(onClick = close) { Icon(Icons.Filled.Close, stringResource(R.string.close)) }
                    }
                }
            }
        }

        if (showSearch) {
            SearchSheet(viewModel, query, searched) { showSearch = false }
        }
        // The sheet gets the MutableState itself so that it can close itself, both from its back
        // button and after jumping to an entry.
        if (showAnnotations.value) {
            AnnotationsSheet(viewModel, annotations, showAnnotations) { noteTarget = it }
        }
        if (showSettings) {
            PdfSettingsSheet(viewModel, prefs, Modifier.align(Alignment.BottomCenter)) { showSettings = false }
        }
    }

    // For an annotation of type note, the dialog edits the annotation's own text. For any other
    // type it edits the attached note, starting empty when there is none.
    noteTarget?.let { target ->
        NoteDialog(
            initial = if (target.type == "note") target.text else target.note.orEmpty(),
            onSave = { text ->
                viewModel.setNote(target, text)
                noteTarget = null
            },
            onDismiss = { noteTarget = null },
        )
    }
    if (showGoTo) {
        // The dialog hands on a 0-based index, so typing 5 goes to index 4.
        GoToPageDialog(viewModel.pageCount, remember(viewModel) { PdfReaderGoToPage(viewModel) }) { showGoTo = false }
    }
}

/** The rendered page with saved highlights, notes and the live selection drawn over it. */
@Composable
private fun PageView(
    viewModel: PdfReaderViewModel,
    pageState: State<Int>,
    prefsState: State<PdfReaderViewModel.PdfPrefs>,
    annotations: List<Annotation>,
    activeHighlightState: MutableState<Long>,
    activeAtTopState: MutableState<Boolean>,
    onOpenNote: (Long) -> Unit,
) {
    val context = LocalContext.current
    // Zoom and pan belong to this view only; the page-change effect below puts them back to 1 and
    // zero.
    val zoomState = remember { mutableFloatStateOf(1f) }
    val panState = remember { mutableStateOf(Offset.Zero) }
    // Filled from each render result by updatePageDrawSize and shared with the zoom and pan
    // handler.
    val pageDrawSizeState = remember { mutableStateOf(IntSize.Zero) }
    // Stays null until the first render finishes, and nothing is drawn until then.
    val renderState = remember { mutableStateOf<PdfReaderViewModel.RenderResult?>(null) }
    // Set by the pointer tracker below and read to turn off vertical scrolling while more than one
    // finger is down.
    val multiTouchState = remember { mutableStateOf(false) }
    val pageScroll = rememberScrollState()
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    val prefs = prefsState.value
    val saved by viewModel.savedHighlights.collectAsState()
    val notes by viewModel.pageNotes.collectAsState()
    val selection by viewModel.highlights.collectAsState()
    // Chooses underlines over filled boxes for saved highlights; it is read once when this view
    // enters composition, not on every recomposition.
    val underline = remember { HighlightSettings.underline(context) }

    // Runs again on a new page, a new view size or a fit-width switch. Zoom, pan and any open
    // highlight menu are reset before rendering, then the scroll returns to the top, jumping in
    // e-ink mode instead of animating.
    LaunchedEffect(pageState.value, viewSize, prefs.fitWidth) {
        zoomState.floatValue = 1f
        panState.value = Offset.Zero
        activeHighlightState.value = NO_HIGHLIGHT
        renderPageAndPrefetch(viewModel, viewSize.width, viewSize.height, pageState, prefsState, renderState)
        if (prefs.eink) pageScroll.scrollTo(0) else pageScroll.animateScrollTo(0)
    }
    val result = renderState.value
    // Keyed on both the result and the annotations, so draw size and page marks are refreshed
    // after a render and also after annotations change.
    LaunchedEffect(result, annotations) {
        result?.let { updatePageDrawSize(it, pageDrawSizeState) }
        applyPageMarks(viewModel, renderState)
    }

    // Rebuilt only when reflow changes; the handler holds the states themselves and reads their
    // values when gestures arrive.
    val zoomPan = remember(prefs.reflow) {
        PdfZoomPanHandler(prefs.reflow, pageScroll, zoomState, panState, pageDrawSizeState, prefsState)
    }
    // There is no tap handler until a page is rendered, and it is rebuilt when the view size or
    // the result changes, since it takes them as plain values.
    val tap = result?.let {
        remember(viewModel, viewSize, it) {
            PdfReaderTapHandler(
                viewModel, zoomState, panState, viewSize.width, it, viewSize.height,
                activeHighlightState, prefsState, pageScroll, activeAtTopState,
            )
        }
    }
    // Order matters here: the size is recorded first, then the multi-touch tracker, the zoom and
    // pan handler, and finally taps.
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { viewSize = it }
            .pointerInput(Unit) { awaitPointerEventScope { trackMultiTouch(multiTouchState) } }
            .pointerInput(zoomPan, zoomPan)
            .then(if (tap != null) Modifier.pointerInput(tap, tap) else Modifier),
    ) {
        // This leaves the outer box empty until a page is rendered.
        if (result == null) return@Box
        Box(
            Modifier.fillMaxSize()
                .graphicsLayer {
                    scaleX = zoomState.floatValue
                    scaleY = zoomState.floatValue
                    translationX = panState.value.x
                    translationY = panState.value.y
                }
                // Two fingers zoom; they must not scroll the page under them.
                .verticalScroll(pageScroll, enabled = prefs.fitWidth && !multiTouchState.value),
        ) {
            // The page sits centred in a box at least as tall as the view; handleTap undoes this.
            Box(Modifier.pixelSize(viewSize.width, maxOf(viewSize.height, result.drawH))) {
                // Rebuilt for each new render result, so drags map against the bitmap that is on
                // screen.
                val drag = remember(viewModel, result) { PdfReaderDragHandler(viewModel, result) }
                // Sized to the bitmap's draw size in pixels, so the canvas rects below, which are
                // drawn in that same pixel space, line up with the image.
                Box(Modifier.align(Alignment.Center).pixelSize(result.drawW, result.drawH).pointerInput(drag, drag)) {
                    Image(result.bitmap.asImageBitmap(), contentDescription = null, Modifier.fillMaxSize())
                    Canvas(Modifier.fillMaxSize()) {
                        saved.forEach { h ->
                            val r = h.rect
                            // An underline runs along the rect's bottom edge and is 3 pixels
                            // thick, tinted with the highlight's tint; a filled box uses webTint
                            // instead.
                            if (underline) {
                                drawLine(Color(h.color.tint), Offset(r.left, r.bottom), Offset(r.right, r.bottom), 3f)
                            } else {
                                drawRect(Color(h.color.webTint), Offset(r.left, r.top), Size(r.width(), r.height()))
                            }
                        }
                        // The live selection is drawn after the saved highlights, so it lies on
                        // top of them.
                        selection.forEach { r ->
                            drawRect(Color(0x553F7FD0), Offset(r.left, r.top), Size(r.width(), r.height()))
                        }
                    }
                    // Note markers are composables rather than canvas drawing so that they can
                    // take clicks and carry a click label. Each marker sits at its rect's top-left
                    // corner, rounded to whole pixels.
                    notes.forEach { note ->
                        Box(
                            Modifier.offset { IntOffset(note.rect.left.roundToInt(), note.rect.top.roundToInt()) }
                                .size(22.dp)
                                .background(Color(note.color.tint), CircleShape)
                                .clickable(onClickLabel = note.text) { onOpenNote(note.id) },
                        ) {
                            Icon(Icons.Filled.Edit, stringResource(R.string.note_title), Modifier.padding(3.dp))
                        }
                    }
                }
            }
        }
    }
}

/** The page's text rejoined into paragraphs, with its own long-press selection. */
@Composable
private fun ReflowPage(viewModel: PdfReaderViewModel, page: Int, prefs: PdfReaderViewModel.PdfPrefs, ink: Color) {
    // Text and loaded are reset whenever the page changes, so the old page's text is not shown
    // while the new one loads. loaded separates still loading from a page with no text.
    var loaded by remember(page) { mutableStateOf(false) }
    var text by remember(page) { mutableStateOf("") }
    LaunchedEffect(page) {
        // A null result counts as an empty page, and loaded is set only after the text has
        // arrived.
        text = viewModel.reflowText(page).orEmpty()
        loaded = true
        viewModel.prefetchReflowAround(page)
    }
    val selection by viewModel.reflowSelection.collectAsState()
    val scroll = rememberScrollState()
    // The text's layout result, set from onTextLayout and handed to the drag handler as a state so
    // that it sees the latest layout.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    var viewportH by remember { mutableIntStateOf(0) }
    // Goes back to the top on each page, jumping in e-ink mode instead of animating.
    LaunchedEffect(page) { if (prefs.eink) scroll.scrollTo(0) else scroll.animateScrollTo(0) }
    val toggle = remember(viewModel) { PdfReaderChromeToggleSecond(viewModel) }
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { viewportH = it.height }
            .pointerInput(viewModel) {
                // The gesture sits before the padding, so size is the whole box. Any tap while a
                // lookup panel is open only closes it. Otherwise the left 30% goes back, the right
                // 30% goes forward and the middle toggles the chrome. On a 1000 px view, x 250
                // goes back and x 800 goes forward.
                detectTapGestures { offset ->
                    when {
                        viewModel.lookup.value != null -> viewModel.dismissLookup()
                        offset.x < size.width * 0.3f -> viewModel.prevPage()
                        offset.x > size.width * 0.7f -> viewModel.nextPage()
                        else -> toggle()
                    }
                }
            }
            .verticalScroll(scroll)
            .padding(horizontal = 20.dp, vertical = 56.dp),
    ) {
        // The empty message appears only after loading finished, not while the text is still on
        // its way.
        if (loaded && text.isEmpty()) {
            Text(stringResource(R.string.pdf_reflow_empty), color = ink)
            return@Box
        }
        // A stored selection is shown only if it starts inside this text. Its inclusive last is
        // turned into an exclusive end and clipped to the length. With 10 characters and a
        // selection of 4..20, the span covers 4 until 10.
        val styled = remember(text, selection) {
            val range = selection?.takeIf { it.first < text.length }
            AnnotatedString(
                text,
                spanStyles = listOfNotNull(range?.let {
                    AnnotatedString.Range(SpanStyle(background = Color(0x553F7FD0)), it.first, minOf(it.last + 1, text.length))
                }),
            )
        }
        // Rebuilt when the text or the viewport height changes, since the handler takes both as
        // plain values.
        val drag = remember(text, viewportH) { ReflowPageDragHandler(text, layout, viewModel, scroll, viewportH) }
        // Font size is 18 sp and line height 27 sp, both times the scale, so a scale of 1.5 gives
        // 27 sp and 40.5 sp.
        Text(
            styled,
            Modifier.fillMaxWidth().pointerInput(drag, drag),
            color = ink,
            fontSize = (18 * prefs.fontScale).sp,
            lineHeight = (27 * prefs.fontScale).sp,
            onTextLayout = { layout.value = it },
        )
    }
}

/** The search sheet: a query field and the hits with their snippets. */
@Composable
private fun SearchSheet(
    viewModel: PdfReaderViewModel,
    query: MutableState<String>,
    searched: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // Read once: the list's rows are built later from this same list.
    val hits = viewModel.searchResults.collectAsState().value
    val searching by viewModel.searching.collectAsState()
    // Remembered per view model; it holds the query and searched states themselves, so it always
    // searches the current text.
    val run = remember(viewModel) { SearchRunAction(viewModel, query, searched) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss, content = ComposableSingletonsPdfReaderActivity.backIcon)
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = ComposableSingletonsPdfReaderActivity.searchHintText,
                    leadingIcon = ComposableSingletonsPdfReaderActivity.searchIconAlt,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { run() }),
                )
                IconButton(onClick = run, content = ComposableSingletonsPdfReaderActivity.searchIcon)
            }
            if (searching) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The none message needs a search that was run and has finished. An empty list before
            // the first search or during one shows nothing.
            if (searched.value && !searching && hits.isEmpty()) {
                Text(stringResource(R.string.pdf_search_none), Modifier.padding(16.dp))
            }
            // Row content is rebuilt when the hits change, so a row index always refers to this
            // same list.
            val row = remember(hits, onDismiss, viewModel) { SearchHitItemContent(hits, onDismiss, viewModel) }
            // The same words can stand twice on a page with the same snippet, so rows are keyed by
            // their place in the list.
            val places = remember(hits) { hits.indices.toList() }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
                items(
                    count = hits.size,
                    key = SearchSheetItemKey({ it!! }, places),
                    contentType = SearchSheetItemContentType(SearchSheetNoContentType, hits),
                ) { index -> with(row) { invoke(index) } }
            }
        }
    }
}

/** The annotations sheet: the outline, then highlights and notes, then bookmarks, in page order. */
@Composable
private fun AnnotationsSheet(
    viewModel: PdfReaderViewModel,
    annotations: List<Annotation>,
    showAnnotations: MutableState<Boolean>,
    onNote: (Annotation) -> Unit,
) {
    val context = LocalContext.current
    // Empty until loadOutline fills it; the load runs once per view model while the sheet is
    // composed.
    val outlineState = remember { mutableStateOf(emptyList<PdfReaderViewModel.OutlineEntry>()) }
    LaunchedEffect(viewModel) { loadOutline(viewModel, outlineState) }
    // Tab 0 is the outline, tab 1 holds highlights and notes, and tab 2 holds bookmarks.
    var tab by remember { mutableIntStateOf(0) }
    val order = remember(viewModel) { PdfReaderAnnotationPageOrder(viewModel) }
    Surface(Modifier.fillMaxSize()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = { showAnnotations.value = false },
                    content = ComposableSingletonsPdfReaderActivity.backIcon,
                )
                Text(stringResource(R.string.annotations), style = MaterialTheme.typography.titleMedium)
            }
            TabRow(selectedTabIndex = tab) {
                listOf(R.string.tab_toc, R.string.tab_highlights, R.string.tab_bookmarks).forEachIndexed { i, label ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(stringResource(label)) })
                }
            }
            if (tab == 0) {
                val outline = outlineState.value
                // The message shows for an empty outline, both before loading finishes and when
                // there is no outline to load.
                if (outline.isEmpty()) Text(stringResource(R.string.pdf_no_outline), Modifier.padding(16.dp))
                LazyColumn(Modifier.fillMaxSize()) {
                    items(outline.size) { index -> OutlineEntryItem(outline, index, viewModel, showAnnotations) }
                }
            } else {
                // Tab 1 keeps every annotation that is not a bookmark and tab 2 keeps only
                // bookmarks; both are sorted with the page-order comparator.
                val shown = annotations.filter { (it.type == "bookmark") == (tab == 2) }.sortedWith(order)
                // onSpeak is null, so rows in this sheet get no speak action.
                val row = AnnotationListItemContent(
                    shown,
                    onClick = {
                        showAnnotations.value = false
                        viewModel.goToAnnotation(it)
                    },
                    onSpeak = null,
                    context = context,
                    onDelete = { viewModel.deleteAnnotation(it.id) },
                    onNote = onNote,
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by annotation id, so a deletion keeps the other rows' state
                    // in place.
                    items(
                        count = shown.size,
                        key = PdfReaderItemKey({ (it as Annotation).id }, shown),
                        contentType = PdfReaderItemContentType(PdfReaderNullKey, shown),
                    ) { index -> row.invoke(this, index) }
                }
            }
        }
    }
}

/** Reflow, fit width, font scale, theme, e-ink and volume page turn. */
@Composable
private fun PdfSettingsSheet(
    viewModel: PdfReaderViewModel,
    prefs: PdfReaderViewModel.PdfPrefs,
    modifier: Modifier,
    onDismiss: () -> Unit,
) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), tonalElevation = 3.dp, shadowElevation = 6.dp) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, stringResource(R.string.close)) }
            }
            // Every switch writes through updatePrefs with a copy that changes one field, leaving
            // the others as they were.
            SettingSwitch(stringResource(R.string.pdf_reflow), prefs.reflow) { on -> viewModel.updatePrefs { it.copy(reflow = on) } }
            SettingSwitch(stringResource(R.string.pdf_fit_width), prefs.fitWidth) { on ->
                viewModel.updatePrefs { it.copy(fitWidth = on) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.pdf_font_scale), Modifier.weight(1f))
                // Steps of a tenth between 0.6 and 2, rounded so the steps don't drift.
                val step = { by: Int ->
                    viewModel.updatePrefs { it.copy(fontScale = ((it.fontScale * 10).roundToInt() + by).coerceIn(6, 20) / 10f) }
                }
                TextButton(onClick = { step(-1) }) { Text("A−") }
                // Shows the scale as a percent, so 1.1 reads as 110%.
                Text("${(prefs.fontScale * 100).roundToInt()}%")
                TextButton(onClick = { step(1) }) { Text("A+") }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.pdf_theme), Modifier.weight(1f))
                // The theme keys are the same strings that themeColors matches; any other value
                // falls back to white paper.
                listOf(
                    "light" to R.string.pdf_theme_light,
                    "sepia" to R.string.pdf_theme_sepia,
                    "dark" to R.string.pdf_theme_dark,
                ).forEach { (theme, label) ->
                    FilterChip(
                        selected = prefs.theme == theme,
                        onClick = { viewModel.updatePrefs { it.copy(theme = theme) } },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
            SettingSwitch(stringResource(R.string.pdf_eink), prefs.eink) { on -> viewModel.updatePrefs { it.copy(eink = on) } }
            SettingSwitch(stringResource(R.string.pdf_volume_page_turn), prefs.volumePageTurn) { on ->
                viewModel.updatePrefs { it.copy(volumePageTurn = on) }
            }
        }
    }
}

/** Asks for a page number (1-based) and hands on its index. */
@Composable
private fun GoToPageDialog(pageCount: Int, onGo: (Int) -> Unit, onDismiss: () -> Unit) {
    var number by remember { mutableStateOf("") }
    // Only digits are kept as the user types. On confirm, an empty entry or one too large for Int
    // hands on nothing but still closes the dialog, and any number n is handed on as n - 1.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pdf_go_to_page)) },
        text = {
            OutlinedTextField(
                value = number,
                onValueChange = { number = it.filter(Char::isDigit) },
                singleLine = true,
                label = { Text("1 – $pageCount") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        },
        confirmButton = {
            TextButton(onClick = {
                number.toIntOrNull()?.let { onGo(it - 1) }
                onDismiss()
            }) { Text(stringResource(R.string.pdf_go)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel_generic)) } },
    )
}

/** Paper and ink colours of the reader theme. */
private fun themeColors(theme: String): Pair<Color, Color> = when (theme) {
    "dark" -> Color(0xFF121212) to Color(0xFFE0E0E0)
    "sepia" -> Color(0xFFF4ECD8) to Color(0xFF5B4636)
    else -> Color.White to Color.Black
}

/** Lays the content out at exactly [w]×[h] pixels, so it matches the bitmap's pixels. */
private fun Modifier.pixelSize(w: Int, h: Int) = layout { measurable, _ ->
    val placeable = measurable.measure(Constraints.fixed(w, h))
    // Fixed constraints force the child to exactly w by h pixels, whatever the parent offered, and
    // the child is placed at the top-left corner.
    layout(w, h) { placeable.place(0, 0) }
}

/**
 * A single tap on the page view: it closes an open panel or highlight menu, opens the menu of
 * the saved highlight under it, or else turns the page (outer thirds) or toggles the chrome.
 */
internal fun handleTap(
    viewModel: PdfReaderViewModel,
    viewW: Int,
    result: PdfReaderViewModel.RenderResult,
    viewH: Int,
    activeHighlightState: MutableState<Long>,
    zoomState: MutableFloatState,
    prefsState: State<PdfReaderViewModel.PdfPrefs>,
    panState: MutableState<Offset>,
    pageScroll: ScrollState,
    activeAtTopState: MutableState<Boolean>,
    offset: Offset,
) {
    // An open lookup panel and then an open highlight menu each take the tap for themselves and
    // close, before any hit test or page turn is tried.
    if (viewModel.lookup.value != null) {
        viewModel.dismissLookup()
        return
    }
    if (activeHighlightState.value != NO_HIGHLIGHT) {
        activeHighlightState.value = NO_HIGHLIGHT
        return
    }
    // Back from the view to the bitmap: undo the zoom about the view's centre and the pan, add
    // the scroll, then take off the centring of the page in its box.
    val zoom = zoomState.floatValue
    val pan = panState.value
    // Scroll counts only in fit-width mode, because that is the only mode where the page box
    // scrolls.
    val scroll = if (prefsState.value.fitWidth) pageScroll.value else 0
    // For example, with a view width of 1000, a draw width of 800, zoom 2 and no pan, a tap at x
    // 700 gives (700 - 500) / 2 + 500 - 100 = 500 in bitmap pixels.
    val x = (offset.x - pan.x - viewW / 2f) / zoom + viewW / 2f - (viewW - result.drawW) / 2f
    // For example, with a view height of 1600, a draw height of 1200, zoom 1, no pan and no
    // scroll, a tap at y 800 gives 800 - 200 = 600.
    val y = (offset.y - pan.y - viewH / 2f) / zoom + viewH / 2f + scroll -
        (maxOf(viewH, result.drawH) - result.drawH) / 2f
    // A hit gives the id of the saved highlight under the mapped point; otherwise it is null and
    // the tap falls through to the zones below.
    val hit = viewModel.highlightAt(x, y)
    if (hit != null) {
        activeHighlightState.value = hit
        // A highlight in the lower half gets its menu at the top, and the other way round.
        activeAtTopState.value = offset.y > viewH / 2f
        return
    }
    when {
        // The page-turn zones use the raw view offset and not the mapped point, so they stay at
        // 30% and 70% of the view width whatever the zoom.
        offset.x < viewW * 0.3f -> viewModel.prevPage()
        offset.x > viewW * 0.7f -> viewModel.nextPage()
        else -> viewModel.toggleChrome()
    }
}

/**
 * Keeps a zoomed page covering the view: the pan may move the page at most by the part of it
 * that sticks out of the view, and not at all on an axis where it fits.
 */
internal fun clampPan(
    pan: Offset,
    size: IntSize,
    drawSize: IntSize,
    zoom: Float,
    scroll: Int,
    fitWidth: Boolean,
): Offset {
    // The part of the page in the view: scrolled in fit-width mode, centred otherwise.
    val shownW = minOf(drawSize.width, size.width)
    // In fit-width mode, the shown height is whatever is left of the page below the scroll, capped
    // at the view. With a 3000 px page, a 2500 px scroll and a 1600 px view, 500 px is shown.
    val shownH = if (fitWidth) (drawSize.height - scroll).coerceIn(0, size.height) else minOf(drawSize.height, size.height)
    // Half of the zoomed overflow may be panned either way. A 1000 px view showing 1000 px at zoom
    // 2 allows a pan of -500..500, and at zoom 1 it allows none.
    val maxX = ((shownW * zoom - size.width) / 2f).coerceAtLeast(0f)
    val maxY = ((shownH * zoom - size.height) / 2f).coerceAtLeast(0f)
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}

/** Starts the search for the query and remembers that one was asked for. */
internal fun runSearch(viewModel: PdfReaderViewModel, query: MutableState<String>, searched: MutableState<Boolean>) {
    // The flag is set before the search starts, so the no-results message can appear as soon as
    // searching ends with no hits.
    searched.value = true
    viewModel.search(query.value)
}
