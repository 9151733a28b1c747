package unnamed;

import java.io.Serializable;

// Marker class that implements java.io.Serializable
public final class SerializableMarker implements Serializable {
}
