/*
 * On confirmation, closes the dialog, removes the row at the position held by the
 * DeleteClickListener from the adapter's eventList, and redraws the list.
 */
package de.ralteto.rgbled.adapters;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final DeleteClickListener listener;

    DeleteConfirmListener(DeleteClickListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        paramDialogInterface.dismiss();
        listener.adapter.eventList.remove(listener.position);
        listener.adapter.notifyDataSetChanged();
    }
}
