/*
 * Plain data holder for one profile: entries is created empty and is final, while items stays null
 * until something assigns it.
 */
package unnamed;

import java.util.ArrayList;

public final class ProfileRecord {
    public String label;
    public String notes;
    public String source;
    public String summary;
    public boolean selectedFlag;
    public ArrayList items;
    public final ArrayList entries = new ArrayList();
}
