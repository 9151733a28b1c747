/*
 * Holds a label, a capacity number and a list of VectorFeature entries.
 */
package unnamed;

import java.util.ArrayList;

public final class PayloadBuffer {

    public String label = "";

    public int capacity = 4096;

    public final ArrayList<VectorFeature> entries = new ArrayList<>();
}
