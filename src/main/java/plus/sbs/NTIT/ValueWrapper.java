package plus.sbs.NTIT;

/**
 * Holds one String given to the constructor. It is never changed afterwards.
 */
public class ValueWrapper {

    private String value;

    public ValueWrapper(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
