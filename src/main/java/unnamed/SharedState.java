package unnamed;

/** The state object SharedHolder creates once for all its users. */
public final class SharedState {
}
