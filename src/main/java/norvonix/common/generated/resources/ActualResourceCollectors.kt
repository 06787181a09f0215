/*
 * Builds lazily created name-to-resource maps on Res, one for each compose resource kind. A
 * collector function fills the drawable, string and font maps once, on first access, while the
 * string array and plural maps stay empty. LinkedHashMap keeps entries in the order the collectors
 * insert them.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package norvonix.common.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

public val Res.allDrawableResources: Map<String, DrawableResource>
  by lazy {
    val map = LinkedHashMap<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    return@lazy map
  }

public val Res.allStringResources: Map<String, StringResource>
  by lazy {
    val map = LinkedHashMap<String, StringResource>()
    _collectCommonMainString0Resources(map)
    return@lazy map
  }

public val Res.allStringArrayResources: Map<String, StringArrayResource>
  by lazy {
    // No collector is called here, so this map is always empty.
    val map = LinkedHashMap<String, StringArrayResource>()
    return@lazy map
  }

public val Res.allPluralStringResources: Map<String, PluralStringResource>
  by lazy {
    val map = LinkedHashMap<String, PluralStringResource>()
    return@lazy map
  }

public val Res.allFontResources: Map<String, FontResource>
  by lazy {
    val map = LinkedHashMap<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    return@lazy map
  }
