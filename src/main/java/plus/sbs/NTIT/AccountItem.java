/*
 * Immutable holder of a bank account's name, number and bank, built from one /bankList entry and
 * read through its getters by the payment request flow.
 */
package plus.sbs.NTIT;

/**
 * One bank account a payment request can go to.
 */
public class AccountItem {

    private final String accountName;
    private final String accountNumber;
    private final String bankName;

    /**
     * Arguments go in name, number, bank order.
     */
    public AccountItem(String accountName, String accountNumber, String bankName) {
        this.accountName = accountName;
        this.accountNumber = accountNumber;
        this.bankName = bankName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankName() {
        return bankName;
    }
}
