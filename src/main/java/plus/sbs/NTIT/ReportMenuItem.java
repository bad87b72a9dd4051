/*
 * Carries one string value, fixed by the constructor and read back.
 */
package plus.sbs.NTIT;

public class ReportMenuItem {

    private String value;

    public ReportMenuItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
