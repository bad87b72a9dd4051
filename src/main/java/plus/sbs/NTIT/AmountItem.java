/*
 * Holds one string value, set at construction and only read afterwards.
 */
package plus.sbs.NTIT;

public class AmountItem {

    private String value;

    public AmountItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
