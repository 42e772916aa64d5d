/*
 * Renders a URL as a QR code, drawn cell by cell on a Compose Canvas, for a desk to scan, with an
 * optional name and a hint below it. QrScreen sizes the code from the smaller screen side and
 * passes QrCode the text and a spoken description. QrCode encodes once per text and redraws each
 * frame from the cached bit matrix.
 */
package app.saath.wear.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Text
import app.saath.wear.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** The pass page as a QR code for the hospital desk, with the wearer's name. */
@Composable
fun QrScreen(url: String, name: String?) {
    val ctx = LocalContext.current
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The smaller side keeps the code inside a round screen.
        val d = minOf(maxWidth, maxHeight)
        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The code is 56% of the smaller side, so a 240 dp round screen gives about 134 dp. A
            // null name still fills the description, with an empty string.
            QrCode(url, ctx.getString(R.string.cd_qr, name ?: ""), Modifier.size(d * 0.56f))
            name?.let { Text(it, color = Palette.INK.c, style = Type.value, textAlign = TextAlign.Center, maxLines = 1) }
            Text(stringResource(R.string.show_qr_hint), color = Palette.INK_2.c, style = Type.label, textAlign = TextAlign.Center)
        }
    }
}

/** [text] as a scannable QR code: dark modules on white, with a quiet zone. */
@Composable
fun QrCode(text: String, contentDescription: String, modifier: Modifier = Modifier) {
    val bits = remember(text) {
        // A requested size of 0 by 0 gives the smallest matrix that fits the text. MARGIN 2 adds a
        // two-module quiet zone on every side, inside the matrix itself. The remember key is text,
        // so encoding reruns only when the text changes.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
    }
    Canvas(modifier.semantics { this.contentDescription = contentDescription }) {
        // Cells are square and sized from the shorter side. For example, a 29-module matrix on a
        // 290 px canvas gives 10 px cells. The white square covers only cell times modules, so
        // extra length on a non-square canvas stays undrawn.
        val cell = size.minDimension / bits.width
        drawRect(Color.White, size = Size(cell * bits.width, cell * bits.height))
        for (y in 0 until bits.height) for (x in 0 until bits.width) {
            if (bits[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
