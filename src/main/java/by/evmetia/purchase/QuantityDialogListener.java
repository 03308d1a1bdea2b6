/*
 * Keeps what the quantity dialog's confirm step needs and gives the dialog's OK button a
 * ConfirmClickListener once the dialog is shown. The button only exists after show, which is why
 * this runs as an OnShowListener.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class QuantityDialogListener implements DialogInterface.OnShowListener {

    final ActivityGoods activity;
    final EditText quantityField;
    final EditText commentField;
    final Context context;
    final String barcode;
    final int position;

    QuantityDialogListener(ActivityGoods activity, EditText quantityField, EditText commentField, Context context, String barcode, int position) {
        this.activity = activity;
        this.quantityField = quantityField;
        this.commentField = commentField;
        this.context = context;
        this.barcode = barcode;
        this.position = position;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Replacing the click listener this way stops the dialog from closing by itself, so
        // ConfirmClickListener decides when to cancel it.
        Button button = ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new ConfirmClickListener(this, dialog));
    }

}
