package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One decoded vector-tile feature: its tags, its geometry type (1 point, 2 line, 3 polygon) and
 * its geometry in tile units, one flat x,y array per line or ring (one {x, y} pair per point).
 */
public final class VectorFeature {
    public final HashMap<String, String> tags = new HashMap<>();
    public int geomType;
    public final ArrayList<int[]> geometry = new ArrayList<>();
}
