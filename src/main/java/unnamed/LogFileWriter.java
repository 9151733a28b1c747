/*
 * Holds one append to a DisplayLog until run; the kind given at construction picks the file.
 */
package unnamed;

/** Appends text to timeline.txt (kind 0) or as a line to render.txt. */
public final class LogFileWriter implements Runnable
{
    public final int kind;
    public final DisplayLog writer;
    public final String text;

    public LogFileWriter(DisplayLog writer, String text, int kind)
    {
        this.kind = kind;
        this.writer = writer;
        this.text = text;
    }

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
                writer.appendFile("timeline.txt", text);
                return;
            // Every kind other than 0 ends here, with a newline added; timeline text is written
            // exactly as passed.
            default:
                writer.appendFile("render.txt", text.concat("\n"));
                return;
        }
    }

}
