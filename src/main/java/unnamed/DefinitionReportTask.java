package unnamed;

import android.content.Context;

/**
 * Writes the definition report that DisplayLog.writeDefinitionReport built to definition.txt in
 * the session folder, masked like every other line the log writes. The definition's name, when
 * there is one, heads the file.
 */
public final class DefinitionReportTask implements Runnable {
    public final DisplayLog log;
    public final StringBuilder report;
    public final String definitionName;
    public final Context context;

    public DefinitionReportTask(DisplayLog log, StringBuilder report, String definitionName, Context context) {
        this.log = log;
        this.report = report;
        this.definitionName = definitionName;
        this.context = context;
    }

    @Override
    public final void run() {
        String head = definitionName == null ? "" : "# " + definitionName + "\n";
        DisplayLog.writeFile(log, "definition.txt", DisplayLog.redact(head + report));
    }
}
