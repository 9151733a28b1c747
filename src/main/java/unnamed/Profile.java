package unnamed;

/**
 * One definition entry of an ECU layout. As a curve (a one-row table, read from the layout's
 * ".curves.json" by MultiTask kind 3) it holds the title, the x and y arrays, the live x channel,
 * the axis labels, the enable and visibility conditions and its id; the readers that name these
 * under their own words get them through link(). As a settings profile it holds a key and value;
 * as a rule of a RecordIndex two keys, two labels and their conditions.
 */
public final class Profile {
    // The curve, as its ".curves.json" gives it (t, x, y, xc, xl, yl, en, id, vi).
    public String title;
    public String xChannel;
    public String yChannel;
    public String xCondition;
    public String xLabel;
    public String yLabel;
    public String enabled;
    public String id;
    public String visibility;

    // The same curve under its readers' names, filled by link().
    public String a;
    public String c;
    public String h;
    public String i;
    public String name;
    public String label;
    public String axisLabel;
    public String unit;
    public String channelName;
    public String formula;
    public String condition;
    public String expression;
    public String enableExpression;

    // A settings profile, or a rule: key and value, two keys with their labels and conditions.
    public String key;
    public String value;
    public String keyA;
    public String keyB;
    public String labelOne;
    public String labelTwo;
    public String conditionA;
    public String conditionB;

    /**
     * Copies the curve's fields to the names its readers use: the y array is the curve's table
     * (name, key, c), the title its label (a, label), the x label the axis label, the y label the
     * unit, the live x channel the tracked channel, and the enable and visibility conditions.
     */
    public final Profile link() {
        this.name = this.yChannel;
        this.key = this.yChannel;
        this.c = this.yChannel;
        this.a = this.title;
        this.label = this.title;
        this.h = this.id;
        this.axisLabel = this.xLabel;
        this.unit = this.yLabel;
        this.channelName = this.xCondition;
        this.formula = this.enabled;
        this.enableExpression = this.enabled;
        this.condition = this.visibility;
        this.expression = this.visibility;
        this.i = this.visibility;
        return this;
    }
}
