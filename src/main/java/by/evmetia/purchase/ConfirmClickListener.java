/*
 * Handles the quantity dialog's OK button. It checks that a quantity was entered, writes it and
 * the comment into the goods row with the dialog's barcode, refreshes the list and closes the
 * dialog. Fields, activity, barcode and position all come from the QuantityDialogListener that
 * created it.
 */
package by.evmetia.purchase;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import org.sqlite.database.SQLException;

class ConfirmClickListener implements View.OnClickListener {

    final DialogInterface dialog;

    final QuantityDialogListener listener;

    ConfirmClickListener(QuantityDialogListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        final String quantityStr = listener.quantityField.getText().toString();
        final String commentStr = listener.commentField.getText().toString();

        // An empty field keeps the dialog open, because this handler replaces the button's default
        // close-on-press.
        if (quantityStr.isEmpty()) {

            Toast.makeText(listener.context, "Не введено количество!", Toast.LENGTH_SHORT).show();
            listener.quantityField.requestFocus();
            return;

        }

        final double quantity = FileUtils.parseDoubleOrDefault(quantityStr, 0);

        // Сохраняем значение в БД
        {

            ContentValues values;
            values = new ContentValues();
            values.put("docQuantity", quantity);
            // A quantity of 0 or below clears the comment, so only marked rows keep one.
            values.put("docComment", quantity > 0 ? commentStr : "");

            try {
                listener.activity.database.update("goods", values, "barcode=?", new String[]{listener.barcode});
            } catch (SQLException e) {
                // A failed update is reported, but the list still refreshes and the dialog still
                // closes.
                Toast.makeText(listener.activity, e.toString(), Toast.LENGTH_LONG).show();
            }

        }

        // Закрываемся
        listener.activity.refreshList(listener.position);
        // refreshList rebuilds the list in a posted task that selects position again. The
        // selectPosition below acts on the adapter shown until then.
        dialog.cancel();
        listener.activity.getListView().selectPosition(listener.position);

    }

}
