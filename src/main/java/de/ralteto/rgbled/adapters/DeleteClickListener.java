/*
 * Handles a tap on a row's delete icon by showing a confirmation dialog in DialogTheme. Yes hands
 * this listener to DeleteConfirmListener, which removes the stored position from the adapter's
 * list, and cancel only dismisses the dialog.
 */
package de.ralteto.rgbled.adapters;

import android.content.DialogInterface;
import android.view.View;

import de.ralteto.rgbled.le.R;

class DeleteClickListener implements View.OnClickListener {

    final DiyEventAdapter adapter;
    /**
     * Row index captured when getView bound the row, not looked up at confirm time.
     */
    final int position;

    DeleteClickListener(DiyEventAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public void onClick(View paramView) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(adapter.context,
                R.style.DialogTheme);
        builder.setTitle(R.string.Delete);
        builder.setMessage(R.string.Are_you_sure);
        builder.setPositiveButton(R.string.Yes, new DeleteConfirmListener(this));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                paramAnonymousDialogInterface.dismiss();
            }
        });
        builder.create().show();
    }
}
