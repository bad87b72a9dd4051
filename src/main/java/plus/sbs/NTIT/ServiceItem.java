package plus.sbs.NTIT;

/**
 * One service tile or service-bar button: the service type and its title.
 */
public class ServiceItem {

    private final int type;
    private final String title;

    public ServiceItem(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
