package semantics

import android.graphics.Region
import semantics.f0_2
import k1.w3_2
import x2.p_2

internal class SemanticRegionImpl : f0_2 {

    private val region = Region()

    /**
     * The cast assumes every f0_2 passed in is a SemanticRegionImpl; any other implementation
     * throws ClassCastException.
     */
    override fun a(other: f0_2): Boolean =
        region.op((other as SemanticRegionImpl).region, Region.Op.INTERSECT)

    override fun b(bounds: p_2): Boolean = region.op(
        bounds.f(), bounds.h(), bounds.g(), bounds.d(),
        Region.Op.DIFFERENCE
    )

    override fun c(bounds: p_2) {
        // Replaces the whole region with the rectangle, discarding any earlier ops.
        region.set(bounds.f(), bounds.h(), bounds.g(), bounds.d())
    }

    override fun getBounds(): p_2 = w3_2.d(region.bounds)

    override fun isEmpty(): Boolean = region.isEmpty
}
