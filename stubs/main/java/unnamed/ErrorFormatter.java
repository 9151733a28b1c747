/*
 * Stand-in for the Play Billing library's exception describer (the library is not on Maven
 * Central): the class name and message of a failure, for the answer bundle's log details.
 */
package unnamed;

public final class ErrorFormatter {
    private ErrorFormatter() {
    }

    public static String describe(Exception e) {
        if (e == null) return null;
        String m = e.getMessage();
        return m == null ? e.getClass().getSimpleName() : e.getClass().getSimpleName() + ": " + m;
    }
}
