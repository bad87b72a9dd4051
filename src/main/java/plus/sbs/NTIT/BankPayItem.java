/*
 * Immutable holder of one report row: eight values set once in the constructor and returned
 * unchanged by the getters.
 */
package plus.sbs.NTIT;

/**
 * One bank-payment report row. The list shows only amount, submit date (the created date), short
 * name and status (0 Pending, 4 Complete, 5 Cancel).
 */
public class BankPayItem {

    private final String amount;
    private final String charge;
    private final String details;
    private final String note;
    /**
     * The last change time, kept alongside submitDate though the list does not show it.
     */
    private final String updatedDate;
    private final String submitDate;
    private final String shortName;
    /**
     * Kept as the raw code; turning it into a label is left to the code that shows it.
     */
    private final int status;

    /**
     * Seven of the eight arguments are Strings taken by position, so a swapped pair still
     * compiles; callers must keep this order.
     */
    public BankPayItem(String amount, String charge, String details, String note,
                       String updatedDate, String submitDate, String shortName, int status) {
        this.amount = amount;
        this.charge = charge;
        this.details = details;
        this.note = note;
        this.updatedDate = updatedDate;
        this.submitDate = submitDate;
        this.shortName = shortName;
        this.status = status;
    }

    public String getAmount() {
        return amount;
    }

    public String getCharge() {
        return charge;
    }

    public String getDetails() {
        return details;
    }

    public String getNote() {
        return note;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public String getShortName() {
        return shortName;
    }

    public int getStatus() {
        return status;
    }
}
