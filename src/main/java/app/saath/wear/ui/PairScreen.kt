/*
 * Runs a watch's pairing flow: it fetches a short-lived pairing code through LinkApi, shows it as
 * text and QR, and polls until the code is linked, expires or the network fails. A coroutine keyed
 * on an attempt counter runs the whole cycle and writes a PairState that the composable body
 * renders. The retry buttons bump that counter, which cancels the running cycle and restarts it.
 * PairCodeView lays out a live code, and PairMessage covers the loading, unreachable and expired
 * states.
 */
package app.saath.wear.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Text
import app.saath.wear.R
import app.saath.wear.data.LinkApi
import app.saath.wear.data.PairCode
import app.saath.wear.data.PollResult
import kotlinx.coroutines.delay

@Composable
fun PairScreen(base: String, onLinked: suspend (String) -> Unit) {
    // Incrementing this restarts the LaunchedEffect below, cancelling any poll loop in progress
    // and starting a fresh set of codes.
    var attempt by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<PairState>(PairState.Requesting) }
    // The effect is keyed only on attempt, so it would otherwise keep the first onLinked it
    // captured; reading through this state gives it the newest callback without restarting
    // pairing.
    val linked by rememberUpdatedState(onLinked)
    LaunchedEffect(attempt) {
        // With AUTO_RENEWALS at 2 this requests up to three codes per attempt before giving up
        // with Expired.
        repeat(AUTO_RENEWALS + 1) {
            state = PairState.Requesting
            val code = LinkApi.requestCode(base)
            // A failed request ends the attempt at once instead of trying the next renewal; only
            // the retry button starts over.
            if (code == null) {
                state = PairState.Unreachable
                return@LaunchedEffect
            }
            state = PairState.Showing(code, false)
            // Poll until linked or the code is past its expiry plus a 30 s grace period.
            var polls = 0
            // Running past this deadline falls through to the next renewal, the same as an Expired
            // poll result.
            while (System.currentTimeMillis() < code.expiresAtMillis + 30_000) {
                delay(code.pollMillis)
                when (val result = LinkApi.poll(base, code)) {
                    is PollResult.Linked -> { linked(result.token); return@LaunchedEffect }
                    PollResult.Expired -> break
                    // Resetting the counter here means the offline notice appears only after three
                    // consecutive failures, and any later Waiting clears it.
                    PollResult.Waiting -> { polls = 0; state = PairState.Showing(code, false) }
                    is PollResult.Failed -> if (++polls >= 3) state = PairState.Showing(code, offline = true)
                }
            }
        }
        // Every automatic renewal has been used up.
        state = PairState.Expired
    }
    KeepScreenBright()
    when (val s = state) {
        PairState.Requesting -> PairMessage(stringResource(R.string.pair_getting))
        PairState.Unreachable -> PairMessage(
            stringResource(R.string.cant_reach),
            stringResource(R.string.try_again),
        ) { attempt++ }
        PairState.Expired -> PairMessage(
            stringResource(R.string.pair_expired),
            stringResource(R.string.pair_new_code),
        ) { attempt++ }
        is PairState.Showing -> PairCodeView(s.code, shortUrl(base), s.offline)
    }
}

/**
 * Drops everything up to and including the first "://" and any trailing slashes, then appends
 * "/watch". If the base has no "://", substringAfter returns it whole.
 */
fun shortUrl(base: String): String =
    base.substringAfter("://").trimEnd('/') + "/watch"

@Composable
fun PairCodeView(code: PairCode, url: String, offline: Boolean) {
    val ctx = LocalContext.current
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Sizing from the smaller side keeps the QR code inside both round and rectangular
        // screens; on a 192 dp screen it comes out at about 84 dp.
        val d = minOf(maxWidth, maxHeight)
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                url, style = Type.label.copy(letterSpacing = 0.sp),
                color = Palette.TURMERIC.c,
                maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))
            QrCode(code.url, ctx.getString(R.string.cd_pair_qr, code.display), Modifier.size(d * 0.44f))
            Spacer(Modifier.height(6.dp))
            Text(
                code.display,
                modifier = Modifier.semantics {
                    // The code's characters are joined with spaces so a screen reader spells
                    // "AB12" as "A B 1 2". getString is used because this semantics block is not
                    // composable.
                    contentDescription = ctx.getString(R.string.cd_pair_code, code.code.toCharArray().joinToString(" "))
                },
                style = Type.title.copy(fontSize = 26.sp, letterSpacing = 2.sp, lineHeight = 30.sp),
                color = Palette.INK.c,
                maxLines = 1,
            )
            // The polite live region makes accessibility services announce the switch between the
            // waiting and offline messages without interrupting other speech.
            Text(
                stringResource(if (offline) R.string.pair_offline else R.string.pair_waiting),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = Type.label,
                color = (if (offline) Palette.TURMERIC else Palette.INK_2).c,
                maxLines = 1,
            )
        }
    }
}

/**
 * Extra codes requested automatically after the first one expires, before the screen asks the user
 * to retry.
 */
private const val AUTO_RENEWALS = 2

@Composable
fun PairMessage(text: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
            color = Palette.INK.c, style = Type.value, textAlign = TextAlign.Center)
        // The Requesting state passes no action, so it shows only its text.
        if (action != null) {
            Button(onClick = onAction, colors = ButtonDefaults.buttonColors(Palette.VERMILION.c, Palette.ON_VERMILION.c)) {
                Text(action, style = Type.value)
            }
        }
    }
}
