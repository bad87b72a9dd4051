package plus.sbs.NTIT;

/**
 * One bank-payment report row. The report screen passes the charge, details, note and updated
 * date in the bank name, bank image, reference and account number slots, and the created date as
 * the submit date; the list shows only amount, submit date, short name and status (0 Pending, 4
 * Complete, 5 Cancel).
 */
public class BankPayItem {

    private final String amount;
    private final String bankName;
    private final String bankImage;
    private final String reference;
    private final String accountNumber;
    private final String submitDate;
    private final String shortName;
    private final int status;

    public BankPayItem(String amount, String bankName, String bankImage, String reference,
                       String accountNumber, String submitDate, String shortName, int status) {
        this.amount = amount;
        this.bankName = bankName;
        this.bankImage = bankImage;
        this.reference = reference;
        this.accountNumber = accountNumber;
        this.submitDate = submitDate;
        this.shortName = shortName;
        this.status = status;
    }

    public String getAmount() {
        return amount;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankImage() {
        return bankImage;
    }

    public String getReference() {
        return reference;
    }

    public String getAccountNumber() {
        return accountNumber;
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
