/*
 * Shows a list of DayModeInfo entries in a dialog through DayModeAdapter. The static dialog field
 * allows only one such dialog at a time: a new show call first dismisses any that is showing. The
 * Cancel button dismisses it and clears the field. hasOnlyWeatherEvents checks one day's sunrise,
 * sunset, rain and lightning events.
 */
package app.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import de.ralteto.rgbled.adapters.DayModeAdapter;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;

import java.util.List;

public class MissListDialog {
    public static androidx.appcompat.app.AlertDialog dialog;

    public static void show(Context context, List<DayModeInfo> dayModeInfoList) {
        // A dismissed dialog that still sits in the field is skipped here and then replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        DayModeAdapter adapter = new DayModeAdapter(context);
        adapter.setDayModes(dayModeInfoList);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_miss_list, null);
        ListView listView = view.findViewById(R.id.miss_list);
        listView.setAdapter(adapter);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setView(view);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The click parameter shadows the static field, so the class name is needed to
                // clear it.
                MissListDialog.dialog = null;
            }
        });

        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    public static boolean hasOnlyWeatherEvents(DayModeInfo dayMode) {
        boolean noSunrise = dayMode.getSunriseDiyEventInfo() == null;
        boolean noSunset = dayMode.getSunsetDiyEventInfo() == null;
        // Exactly one of sunrise or sunset set gives true; both set gives false.
        if (!noSunrise || !noSunset) {
            return noSunrise || noSunset;
        }
        // Neither sunrise nor sunset set: true only when rain or lightning events exist
        return (dayMode.getRainDiyEventInfoList() != null
                && dayMode.getRainDiyEventInfoList().size() > 0)
                || (dayMode.getLightningDiyEventInfoList() != null
                && dayMode.getLightningDiyEventInfoList().size() > 0);
    }
}
