package com.garvimex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.theme.DS
import com.garvimex.verification.FgisMeterVerification

@Composable
private fun MeterVerificationResultCard(
    summary: com.garvimex.verification.MeterVerificationSummary,
    appLang: AppLanguage,
    isDark: Boolean,
) {
    // Every language other than RU uses the English texts.
    val headline = if (appLang == AppLanguage.RU) summary.headlineRu else summary.headlineEn
    val lines = if (appLang == AppLanguage.RU) summary.linesRu else summary.linesEn
    // This when has no else, so each new tone needs its own colour here.
    val headlineColor = when (summary.tone) {
        com.garvimex.verification.MeterVerificationTone.POSITIVE -> Color(0xFF15803D)
        com.garvimex.verification.MeterVerificationTone.WARNING -> Color(0xFFD97706)
        com.garvimex.verification.MeterVerificationTone.NEGATIVE -> DS.red600
        com.garvimex.verification.MeterVerificationTone.NEUTRAL -> DS.textSub(isDark)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            headline,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleSmall,
            color = headlineColor,
            fontWeight = FontWeight.SemiBold,
        )
        lines.forEach { line ->
            Text(
                line,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textSub(isDark),
            )
        }
        // The raw registryUrl is never shown or opened. Only the value returned by
        // sanitizeFgisUserLink is used, and no link row appears when it returns null.
        summary.registryUrl?.let { url ->
            FgisMeterVerification.sanitizeFgisUserLink(url)?.let { safeUri ->
                val uriHandler = LocalUriHandler.current
                // The link stays on one line and is clipped at the edge instead of wrapping.
                // Because wrapContentWidth comes before clickable, the tap area matches the text
                // width, not the whole row.
                Text(
                    text = safeUri,
                    modifier = Modifier
                        .wrapContentWidth(Alignment.Start)
                        .clickable { runCatching { uriHandler.openUri(safeUri) } },
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = DS.blue600,
                        textDecoration = TextDecoration.Underline,
                    ),
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}
