package plus.sbs.NTIT;

/**
 * Holds one String set once by the constructor. There is no setter.
 */
public class ValueCarrier {

    private String value;

    public ValueCarrier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
