/*
 * Immutable holder for one history entry: thirteen strings and an integer status, set once in the
 * constructor and returned unchanged by the getters, which BillHistoryAdapter reads to build its
 * labelled rows.
 */
package plus.sbs.NTIT;

/**
 * One bill-pay history row, one field per key of the /history reply.
 */
public class BillRecord {

    private final String sender;
    private final String title;
    private final String amount;
    private final String cost;
    private final String balance;
    private final String refId;
    private final String time;
    private final String receiver;
    private final String acTitle;
    private final String acArea;
    private final String refNumber;
    private final String lastUpdate;
    private final String ip;
    /**
     * The only numeric field; it is stored as given with no check of its range.
     */
    private final int status;

    /**
     * All arguments but the last are Strings taken by position, so the order here (sender, title,
     * amount, cost, balance, refId, time, receiver, acTitle, acArea, refNumber, lastUpdate, ip,
     * status) must be kept by every caller; a swapped pair still compiles.
     */
    public BillRecord(String sender, String title, String amount, String cost, String balance,
                      String refId, String time, String receiver, String acTitle, String acArea,
                      String refNumber, String lastUpdate, String ip, int status) {
        this.sender = sender;
        this.title = title;
        this.amount = amount;
        this.cost = cost;
        this.balance = balance;
        this.refId = refId;
        this.time = time;
        this.receiver = receiver;
        this.acTitle = acTitle;
        this.acArea = acArea;
        this.refNumber = refNumber;
        this.lastUpdate = lastUpdate;
        this.ip = ip;
        this.status = status;
    }

    public String getSender() {
        return sender;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }

    public String getCost() {
        return cost;
    }

    public String getBalance() {
        return balance;
    }

    public String getRefId() {
        return refId;
    }

    public String getTime() {
        return time;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getAcTitle() {
        return acTitle;
    }

    public String getAcArea() {
        return acArea;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getIp() {
        return ip;
    }

    public int getStatus() {
        return status;
    }
}
