package plus.sbs.NTIT;

/**
 * One tile of an operator or e-card grid: its id (digits, also used as the image view's id) and
 * name.
 */
public class OperatorItem {

    private final String id;
    private final String name;

    public OperatorItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
