/*
 * Binds EetReceipt objects to list rows. Each row shows the company or VAT id, a status label on a
 * status-dependent translucent background, a short date and time, and the amount split into crowns
 * and hundredths. Row views are recycled through a ViewHolder kept in each view's tag. getView
 * also calls an optional EndOfListListener to ask for more data when certain rows are drawn.
 */
package cz.calnora.eet.uctenkovka;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/*
    ReceiptAdapter zobrazuje seznam účtenek.
 */

class ReceiptAdapter extends ArrayAdapter<EetReceipt> {

    /**
     * The same list is handed to ArrayAdapter, so items added through either one are what getView
     * reads by position.
     */
    private final List<EetReceipt> receipts;

    private LayoutInflater inflater;
    private EndOfListListener listener;

    /**
     * Holds the child views of one row. It is stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    private class ViewHolder
    {
        TextView receiptIdView;
        TextView statusView;
        TextView dateTimeView;
        TextView sumKcView;
        TextView sumHalView;
    }

    /**
     * Called from getView with the position of the row that triggered loading.
     */
    public interface EndOfListListener {
        void onLoadMore(int itemPosition);
    }

    public ReceiptAdapter(Context context, List<EetReceipt> receipts) {
        super(context.getApplicationContext(), R.layout.layout_receiptline,receipts);

        this.receipts = receipts;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(EndOfListListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        //přiřadit každému pracovnímu pohledu stavový pohled, abychom nemuseli hledat komponenty:
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_receiptline, parent, false);
            holder = new ViewHolder();

            holder.receiptIdView = convertView.findViewById(R.id.textView_receiptId);
            holder.statusView = convertView.findViewById(R.id.textView_status);
            holder.dateTimeView = convertView.findViewById(R.id.textView_datetime);
            holder.sumKcView = convertView.findViewById(R.id.textView_sumKc);
            holder.sumHalView = convertView.findViewById(R.id.textView_sumHal);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EetReceipt receipt = receipts.get(position);

        // A grey default with alpha 0x80, kept when the status is null or unrecognised.
        int backcolor = 0x809E9E9E;
        String dateTimeStr = "";
        String sumKcStr = "";
        String sumHalStr = "";
        String statusStr = "";

        // amount is a whole number of hundredths held as text: "12345" shows "123" and "45", and
        // "7" shows "0" and "07". Text that is not a whole number is shown as-is in the crowns
        // field, with no hundredths.
        try {
            if (receipt.amount != null)
                sumKcStr = String.format("%d", Long.valueOf(receipt.amount) / 100);
            else
                sumKcStr = "";

            if (receipt.amount != null)
                sumHalStr = String.format("%02d", Long.valueOf(receipt.amount) % 100);
            else
                sumHalStr = "";
        } catch (Exception ignored) {
            sumKcStr = receipt.amount;
            sumHalStr = "";
        }

        try {
            // Joins date and time and rewrites "yyyy-MM-dd HH:mm:ss" as "d.M. H:mm", with no
            // leading zeros on day, month or hour. Any parse failure leaves the field empty.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = df.parse(receipt.date + ' ' + receipt.time);

            df = new SimpleDateFormat("d.M. H:mm");
            dateTimeStr = df.format(date);
        } catch (Exception ignored) {
        }

        // Works in two steps: the status string maps to an index, then the index maps to a label
        // and a colour. An unrecognised status gets -1, matches no case, and keeps the empty label
        // and grey background.
        if (receipt.status != null) {
            int iStatus;
            switch (receipt.status) {
                case "NEW": iStatus = 0; break;
                case "VERIFIED": iStatus = 1; break;
                case "REJECTED": iStatus = 2; break;
                case "DUPLICATE": iStatus = 3; break;
                case "VIO_1x1x1": iStatus = 4; break;
                case "IN_DRAW": iStatus = 5; break;
                case "WINNING": iStatus = 6; break;
                case "NOT_WINNING": iStatus = 7; break;
                default: iStatus = -1; break;
            }

            switch (iStatus) {
                case 0:
                    statusStr = "Ověřuje se";
                    backcolor = 0x80FF9800;
                    break;
                case 1:
                    statusStr = "Ověřena v EET";
                    backcolor = 0x80FF9800;
                    break;
                case 2:
                    statusStr = "Nenalezena v EET";
                    backcolor = 0x80F44336;
                    break;
                case 3:
                    statusStr = "Duplicitní";
                    backcolor = 0x80F44336;
                    break;
                case 4:
                    statusStr = "Nesplňuje 1x1x1";
                    backcolor = 0x80F44336;
                    break;
                case 5:
                    statusStr = "Ve slosování";
                    backcolor = 0x8003A9F4;
                    break;
                case 6:
                    statusStr = "Výherní";
                    backcolor = 0x808BC34A;
                    break;
                case 7:
                    statusStr = "Nevýherní";
                    backcolor = 0x8000BCD4;
                    break;
            }
        }

        // Shows the company when known, otherwise the VAT id. The view is hidden whenever vatId is
        // null, even if company is set.
        holder.receiptIdView.setText(receipt.company != null ? receipt.company : receipt.vatId);
        holder.receiptIdView.setVisibility(receipt.vatId == null ? View.GONE : View.VISIBLE);

        holder.statusView.setText(statusStr);
        holder.dateTimeView.setText(dateTimeStr);
        holder.sumKcView.setText(sumKcStr);
        holder.sumHalView.setText(sumHalStr);

        convertView.setBackgroundColor(backcolor);

        // Fires for rows with no receiptId at positions 0, 20, 40 and so on, matching the 20-item
        // pages that UctenkovkaTask requests. getView can run more than once for a position, so
        // onLoadMore may arrive repeatedly for the same one.
        if (listener != null && receipt.receiptId == null && position % 20 == 0)
            listener.onLoadMore(position);

        return convertView;
    }
}
