package unnamed;

import java.util.AbstractList;

/**
 * A list of a message's repeated field that can be frozen: once mutable is false, every mutator of
 * a subclass fails through ensureMutable, and a writer takes a mutable copy instead.
 */
public abstract class ModifiableAbstractList extends AbstractList {
    public boolean mutable;

    public ModifiableAbstractList(boolean mutable) {
        this.mutable = mutable;
    }

    public final void ensureMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
    }
}
