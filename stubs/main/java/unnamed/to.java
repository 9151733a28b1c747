/*
 * Stand-in for the Play Billing library's purchase, under the name the minified library gives it
 * (the library is not on Maven Central): the purchase's JSON as Play sends it. Only Play's
 * billing service makes one, and the stand-in client k2 never reaches it, so nothing is bought.
 */
package unnamed;

import org.json.JSONObject;

public final class to {
    public JSONObject c;
}
