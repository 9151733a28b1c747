/*
 * Holds one gauge's display text and value; a new instance shows "--" with an empty label and
 * description, value 0 and state 0.
 */
package unnamed;

public final class GaugeReading2 {
    public String label;
    public String displayValue;
    public String description;
    public float value;
    public int state;

    public GaugeReading2() {
        this.label = "";
        this.displayValue = "--";
        this.description = "";
        this.value = 0.0F;
        this.state = 0;
    }
}
