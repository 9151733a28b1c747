package unnamed;

/** One table of a signature's tables.json: its values (z) and both axes, with their conditions. */
public final class LinkedRule {
    public String title;
    public String zChannel;
    public String xChannel;
    public String yChannel;
    public String xCondition;
    public String yCondition;
    public String enabled;
    public String id;
    public String visibility;
    public String m3Condition;
}
