package unnamed;

public abstract class Flags {
}
