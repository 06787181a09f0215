/*
 * Declares the IndieFlower_Regular font resource and adds it to the font map under its plain name.
 * The resource is created lazily, with one item for its .ttf file below the MD prefix.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package norvonix.common.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/norvonix.common.generated.resources/"

@ResourceContentHash(-200505136)
internal val Res.font.IndieFlower_Regular: FontResource
  by lazy { FontResource("font:IndieFlower_Regular", setOf(
      ResourceItem(setOf(), "${MD}font/IndieFlower-Regular.ttf", -1, -1),
    )) }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Reading the property here triggers its lazy creation.
  map.put("IndieFlower_Regular", Res.font.IndieFlower_Regular)
}
