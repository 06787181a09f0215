/*
 * Draws a scrollable catalogue page of logger models as a responsive grid of fixed-height cards.
 * OurDevicesScreen reads the dark-theme flag once and builds the card list with eclerkMProducts.
 * It passes both down through ProductCatalog, ProductCard and the small row helpers, which receive
 * no other state. ProductCatalog picks one card width from the space it has, and a FlowRow wraps
 * the cards into as many per row as fit. Headers, descriptions, spec labels and notes are each
 * given to loc in a Russian and an English form, while titles and most spec values are fixed
 * literals.
 */
package com.garvimex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.theme.DS
import com.garvimex.theme.localThemeIsDark
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.product_eclerk_m_2pt_g2_120_b_k
import norvonix.common.generated.resources.product_eclerk_m_2pt_hp
import norvonix.common.generated.resources.product_eclerk_m_2pt_site
import norvonix.common.generated.resources.product_eclerk_m_cryo
import norvonix.common.generated.resources.product_eclerk_m_k_hp
import norvonix.common.generated.resources.product_eclerk_m_pt_hp
import norvonix.common.generated.resources.product_eclerk_m_refrigerator_kit
import norvonix.common.generated.resources.product_eclerk_m_rht
import norvonix.common.generated.resources.product_eclerk_m_rhtp
import norvonix.common.generated.resources.product_eclerk_m_t_site
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** One catalogue card: picture, title, short description, spec lines and a note at the bottom. */
internal data class ProductCardData(
    val title: String,
    val description: String,
    val specs: List<ProductSpec>,
    val note: String,
    val imageRes: DrawableResource,
)

/** One "label: value" line of a card's specs. */
internal data class ProductSpec(val label: String, val value: String)

/**
 * Entry point of the page. The whole page scrolls as one column, so the header scrolls away with
 * the cards instead of staying pinned.
 */
@Composable
internal fun OurDevicesScreen() {
    /**
     * The flag is read once here and passed down as a plain Boolean, so the child composables
     * never read localThemeIsDark themselves.
     */
    val isDark = localThemeIsDark.current.value

    /**
     * The 18.dp spacing applies between every child, including the trailing Spacer.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The header is built before the catalogue, so it sits above the cards in the scrolled
        // column.
        CatalogHeader(isDark)
        // The product list is not remembered, so it is built again on each recomposition of this
        // function.
        ProductCatalog(
            products = eclerkMProducts(),
            isDark = isDark,
        )
        // The 18.dp column spacing still comes before this spacer, so the page ends with 18 + 8 =
        // 26.dp of empty space below the last row of cards.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Title and one-line subtitle above the grid. Both strings switch language through loc, and their
 * colors switch with isDark.
 */
@Composable
private fun CatalogHeader(isDark: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            loc("Модификации Eclerk-M", "Eclerk-M modifications"),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // The explicit 22.sp line height overrides the one in bodyMedium, so a wrapped subtitle
        // keeps even line spacing.
        Text(
            loc(
                "Автономные регистраторы Нордлаб для температуры, влажности и давления.",
                "Nordlab standalone loggers for temperature, humidity and pressure.",
            ),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodyMedium,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Lays out the cards in a wrapping grid whose card width depends only on the width available to
 * this composable.
 */
@Composable
private fun ProductCatalog(
    products: List<ProductCardData>,
    isDark: Boolean,
) {
    // BoxWithConstraints exposes maxWidth, the widest this catalogue may be, and the width rule
    // below reads it.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Example widths: at 1400.dp each card is 348.dp, and at 1100.dp it is 332.dp, which gives
        // three per row in both cases because four plus gaps no longer fit. At 900.dp a card is
        // (900 − 12) / 2 = 444.dp, two per row. At 600.dp a card takes the full width, one per
        // row.
        val cardWidth = when {
            maxWidth >= 1320.dp -> 348.dp
            maxWidth >= 1080.dp -> 332.dp
            // The 12.dp subtracted here equals the FlowRow's horizontal gap, so two cards plus one
            // gap fill the row exactly.
            maxWidth >= 720.dp -> (maxWidth - 12.dp) / 2
            else -> maxWidth
        }

        // FlowRow starts a new row once the next card plus its 12.dp gap would pass the right
        // edge. The vertical 12.dp sets the gap between rows.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cards appear in list order, filling each row left to right before wrapping. An empty
            // list leaves the FlowRow empty.
            products.forEach { product ->
                ProductCard(
                    product = product,
                    isDark = isDark,
                    modifier = Modifier.width(cardWidth),
                )
            }
        }
    }
}

/**
 * A single card. The caller's modifier carries the width, and the card adds its own fixed height,
 * shape, colors and padding after it.
 */
@Composable
private fun ProductCard(
    product: ProductCardData,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // The fixed 418.dp height keeps all cards in a row the same height whatever their text. The
    // modifier order also matters. Clipping comes before the background so the fill gets rounded
    // corners, and the border uses the same 8.dp shape. Padding comes last, so content sits 16.dp
    // inside the border, leaving 418 − 32 = 386.dp for the picture, text and specs.
    Column(
        modifier = modifier
            .height(418.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(DS.surface(isDark))
            .border(1.dp, DS.border(isDark), RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The picture always gets a 160.dp slot, so titles start at the same height on every card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            contentAlignment = Alignment.Center,
        ) {
            // ContentScale.Fit scales the whole image to fit inside the slot without cropping,
            // centred by the Box. A null contentDescription marks the picture as decorative for
            // accessibility services.
            Image(
                painter = painterResource(product.imageRes),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }

        // The title is capped at two lines with an ellipsis, which helps the fixed card height
        // hold the rest of the content.
        Text(
            text = product.title,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            lineHeight = 21.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )

        // The description is also capped at two lines, so a long text ends in an ellipsis instead
        // of pushing the specs down.
        Text(
            text = product.description,
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodySmall,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )

        // Separates the heading block from the spec lines.
        SubtleDivider(isDark)

        // Spec lines stack with 5.dp between them. An empty spec list leaves this column with no
        // height.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            product.specs.forEach { spec ->
                SpecLine(spec, isDark)
            }
        }

        // The weighted spacer takes whatever height is left in the fixed-height card. This pins
        // the lower divider and the note to the bottom, so notes line up across a row.
        Spacer(Modifier.weight(1f))

        // Separates the specs from the note at the foot of the card.
        SubtleDivider(isDark)

        // The note uses the smallest label style and is capped at two lines.
        Text(
            text = product.note,
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
            lineHeight = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A 1.dp full-width line drawn as a filled Box with the same color as the card border.
 */
@Composable
private fun SubtleDivider(isDark: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DS.border(isDark)),
    )
}

/**
 * One spec row: a muted label in a fixed column and a bold value that takes the rest of the width.
 */
@Composable
private fun SpecLine(
    spec: ProductSpec,
    isDark: Boolean,
) {
    // Top alignment keeps the label level with the first line when the value wraps onto a second
    // line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 76.dp width makes every value column start at the same x position on a card.
        // Labels longer than one line are cut with an ellipsis.
        Text(
            text = spec.label,
            modifier = Modifier.width(76.dp),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // weight(1f) gives the value whatever width is left after the label and the 8.dp gap, with
        // up to two lines.
        Text(
            text = spec.value,
            modifier = Modifier.weight(1f),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.labelSmall,
            lineHeight = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun eclerkMProducts(): List<ProductCardData> {
    // The four spec labels are looked up once and shared by every card, so each card's specs read
    // in the same order: channels, range, memory, accuracy.
    val channel = loc("Каналы", "Channels")
    val range = loc("Диапазон", "Range")
    val memory = loc("Память", "Memory")
    val accuracy = loc("Точность", "Accuracy")

    // Titles and most spec values are literal text and read the same in both languages. Only
    // descriptions and notes carry two forms per card.
    return listOf(
        ProductCardData(
            title = "EClerk-M-T",
            description = loc(
                "Регистратор температуры воздуха со встроенным чувствительным элементом.",
                "Air temperature logger with a built-in sensing element.",
            ),
            specs = listOf(
                ProductSpec(channel, "1"),
                ProductSpec(range, "-40...+55 °C"),
                ProductSpec(memory, "520 000 знач."),
                ProductSpec(accuracy, "±0,5 °C"),
            ),
            note = loc("Параметры: температура", "Parameters: temperature"),
            imageRes = Res.drawable.product_eclerk_m_t_site,
        ),
        ProductCardData(
            title = "EClerk-M-RHT",
            description = loc(
                "Регистратор температуры и относительной влажности воздуха.",
                "Air temperature and relative-humidity logger.",
            ),
            specs = listOf(
                ProductSpec(channel, "2"),
                ProductSpec(range, "-40...+55 °C; 10...95 %RH"),
                ProductSpec(memory, "260 000 знач./канал"),
                ProductSpec(accuracy, "±0,5 °C; ±3,5/4,5 %RH"),
            ),
            note = loc("Параметры: температура, влажность", "Parameters: temperature, humidity"),
            imageRes = Res.drawable.product_eclerk_m_rht,
        ),
        ProductCardData(
            title = "EClerk-M-2Pt",
            description = loc(
                "Двухточечный регистратор температуры для Pt1000.",
                "Two-point temperature logger for Pt1000.",
            ),
            specs = listOf(
                ProductSpec(channel, "2"),
                ProductSpec(range, "-75...+200 °C"),
                ProductSpec(memory, "260 000 знач./канал"),
                ProductSpec(accuracy, "от ±(0,2 + 0,001T)"),
            ),
            note = loc("Параметры: температура", "Parameters: temperature"),
            imageRes = Res.drawable.product_eclerk_m_2pt_site,
        ),
        ProductCardData(
            title = "EClerk-M-K",
            description = loc(
                "Регистратор для термопар типа K и высоких температур.",
                "Logger for K-type thermocouples and high temperatures.",
            ),
            specs = listOf(
                ProductSpec(channel, "2"),
                ProductSpec(range, "-75...+1200 °C"),
                ProductSpec(memory, "260 000 знач./канал"),
                ProductSpec(accuracy, "±(0,5 + 0,002T)"),
            ),
            note = loc("Параметры: температура", "Parameters: temperature"),
            imageRes = Res.drawable.product_eclerk_m_2pt_site,
        ),
        ProductCardData(
            title = "EClerk-M-2Pt-G2-120-B-K",
            description = loc(
                "Регистратор с заострённым зондом 120 мм и чёрным корпусом.",
                "Logger with a 120 mm pointed probe and black enclosure.",
            ),
            specs = listOf(
                ProductSpec(channel, "2"),
                ProductSpec(range, "-75...+200 °C"),
                ProductSpec(memory, "260 000 знач./канал"),
                ProductSpec(accuracy, "±(0,2 + 0,001T)"),
            ),
            note = loc("Параметры: температура", "Parameters: temperature"),
            imageRes = Res.drawable.product_eclerk_m_2pt_g2_120_b_k,
        ),
        ProductCardData(
            title = "EClerk-M-2Pt-HP",
            description = loc(
                "Герметичный регистратор температуры повышенной точности.",
                "Sealed high-precision temperature logger.",
            ),
            specs = listOf(
                ProductSpec(channel, "1 / 2"),
                ProductSpec(range, "-75...+200 °C"),
                ProductSpec(memory, "500 000 знач."),
                ProductSpec(accuracy, "±(0,2 + 0,001T)"),
            ),
            note = loc("Параметры: температура", "Parameters: temperature"),
            imageRes = Res.drawable.product_eclerk_m_2pt_hp,
        ),
        ProductCardData(
            title = "Комплект EClerk-M-11-2Pt-HP-a-1",
            description = loc(
                "Комплект для контроля температуры при перевозке.",
                "Kit for temperature control during transport.",
            ),
            specs = listOf(
                ProductSpec(channel, "1 / 2"),
                ProductSpec(range, "-75...+200 °C"),
                ProductSpec(memory, "500 000 знач."),
                ProductSpec(accuracy, "±(0,2 + 0,001T)"),
            ),
            note = loc("Параметры: температура", "Parameters: temperature"),
            imageRes = Res.drawable.product_eclerk_m_refrigerator_kit,
        ),
        ProductCardData(
            title = "EClerk-M-K-HP",
            description = loc(
                "Герметичный регистратор для термопар типа K.",
                "Sealed logger for K-type thermocouples.",
            ),
            specs = listOf(
                ProductSpec(channel, "2"),
                ProductSpec(range, "-75...+1200 °C"),
                ProductSpec(memory, "260 000 знач./канал"),
                ProductSpec(accuracy, "±(0,5 + 0,002T)"),
            ),
            note = loc("Параметры: температура", "Parameters: temperature"),
            imageRes = Res.drawable.product_eclerk_m_k_hp,
        ),
        ProductCardData(
            title = "EClerk-M-PT-HP",
            description = loc(
                "Регистратор избыточного давления и температуры.",
                "Gauge-pressure and temperature logger.",
            ),
            specs = listOf(
                ProductSpec(channel, "2"),
                ProductSpec(range, "0...6000 кПа; -40...+120 °C"),
                ProductSpec(memory, "260 000 знач./канал"),
                ProductSpec(accuracy, "±1,0 %; ±1,0 °C"),
            ),
            note = loc("Параметры: температура, избыточное давление", "Parameters: temperature, gauge pressure"),
            imageRes = Res.drawable.product_eclerk_m_pt_hp,
        ),
        ProductCardData(
            title = "EClerk-M-RHTP",
            description = loc(
                "Регистратор микроклимата: температура, влажность и давление.",
                "Microclimate logger: temperature, humidity and pressure.",
            ),
            specs = listOf(
                ProductSpec(channel, "3"),
                ProductSpec(range, "-40...+55 °C; 0...98 %RH; 225...825 мм рт. ст."),
                ProductSpec(memory, "170 000 знач./канал"),
                ProductSpec(accuracy, "±0,4 °C; ±2,5 %RH; ±1,5 мм рт. ст."),
            ),
            note = loc(
                "Параметры: температура, влажность, атмосферное давление",
                "Parameters: temperature, humidity, atmospheric pressure",
            ),
            imageRes = Res.drawable.product_eclerk_m_rhtp,
        ),
        ProductCardData(
            title = "EClerk-M-01-2Pt-C-G3",
            description = loc(
                "Двухточечный регистратор сверхнизких температур.",
                "Two-point cryogenic temperature logger.",
            ),
            specs = listOf(
                ProductSpec(channel, "2"),
                ProductSpec(range, "-196...+200 °C"),
                ProductSpec(memory, "260 000 знач./канал"),
                ProductSpec(accuracy, "±(0,4 + 0,001T)"),
            ),
            note = loc("Параметры: температура", "Parameters: temperature"),
            imageRes = Res.drawable.product_eclerk_m_cryo,
        ),
    )
}
