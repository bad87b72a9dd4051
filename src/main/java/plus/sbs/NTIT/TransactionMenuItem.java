/*
 * Keeps one string value supplied to the constructor, with no setter.
 */
package plus.sbs.NTIT;

public class TransactionMenuItem {

    private String value;

    public TransactionMenuItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
