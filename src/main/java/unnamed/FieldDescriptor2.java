package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * One field of an encoded message: its name, and its annotations by annotation type (the
 * Protobuf one gives the field's tag).
 */
public final class FieldDescriptor2 {
    public final String name;
    public final Map annotations;

    public FieldDescriptor2(String name, Map annotations) {
        this.name = name;
        this.annotations = annotations;
    }

    // A field without annotations.
    public static FieldDescriptor2 of(String name) {
        return new FieldDescriptor2(name, Collections.emptyMap());
    }

    public static FieldDescriptor2 ofName(String name) {
        return of(name);
    }
}
