/*
 * Drives the support screens reached from the dashboard menu: the complaint list, a complaint's
 * chat, the new-complaint form and a payment request to a bank account. row waits for the adapter
 * to hold the expected count, then idles the main looper so the rows are laid out before one is
 * read. Each flow checks the screen and then the fake server's complaints or payments, including
 * that a form with a missing field stores nothing.
 */
package plus.sbs.NTIT;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Support: complaints, a complaint's messages, a new complaint, a payment request. */
public class SupportTest extends AppDriver {

    /** The list's row at this position, once the list holds that many rows and is laid out. */
    private static View row(final RecyclerView list, final int count, int position) throws Exception {
        // The count is polled because the data loads asynchronously. Idling afterwards lets the
        // layout pass run, so findViewByPosition has a view; a position not laid out yields null.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ComplainActivity openComplains() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        shadowOf(second).clickMenuItem(R.id.action_complain);
        return follow(second, ComplainActivity.class);
    }

    @Test
    public void complainMenuListsTheAccountsComplaints() throws Exception {
        ComplainActivity complains = openComplains();
        View row = row((RecyclerView) complains.findViewById(R.id.recycler_view_complain), 1, 0);
        assertEquals("Flexiload not received", text(row, R.id.tv_sub));
        assertEquals("Answered", text(row, R.id.tv_complain_status));
    }

    @Test
    public void tappingAComplaintShowsItsMessagesAndAReplyIsAdded() throws Exception {
        ComplainActivity complains = openComplains();
        // Clicking the first complaint row opens its chat screen.
        row((RecyclerView) complains.findViewById(R.id.recycler_view_complain), 1, 0).performClick();
        ChatActivity chat = follow(complains, ChatActivity.class);
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.recycler_view_chat);
        // The complaint holds two messages, and row 1 shows the second one.
        assertEquals("It was sent again; please check.", text(row(messages, 2, 1), R.id.tv_chat_message));

        type(chat, R.id.et_reply, "Still not received.");
        tap(chat, R.id.btn_reply);
        waitForToast("Reply sent.");
        // The reply becomes the third row and is stored at index 2 of the complaint's messages on
        // the server.
        assertEquals("Still not received.", text(row(messages, 3, 2), R.id.tv_chat_message));
        JSONArray stored = server.list("complaints").getJSONObject(0).getJSONArray("messages");
        assertEquals("Still not received.", stored.getJSONObject(2).getString("message"));
    }

    @Test
    public void newComplainNeedsASubjectAndThenShowsInTheList() throws Exception {
        ComplainActivity complains = openComplains();
        tap(complains, R.id.btn_new_complain);
        ComplainNewActivity form = follow(complains, ComplainNewActivity.class);

        type(form, R.id.input_complain, "Balance not updated.");
        tap(form, R.id.btn_sendCoplain);
        // With no subject, the error sits on the TextInputLayout and the server still has only its
        // one complaint.
        assertEquals("Enter Subject", ((TextInputLayout) form.findViewById(R.id.input_layout_subject)).getError());
        assertEquals(1, server.list("complaints").length());

        type(form, R.id.input_subject, "Balance");
        tap(form, R.id.btn_sendCoplain);
        waitForToast("Complain sent.");
        // After sending, the form leads back to the complaint list. The new complaint heads it as
        // row 0 with status "Open" and is stored under the logged-in user.
        ComplainActivity list = follow(form, ComplainActivity.class);
        View row = row((RecyclerView) list.findViewById(R.id.recycler_view_complain), 2, 0);
        assertEquals("Balance", text(row, R.id.tv_sub));
        assertEquals("Open", text(row, R.id.tv_complain_status));
        assertEquals("ali", server.list("complaints").getJSONObject(1).getString("username"));
    }

    @Test
    public void paymentRequestToABankAccountNeedsAnAmountAndIsRecordedPending() throws Exception {
        SecondActivity second = login("ali", "ali12345");
        shadowOf(second).clickMenuItem(R.id.action_pay_req);
        AccountInfoActivity banks = follow(second, AccountInfoActivity.class);
        RecyclerView list = (RecyclerView) banks.findViewById(R.id.recycler_view_acc_info);
        // Row 1 is the second bank account, and touching it opens the payment screen with that
        // bank's name.
        View row = row(list, 2, 1);
        assertEquals("20501234567890", text(row, R.id.tv_acc_number));
        touch(list, row);
        PaymentReqActivity payment = follow(banks, PaymentReqActivity.class);
        assertEquals("Islami Bank", ((TextView) payment.findViewById(R.id.tv_bank_name)).getText().toString());

        type(payment, R.id.et_details, "Deposited at Motijheel branch");
        tap(payment, R.id.btn_submit);
        // A missing amount sets the error on the EditText itself, and no payment is stored.
        assertEquals("Enter Amount", ((EditText) payment.findViewById(R.id.et_amount)).getError().toString());
        assertEquals(0, server.list("payments").length());

        type(payment, R.id.et_amount, "1500");
        tap(payment, R.id.btn_submit);
        waitForToast("Payment request sent.");
        follow(payment, SecondActivity.class);
        JSONObject paid = server.list("payments").getJSONObject(0);
        assertEquals("ali", paid.getString("username"));
        // The amount is stored formatted to two decimals, together with the bank's short name and
        // the details text, and with status 0.
        assertEquals("1500.00", paid.getString("amount"));
        assertEquals("Islami Bank", paid.getString("short_name"));
        assertEquals("Deposited at Motijheel branch", paid.getString("details"));
        assertEquals(0, paid.getInt("status"));
    }
}
