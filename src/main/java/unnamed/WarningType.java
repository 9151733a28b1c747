/*
 * Eight warning kinds: HOT, IAT, and low/high RPM, LOAD, TPS bounds.
 */
package unnamed;

public enum WarningType {

    HOT, RPM_LOW, RPM_HIGH, LOAD_LOW, LOAD_HIGH, TPS_LOW, TPS_HIGH, IAT

}
