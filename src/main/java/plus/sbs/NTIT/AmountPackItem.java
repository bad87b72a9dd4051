package plus.sbs.NTIT;

/**
 * One package row: its amount and the offer text.
 */
public class AmountPackItem {

    private final String amount;
    private final String offer;

    public AmountPackItem(String amount, String offer) {
        this.amount = amount;
        this.offer = offer;
    }

    public String getAmount() {
        return amount;
    }

    public String getOffer() {
        return offer;
    }
}
