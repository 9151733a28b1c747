package unnamed;

public final class LogFileEntry {
}
