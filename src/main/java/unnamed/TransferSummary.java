package unnamed;

import java.util.ArrayList;

/** Counters of one transfer run, with a message that replaces them when set. */
public final class TransferSummary {
    public long startTime = -1;
    public long endTime = -1;

    public int uploaded;
    public int downloaded;
    /** Files kept as copies. */
    public int keptAsCopies;
    public int failed;
    /** When not empty, shown instead of the counters. */
    public String message = "";
    public final ArrayList entries = new ArrayList<>();

    /** The message if set, else a line listing the counters. */
    public final String describe() {
        if (!message.isEmpty()) return message;
        StringBuilder line = new StringBuilder()
                .append(uploaded).append(" uploaded, ")
                .append(downloaded).append(" downloaded");
        if (keptAsCopies > 0) {
            line.append(", ").append(keptAsCopies).append(" kept as copies");
        }
        if (failed > 0) {
            line.append(", ").append(failed).append(" failed");
        }
        return line.toString();
    }

}
