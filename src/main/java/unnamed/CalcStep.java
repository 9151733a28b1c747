package unnamed;

/**
 * What a calculator line does with the running total (ItemSpec.registry): the base and plain values
 * start it, SUBTOTAL shows it, the others add, subtract, scale or replace it.
 */
public enum CalcStep {
    BASE,
    VALUE,
    SUBTOTAL,
    ADD,
    SUB,
    FIXED,
    MUL,
    MUL_RATIO,
    ADD_PCT,
    ADD_FUEL,
    PART,
    CODE,
    FLAG
}
