/*
 * Plain mutable holder for one settings item: path, title, type, extra text, size and enabled
 * flag.
 */
package unnamed;

public final class SettingsEntry {

    public String path;
    public String title;
    public String type;
    public String extra;
    public int width;
    public int height;
    public boolean enabled;

}
