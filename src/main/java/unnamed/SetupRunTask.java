package unnamed;

/**
 * Posted steps of a setup run. Each acts only while the run is still current under the generation
 * it was posted with. Kind 0 starts the run; kind 1 goes on once the ECU has reported its firmware
 * release.
 */
public final class SetupRunTask implements Runnable {
    public final SetupRun run;
    public final int generation;
    public final int kind;

    public SetupRunTask(SetupRun run, int generation, int kind) {
        this.run = run;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!SetupRun.isCurrent(run, generation)) {
            return;
        }
        if (kind == 0) {
            run.startVerification();
            return;
        }
        run.releaseName = TuneUtil.pendingName;
        run.computeProgress();
    }
}
