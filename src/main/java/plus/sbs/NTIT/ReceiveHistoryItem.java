/*
 * Holds one received-balance entry as six strings fixed at construction. ReceiveHistoryAdapter
 * reads them through the getters and prefixes each one with its label.
 */
package plus.sbs.NTIT;

/**
 * One received-balance history row, one field per key of the /balanceHistory reply.
 */
public class ReceiveHistoryItem {

    /**
     * Null values are allowed and are not checked; the adapter then shows, for example, "Name:
     * null" through string concatenation.
     */
    private final String balToName;
    private final String amount;
    private final String actual;
    private final String time;
    private final String note;
    private final String type;

    public ReceiveHistoryItem(String balToName, String amount, String actual, String time, String note,
                        String type) {
        this.balToName = balToName;
        this.amount = amount;
        this.actual = actual;
        this.time = time;
        this.note = note;
        this.type = type;
    }

    public String getBalToName() {
        return balToName;
    }

    public String getAmount() {
        return amount;
    }

    public String getActual() {
        return actual;
    }

    public String getTime() {
        return time;
    }

    public String getNote() {
        return note;
    }

    public String getType() {
        return type;
    }
}
