package unnamed;

/** Bilinear blend of four corner values: along the row span first, then across the column span. */
public final class TableInterpolator implements ValueFormula {
    public final int xStart, yStart, xEnd, yEnd;
    public final double valueStart, blendStart, valueEnd, blendEnd;
    public TableInterpolator(int xStart, int yStart, int xEnd, int yEnd, double valueStart, double blendStart, double valueEnd, double blendEnd) {
        this.xStart = xStart; this.yStart = yStart; this.xEnd = xEnd; this.yEnd = yEnd;
        this.valueStart = valueStart; this.blendStart = blendStart; this.valueEnd = valueEnd; this.blendEnd = blendEnd;
    }
    @Override public final double evaluate(int refX, int refY, double ignoredW) {
        // fractions along each span; 0 when a span is empty
        double rowFrac = (xStart == yStart) ? 0.0 : (double) (refY - yStart) / (xStart - yStart);
        double colFrac = (xEnd != yEnd) ? (double) (refX - yEnd) / (xEnd - yEnd) : 0.0;
        double startSide = Utils.lerp(blendStart, valueStart, rowFrac, valueStart);
        // The end side is blended by rowFrac, then the result blends from startSide by colFrac.
        // For example, valueEnd 10, blendEnd 20, rowFrac 0.5 gives 15; with startSide 5 and
        // colFrac 0.5 the result is 10.
        return ((blendEnd - valueEnd) * rowFrac + valueEnd - startSide) * colFrac + startSide;
    }
}
