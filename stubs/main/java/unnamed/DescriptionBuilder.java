/*
 * Stand-in for the Play Billing library's copy of a toString helper (the library is not on Maven
 * Central): callers append DescriptionEntry values at tail; toString gives "Name{v1, v2}".
 */
package unnamed;

public final class DescriptionBuilder {
    public final String className;
    public final DescriptionEntry head = new DescriptionEntry();
    public Object tail = head;

    public DescriptionBuilder(String className) {
        this.className = className;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(className).append('{');
        String separator = "";
        for (DescriptionEntry entry = head.next; entry != null; entry = entry.next) {
            builder.append(separator).append(entry.value);
            separator = ", ";
        }
        return builder.append('}').toString();
    }
}
