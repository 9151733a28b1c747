/*
 * Keeps two per-class maps, adapters and factories, with String, Boolean and Date preset in
 * adapters from static instances shared by every registry. Adding a class to one map removes it
 * from the other in the constructor and in registerAdapter. registerAdapter returns the registry
 * so calls can be chained. serializeNulls starts false.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

public final class AdapterRegistry implements ActivityHelper {

    public static final EncoderDispatch defaultFactory = new EncoderDispatch(0);

    public static final PrimitiveAdapter stringAdapter = new PrimitiveAdapter(0);

    public static final PrimitiveAdapter booleanAdapter = new PrimitiveAdapter(1);

    public static final DateAdapter dateAdapter = new DateAdapter();

	public final HashMap factories;

	public final HashMap adapters;

	public final EncoderDispatch defaultAdapter;

	public boolean serializeNulls;

    public AdapterRegistry() {
        this.factories = new HashMap();
        this.adapters = new HashMap();
        this.defaultAdapter = defaultFactory;
        this.serializeNulls = false;
        this.adapters.put(String.class, stringAdapter);
        this.factories.remove(String.class);
        this.adapters.put(Boolean.class, booleanAdapter);
        this.factories.remove(Boolean.class);
        this.adapters.put(Date.class, dateAdapter);
        this.factories.remove(Date.class);
    }

	public final ActivityHelper registerAdapter(Class forClass, DataSource adapter) {
        this.factories.put(forClass, adapter);
        this.adapters.remove(forClass);
        return this;
    }
}
