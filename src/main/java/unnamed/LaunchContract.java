package unnamed;

/**
 * What a registered result launcher (ExportResult kind 0) starts: the contract it was registered
 * with. The launcher builds the intent itself, so the contract carries nothing here.
 */
public abstract class LaunchContract {
}
