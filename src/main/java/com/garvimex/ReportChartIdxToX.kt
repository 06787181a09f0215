package com.garvimex

/** Лямбда `idxToX` для ReportChartCanvas. */
internal class ReportChartIdxToX(
    private val padL: Float,
    private val plotW: Float,
    private val n: Int
) : (Int) -> Float {

    /**
     * padL, plotW and n are fixed at construction, so each call supplies only the index.
     */
    override fun invoke(idx: Int): Float {
        return reportChartCanvasIdxToX(
            padL = padL,
            plotW = plotW,
            n = n,
            idx = idx
        )
    }
}

/** X of point [idx] of [n] spread over [plotW] from [padL]; a single point sits at [padL]. */
internal fun reportChartCanvasIdxToX(padL: Float, plotW: Float, n: Int, idx: Int): Float =
    padL + plotW * idx / (n - 1).coerceAtLeast(1)
