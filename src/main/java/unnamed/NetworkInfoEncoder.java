/*
 * A shared, stateless encoder that writes a network record's type and then its mobile subtype to a
 * ValueWriter, under the keys networkType and mobileSubtype.
 */
package unnamed;

import java.io.IOException;

public final class NetworkInfoEncoder implements DataSource {
    public static final NetworkInfoEncoder instance = new NetworkInfoEncoder();
    public static final FieldDescriptor2 networkTypeKey = FieldDescriptor2.of("networkType");
    public static final FieldDescriptor2 mobileSubtypeKey = FieldDescriptor2.of("mobileSubtype");

    @Override
    public final void accept(Object obj, Object obj2) throws IOException {
        NetworkRecord networkRecord = (NetworkRecord) obj;
        ValueWriter valueWriter = (ValueWriter) obj2;
        // The record must be a NetworkRecordImpl; anything else throws ClassCastException.
        NetworkRecordImpl networkRecordImpl = (NetworkRecordImpl) networkRecord;
        valueWriter.writeObject(networkTypeKey, networkRecordImpl.networkType);
        valueWriter.writeObject(mobileSubtypeKey, networkRecordImpl.mobileSubtype);
    }
}
