package unnamed;

/**
 * A vector map style: how strongly water, parks, rails, minor roads and paths are drawn in the
 * accent colour (0 hides them), how wide roads are, and whether labels follow the road.
 */
public final class MapStyle {
    public final String id;
    public final int labelId;
    public final float waterAlpha;
    public final float parkAlpha;
    public final float railAlpha;
    public final float roadAlpha;
    public final float pathAlpha;
    public final float roadWidthScale;
    public final boolean labelAlongPath;

    public MapStyle(String id, int labelId, float waterAlpha, float parkAlpha, float railAlpha,
                    float roadAlpha, float pathAlpha, float roadWidthScale, boolean labelAlongPath) {
        this.id = id;
        this.labelId = labelId;
        this.waterAlpha = waterAlpha;
        this.parkAlpha = parkAlpha;
        this.railAlpha = railAlpha;
        this.roadAlpha = roadAlpha;
        this.pathAlpha = pathAlpha;
        this.roadWidthScale = roadWidthScale;
        this.labelAlongPath = labelAlongPath;
    }
}
