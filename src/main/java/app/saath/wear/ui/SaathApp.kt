/*
 * Builds the watch app's screens from the pass repository's state and a local screen value that
 * sits on top of it. `SaathApp` collects `repo.state` and picks one screen per frame, in a fixed
 * order of checks: the pass card, the link flow, a waiting message or a hospital-address fallback.
 * A refresh runs when the stored token changes, and again when the app comes back after more than
 * a minute. Only a successful refresh asks the tile to update. The screen value is held as a
 * `MutableState` so that `linkPass` and `openHospital` can change it from outside composition.
 * Back always returns to `Main`.
 */
package app.saath.wear.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.wear.compose.foundation.lazy.TransformingLazyColumn
import androidx.wear.compose.foundation.lazy.TransformingLazyColumnItemScope
import androidx.wear.compose.foundation.lazy.rememberTransformingLazyColumnState
import androidx.wear.compose.material3.AppScaffold
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ChildButton
import androidx.wear.compose.material3.FilledTonalButton
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.SurfaceTransformation
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.lazy.TransformationSpec
import androidx.wear.compose.material3.lazy.rememberTransformationSpec
import androidx.wear.compose.material3.lazy.transformedHeight
import androidx.wear.remote.interactions.RemoteActivityHelper
import androidx.wear.tiles.TileService
import app.saath.wear.R
import app.saath.wear.data.PassRepository
import app.saath.wear.data.PassState
import app.saath.wear.data.PublicPass
import app.saath.wear.data.RefreshResult
import app.saath.wear.tile.SaathTileService
import app.saath.wear.data.relativeAge
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch

/**
 * The order of the `when` branches matters. A `Qr` or `Pair` request whose condition fails (no
 * `passUrl`, or already linked) falls through to the pass, link or waiting branches. So a stale
 * screen value never shows an impossible screen.
 */
@Composable
fun SaathApp(repo: PassRepository) {
    val ctx = LocalContext.current
    // Starting from null means the first frames draw an empty `Box` until the stored state
    // arrives, instead of briefly showing the link screen to someone already linked.
    val state by repo.state.collectAsState(initial = null)
    // The `MutableState` object itself is kept, not only its delegate, so it can be passed to
    // `linkPass` and `openHospital`, which set the screen outside this composable.
    val screenState = remember { mutableStateOf<Screen>(Screen.Main) }
    var screen by screenState
    // Null means no refresh has finished yet. `PassScreen`'s freshness line and `WaitingScreen`
    // both read this together with `refreshing`.
    var refresh by remember { mutableStateOf<RefreshResult?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // This is one of the keys of the refresh effect below, so linking or unlinking a pass restarts
    // the refresh.
    val token = state?.token

    // Re-fetch when the token changes, or when the app resumes with data older than a minute.
    var resumes by remember { mutableIntStateOf(0) }
    // The first resume only sets this flag, because composing already starts a refresh through
    // `LaunchedEffect`. Only later resumes with stale data bump `resumes`.
    var resumedBefore by remember { mutableStateOf(false) }
    // Runs on every resume. Example: data fetched 90 s ago gives 90,000 > 60,000, so `resumes`
    // goes up and the effect below runs again. At 30 s, or with no `fetchedAtMillis` (the `==
    // true` then fails), nothing happens.
    LifecycleResumeEffect(Unit) {
        val stale = state?.fetchedAtMillis?.let { System.currentTimeMillis() - it > 60_000L } == true
        if (resumedBefore && stale) resumes++
        resumedBefore = true
        OnPauseOrDisposeResult(this)
    }
    // A change to either key cancels any running refresh and starts a new one. With no token,
    // nothing is fetched and `refresh` keeps its last value.
    LaunchedEffect(token, resumes) {
        if (token != null) {
            refreshing = true
            refresh = repo.refresh()
            refreshing = false
            // Failed or not-found results leave the tile untouched, so it keeps showing what it
            // last rendered.
            if (refresh == RefreshResult.Ok) {
                TileService.getUpdater(ctx).requestUpdate(SaathTileService::class.java)
            }
        }
    }

    // Only enabled off `Main`. On `Main` the system back action goes through to the default
    // handling.
    BackHandler(enabled = screen != Screen.Main) { screen = Screen.Main }

    AppScaffold(modifier = Modifier.background(Palette.GROUND.c)) {
        val s = state
        when {
            // Blank while the repository has not emitted yet.
            s == null -> Box(Modifier.fillMaxSize())
            // The `!!` only repeats the null check made in this same condition.
            screen == Screen.Qr && s.passUrl != null ->
                QrScreen(s.passUrl!!, s.pass?.name)
            // Checked with `is` because `HospitalUrl` carries data. The cast is needed because a
            // delegated `var` cannot be smart-cast.
            screen is Screen.HospitalUrl ->
                HospitalUrlScreen(screen as Screen.HospitalUrl)
            screen == Screen.Pair && !s.linked ->
                // linkPass links the approved token, asks for a tile update and returns to Main.
                PairScreen(s.base) { token -> linkPass(token, repo, s, ctx, screenState) }
            // Unlinked with no pass shows the link screen. Linked but still without a pass goes to
            // `WaitingScreen` in the next branch.
            s.pass == null && !s.linked ->
                LinkScreen(
                    onLink = { screen = Screen.Pair },
                    onDemo = { scope.launch { linkDemoPass(repo, ctx) } }
                )
            s.pass == null ->
                WaitingScreen(refreshing, refresh)
            else ->
                PassScreen(
                    s, s.pass,
                    refreshing, refresh,
                    onQr = { screen = Screen.Qr },
                    onCall = { dial(ctx, s.pass.claimsPhone) },
                    // The hospital page goes to the phone; when the phone can't open it, the
                    // HospitalUrl screen shows its address on the watch.
                    onHospital = { scope.launch { openHospital(ctx, s, screenState) } },
                    // Also refreshes the tile, so it stops showing the removed pass.
                    onUnlink = { scope.launch { unlinkPass(repo, ctx) } },
                )
        }
    }
}

/**
 * Does nothing for a null number. Otherwise it keeps only digits and '+': "+91 98765-43210"
 * becomes "+919876543210", then opens the dialer pre-filled rather than placing the call.
 */
private fun dial(ctx: Context, phone: String?) {
    if (phone == null) return
    val clean = phone.filter { it.isDigit() || it == '+' }
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // On a watch without a dialer, the tap silently does nothing.
    try { ctx.startActivity(intent) } catch (_: ActivityNotFoundException) { }
}

/**
 * Asks the paired phone to open the URL in a browser and suspends until that request completes. It
 * returns null on success. On any exception it returns a `HospitalUrl` screen holding the URL and
 * the exception's simple class name, so the caller can show the address on the watch.
 */
suspend fun openHospitalOnPhone(ctx: Context, url: String): Screen? {
    val intent = Intent(Intent.ACTION_VIEW)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setData(Uri.parse(url))
    return try {
        RemoteActivityHelper(ctx).startRemoteActivity(intent).await()
        null
    } catch (e: Exception) {
        // The phone couldn't open the link: show the URL on the watch instead.
        Screen.HospitalUrl(url, e.javaClass.simpleName)
    }
}

// --- pieces -----------------------------------------------------------------

/** Scale an item down toward the edges of a round display. */
private fun Modifier.edge(scope: TransformingLazyColumnItemScope, spec: TransformationSpec): Modifier =
    this
        .transformedHeight(scope, spec)
        .graphicsLayer { with(spec) { applyContainerTransformation(with(scope) { scrollProgress }) } }

/**
 * Section captions are upper-cased and drawn in the secondary ink colour.
 */
@Composable
private fun Label(text: String) {
    Text(text = text.uppercase(), color = Palette.INK_2.c, style = Type.label)
}

/**
 * The caller's modifier comes first, so an edge transformation passed in scales the whole panel,
 * background included. The padding comes after the background, so it falls inside the rounded
 * panel.
 */
@Composable
private fun Tile(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Palette.PANEL.c, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) { content() }
}

// --- the wearer's own ID card ----------------------------------------------

@Composable
fun PassScreen(
    s: PassState, pass: PublicPass,
    refreshing: Boolean, refresh: RefreshResult?,
    onQr: () -> Unit, onCall: () -> Unit, onHospital: () -> Unit, onUnlink: () -> Unit,
) {
    // Lays the pass out as one scrolling column: header, blood group, allergies, optional
    // insurance and health tiles, three action buttons, then the freshness line with unlink. `s`
    // feeds only the freshness text, while `pass` is the non-null pass the caller already checked.
    val ctx = LocalContext.current
    val listState = rememberTransformingLazyColumnState()
    val spec = rememberTransformationSpec()
    // Read once here because the semantics lambdas below are not composable and cannot call
    // `stringResource`. For the same reason they use `ctx.getString`.
    val none = stringResource(R.string.none_recorded)
    val phone = pass.claimsPhone

    ScreenScaffold(scrollState = listState) { padding ->
        TransformingLazyColumn(
            state = listState,
            contentPadding = padding,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Header: lid mark and name.
            item {
                // `mergeDescendants` makes the mark and name read as one item with the header
                // description.
                Column(
                    modifier = Modifier.fillMaxWidth().edge(this, spec)
                        .semantics(mergeDescendants = true) {
                            contentDescription = ctx.getString(R.string.cd_header, pass.name)
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Lid(pass)
                    Text(
                        text = pass.name,
                        color = Palette.INK.c,
                        style = Type.title,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
            }

            // Identity tiles.
            item {
                Tile(modifier = Modifier.edge(this, spec)
                    .semantics(mergeDescendants = true) {
                        // When no blood group is set, the screen shows a dash but the spoken
                        // description uses the none-recorded text.
                        contentDescription = ctx.getString(R.string.cd_blood, pass.bloodGroup ?: none)
                    }) {
                    Label(stringResource(R.string.blood_group))
                    Text(
                        text = pass.bloodGroup ?: "—",
                        color = Palette.paint(pass.paint).c,
                        style = Type.big,
                    )
                }
            }
            item {
                Tile(modifier = Modifier.edge(this, spec)
                    .semantics(mergeDescendants = true) {
                        contentDescription = ctx.getString(R.string.cd_allergies, pass.allergies ?: none)
                    }) {
                    Label(stringResource(R.string.allergies))
                    Text(
                        text = pass.allergies ?: none,
                        color = Palette.TURMERIC.c,
                        style = Type.value,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // Insurance.
            if (pass.insurer != null || pass.policyNumber != null || pass.memberIdOnPolicy != null) {
                item {
                    Tile(modifier = Modifier.edge(this, spec)) {
                        pass.insurer?.let {
                            Text(
                                it, color = Palette.INK_2.c, style = Type.body,
                                textAlign = TextAlign.Center, maxLines = 2,
                            )
                        }
                        pass.policyNumber?.let {
                            Label(stringResource(R.string.policy))
                            Text(it, color = Palette.INK.c, style = Type.value, textAlign = TextAlign.Center)
                        }
                        pass.memberIdOnPolicy?.let {
                            Label(stringResource(R.string.member_id))
                            Text(it, color = Palette.INK.c, style = Type.value, textAlign = TextAlign.Center)
                        }
                    }
                }
            }

            // Conditions / medicines, when set.
            if (pass.conditions != null || pass.medicines != null) {
                item {
                    Tile(modifier = Modifier.edge(this, spec)) {
                        pass.conditions?.let {
                            Label(stringResource(R.string.conditions))
                            Text(it, color = Palette.INK.c, style = Type.body, textAlign = TextAlign.Center)
                        }
                        pass.medicines?.let {
                            Label(stringResource(R.string.medicines))
                            Text(it, color = Palette.INK.c, style = Type.body, textAlign = TextAlign.Center)
                        }
                    }
                }
            }

            // Actions.
            item {
                // Buttons take the edge scaling through their `transformation` parameter, so their
                // modifier carries only `transformedHeight` rather than `edge`.
                Button(
                    onClick = onQr,
                    modifier = Modifier.fillMaxWidth().transformedHeight(this, spec),
                    secondaryLabel = { Text(stringResource(R.string.qr_hint), style = Type.label) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Palette.VERMILION.c, contentColor = Palette.ON_VERMILION.c),
                    transformation = SurfaceTransformation(spec),
                ) { Text(stringResource(R.string.show_qr), style = Type.label) }
            }
            item {
                FilledTonalButton(
                    onClick = onCall,
                    modifier = Modifier.fillMaxWidth().transformedHeight(this, spec),
                    secondaryLabel = { Text(phone ?: stringResource(R.string.no_number), style = Type.label) },
                    enabled = phone != null,
                    transformation = SurfaceTransformation(spec),
                ) { Text(stringResource(R.string.call_tpa), style = Type.label) }
            }
            item {
                FilledTonalButton(
                    onClick = onHospital,
                    modifier = Modifier.fillMaxWidth().transformedHeight(this, spec),
                    secondaryLabel = { Text(stringResource(R.string.on_your_phone), style = Type.label) },
                    transformation = SurfaceTransformation(spec),
                ) { Text(stringResource(R.string.hospital_mode), style = Type.label) }
            }

            // The freshness text and unlink button share one item so they scale together at the
            // screen edge. The unlink button has no transformation of its own.
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().edge(this, spec),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = freshness(ctx, s, refreshing, refresh),
                        color = Palette.INK_2.c, style = Type.label, textAlign = TextAlign.Center,
                    )
                    FilledTonalButton(onClick = onUnlink, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.unlink), style = Type.label)
                    }
                }
            }
        }
    }
}

/**
 * Checks run in order and the first match wins. A refresh in progress beats everything. Not-found
 * beats an offline copy. A failed refresh with a stored fetch time shows the offline age even for
 * a demo pass. The demo label appears only when none of those apply. Otherwise the last fetch age
 * is shown, or an empty string if there is none.
 */
private fun freshness(ctx: Context, s: PassState, refreshing: Boolean, r: RefreshResult?): String =
    when {
        refreshing -> ctx.getString(R.string.updating)
        r == RefreshResult.NotFound -> ctx.getString(R.string.link_invalid)
        // A failure with no stored fetch time falls through to the demo or updated checks, and
        // with neither it ends in an empty string.
        r is RefreshResult.Failed && s.fetchedAtMillis != null ->
            ctx.getString(R.string.offline_copy, relativeAge(ctx, s.fetchedAtMillis))
        s.pass?.specimen == true -> ctx.getString(R.string.demo_data)
        s.fetchedAtMillis != null -> ctx.getString(R.string.updated, relativeAge(ctx, s.fetchedAtMillis))
        else -> ""
    }

// --- unlinked ---------------------------------------------------------------

@Composable
fun LinkScreen(onLink: () -> Unit, onDemo: () -> Unit) {
    // Shows the mark, title and steps, then two actions: starting the pairing flow or loading a
    // demo pass.
    val listState = rememberTransformingLazyColumnState()
    val spec = rememberTransformationSpec()
    ScreenScaffold(scrollState = listState) { padding ->
        TransformingLazyColumn(
            state = listState,
            contentPadding = padding,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { MarkOnly(modifier = Modifier.edge(this, spec)) }
            item {
                Text(
                    text = stringResource(R.string.link_title),
                    modifier = Modifier.fillMaxWidth().edge(this, spec),
                    color = Palette.INK.c, style = Type.title, textAlign = TextAlign.Center,
                )
            }
            item {
                Text(
                    text = stringResource(R.string.link_steps),
                    modifier = Modifier.fillMaxWidth().edge(this, spec),
                    color = Palette.INK_2.c, style = Type.body, textAlign = TextAlign.Center,
                )
            }
            item {
                Button(
                    onClick = onLink,
                    modifier = Modifier.fillMaxWidth().transformedHeight(this, spec),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Palette.VERMILION.c, contentColor = Palette.ON_VERMILION.c),
                    transformation = SurfaceTransformation(spec),
                ) { Text(stringResource(R.string.link_start), style = Type.label) }
            }
            item {
                ChildButton(
                    onClick = onDemo,
                    modifier = Modifier.fillMaxWidth().transformedHeight(this, spec),
                    transformation = SurfaceTransformation(spec),
                ) { Text(stringResource(R.string.try_demo)) }
            }
        }
    }
}

@Composable
private fun WaitingScreen(refreshing: Boolean, r: RefreshResult?) {
    // Shows "updating" while a refresh runs or before any has finished. After one finishes,
    // not-found gets its own message, and every other result, even `Ok` while the pass is still
    // missing, shows the can't-reach text.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            text = if (!refreshing && r != null) {
                if (r == RefreshResult.NotFound) stringResource(R.string.link_invalid)
                else stringResource(R.string.cant_reach)
            } else {
                stringResource(R.string.updating)
            },
            color = Palette.INK.c, style = Type.value, textAlign = TextAlign.Center,
        )
    }
}

// --- hospital mode ------------------------------------------------------------

@Composable
fun HospitalUrlScreen(h: Screen.HospitalUrl) {
    // Fallback for when the phone could not open the hospital page. It shows the address for
    // someone to type in by hand.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = stringResource(R.string.hospital_mode),
            color = Palette.INK.c, style = Type.title, textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.hospital_no_phone),
            color = Palette.INK_2.c, style = Type.body, textAlign = TextAlign.Center,
        )
        Text(
            text = h.url.removePrefix("https://"),
            color = Palette.TURMERIC.c, style = Type.value, textAlign = TextAlign.Center,
        )
    }
}
