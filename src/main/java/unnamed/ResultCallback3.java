package unnamed;

/** Receives a string result. */
public interface ResultCallback3 { void onResult(String s); }
