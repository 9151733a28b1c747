package unnamed;

/**
 * Handles one response node.
 */
public abstract class ResponseHandler {
    /**
     * Each call gets one node. The base class keeps no state.
     */
    public abstract void handle(MapNode response);
}
