package unnamed;

/** Provider kinds with their numeric codes. */
public enum PushProvider {

  UNKNOWN(0),

  /**
   * Codes are not contiguous: ordinal 1 carries code 23, so an ordinal never stands in for a code.
   */
  ANDROID_FIREBASE(23);

  private final int value;

  PushProvider(int value) {
    this.value = value;
  }

}
