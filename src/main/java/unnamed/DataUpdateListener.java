/*
 * Callback receiving refreshed label and value lists, a status text and a has-data flag.
 */
package unnamed;

import java.util.ArrayList;

public interface DataUpdateListener {
    void onDataUpdated(ArrayList labels, ArrayList values, String status, boolean hasData);
}
