package unnamed;

import java.util.ArrayList;

public final class Counters {
    public int start;
    public int end;
    public int count;
    public final ArrayList entries = new ArrayList();
}
