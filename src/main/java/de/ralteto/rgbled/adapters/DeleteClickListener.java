package de.ralteto.rgbled.adapters;

import android.content.DialogInterface;
import android.view.View;

import de.ralteto.rgbled.le.R;

/**
 * Asks for confirmation before deleting. Only the R.string.Yes choice removes the entry; the
 * R.string.cancel choice just dismisses the dialog.
 */
class DeleteClickListener implements View.OnClickListener {

    final DiyEventAdapter adapter;
    final int position;

    DeleteClickListener(DiyEventAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public void onClick(View paramView) {
        androidx.appcompat.app.b_2.a_2 localA = new androidx.appcompat.app.b_2.a_2(adapter.context,
                R.style.DialogTheme);
        localA.c(R.string.Delete);
        localA.b(R.string.Are_you_sure);
        // DeleteConfirmListener receives this listener, so it can reach both the adapter and the
        // position.
        localA.c(R.string.Yes, new DeleteConfirmListener(this));
        localA.a(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                paramAnonymousDialogInterface.dismiss();
            }
        });
        localA.a().show();
    }
}
