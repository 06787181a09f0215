@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package norvonix.common.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.StringResource

/**
 * The program takes its texts from TrKey/I18n, not from string resources, so nothing is collected.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
}
