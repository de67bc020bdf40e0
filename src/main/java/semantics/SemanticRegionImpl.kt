/*
 * Wraps an Android Region that can be set to a rectangle, intersected with another instance's
 * region, or reduced by a rectangle, each change applied in place.
 */
package semantics

import android.graphics.Region
import semantics.f0_2
import androidx.compose.ui.graphics.RectHelper_androidKt
import androidx.compose.ui.unit.IntRect

internal class SemanticRegionImpl : f0_2 {

    private val region = Region()

    /**
     * Throws ClassCastException unless other is a SemanticRegionImpl; like b, returns true when
     * the resulting region is non-empty.
     */
    override fun a(other: f0_2): Boolean =
        region.op((other as SemanticRegionImpl).region, Region.Op.INTERSECT)

    override fun b(bounds: IntRect): Boolean = region.op(
        bounds.f(), bounds.h(), bounds.g(), bounds.d(),
        Region.Op.DIFFERENCE
    )

    override fun c(bounds: IntRect) {
        region.set(bounds.f(), bounds.h(), bounds.g(), bounds.d())
    }

    override fun getBounds(): IntRect = RectHelper_androidKt.d(region.bounds)

    override fun isEmpty(): Boolean = region.isEmpty
}
