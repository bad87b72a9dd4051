/*
 * Immutable holder for one entry of the /complainList reply: five strings and an integer status,
 * set in the constructor and returned unchanged by the getters.
 */
package plus.sbs.NTIT;

/**
 * One complaint in the complaints list. Status is 1 Open, 2 Answered, 3 In Progress, 4 On Hold or
 * 5 Close.
 */
public class ComplainItem {

    private final String complainId;
    private final String subject;
    private final String category;
    private final String time;
    private final String type;
    /**
     * Stored as the raw code with no range check.
     */
    private final int status;

    /**
     * Arguments are taken by position in id, subject, category, time, type, status order.
     */
    public ComplainItem(String complainId, String subject, String category, String time,
                        String type, int status) {
        this.complainId = complainId;
        this.subject = subject;
        this.category = category;
        this.time = time;
        this.type = type;
        this.status = status;
    }

    public String getComplainId() {
        return complainId;
    }

    public String getSubject() {
        return subject;
    }

    public String getCategory() {
        return category;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }
}
