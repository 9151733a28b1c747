/*
 * Entry with a fixed key and value. Its title, summary and enabled flag are set afterwards,
 * starting as null, null and false.
 */
package unnamed;

public final class LabeledEntry {
    public final String key;
    public final String value;
    public String title;
    public String summary;
    public boolean enabled;

    public LabeledEntry(String key, String value){
        this.key = key;
        this.value = value;
    }

}
