/*
 * Wraps a single string value given at construction, exposed by getValue.
 */
package plus.sbs.NTIT;

public class MainMenuItem {

    private String value;

    public MainMenuItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
