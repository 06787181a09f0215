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
