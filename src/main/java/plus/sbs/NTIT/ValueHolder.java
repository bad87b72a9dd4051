package plus.sbs.NTIT;

/**
 * Holds one String set at construction. It has no setter.
 */
public class ValueHolder {

    private String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
