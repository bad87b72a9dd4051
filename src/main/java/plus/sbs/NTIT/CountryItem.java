package plus.sbs.NTIT;

/**
 * One country tile on the international screen: its id (digits) and name.
 */
public class CountryItem {

    private final String id;
    private final String name;

    public CountryItem(String id, String name) {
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
