package plus.sbs.NTIT;

/**
 * Holds one String fixed at construction. There is no setter.
 */
public class ValueBox {

    private String value;

    public ValueBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
