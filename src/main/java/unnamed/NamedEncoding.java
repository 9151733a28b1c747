/*
 * Immutable value naming an encoding; two instances are equal exactly when their names are equal.
 */
package unnamed;

/**
 * Value type naming a character encoding.
 */
public final class NamedEncoding {
    public final String name;

    public NamedEncoding(String name) {
        if (name == null) {
            DatabaseMapper.throwNullPointer("name is null");
            // Makes sure construction ends with an exception even if throwNullPointer returns
            // normally.
            throw null;
        }
        this.name = name;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NamedEncoding)) {
            return false;
        }
        NamedEncoding that = (NamedEncoding) o;

        return this.name.equals(that.name);
    }

    public final int hashCode() {
        // Equal names give equal hashes, which keeps hashCode consistent with equals.
        return ((0xf4243) ^ name.hashCode());
    }

    public final String toString() {
        return Utils.appendTwoTo(new StringBuilder("Encoding{name=\""), name, "\"}");
    }
}
