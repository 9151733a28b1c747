package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hooks of a setup run's reads, tied to the generation they were started under. Kinds 0 and 1
 * cancel the whole-tune read and the constant-page read once the run has moved on; kind 2 takes
 * the constant pages that were read and starts the first check on them.
 */
public final class SetupRunCallback implements CancelCheck, ResultCallback2 {
    public final SetupRun run;
    public final int generation;
    public final int kind;

    public SetupRunCallback(SetupRun run, int generation, int kind) {
        this.run = run;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public boolean isCancelled() {
        return !SetupRun.isCurrent(run, generation);
    }

    /** {@code incomplete} holds the pages skipped or cut short; {@code blocks} the pages read in full. */
    @Override
    public void onResult(ArrayList incomplete, HashMap blocks) {
        SetupRun c = run;
        if (!SetupRun.isCurrent(c, generation)) {
            return;
        }
        if (c.isEcuChanged()) {
            c.onLinkLost();
            return;
        }
        c.pendingItems = incomplete;
        c.sessionCache = blocks;
        SetupRun.restart(c);
        // The same choice startPageTransfer made when it marked the next stage as running.
        if (c.isStageEnabled("settings") && !c.offlineMode && c.settingsProfile != null) {
            c.runSettingsCheck();
        } else {
            c.runHealthCheck();
        }
    }
}
