/*
 * Runs two dialogs for the device that DayModeManager holds: a firmware upgrade dialog and a live
 * status dialog. The upgrade dialog picks a firmware resource from the device's version string and
 * starts a FirmwareUploader. The uploader reports back through a local Handler that moves the
 * progress bar and ends with the UpgradeCallback. The status dialog starts a static handler that
 * sends a handshake every 460 ms. refreshStatus then redraws the text until a button clears the
 * static dialog. refreshStatus uses the statusText and checkBox that showStatusDialog set, so it
 * does nothing useful before that call. Snapshots of channel values build up in a static map
 * across refreshes.
 */
package app.device;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.calvito.socketmodule.tcp.BaseDevice;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;
import de.ralteto.rgbled.newmodule.FirmwareUploader;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.TimeUtils;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;
import de.ralteto.rgbled.newmodule.bean.DiyEventInfo;
import de.ralteto.rgbled.newmodule.bean.Info;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceDialogs {

    /**
     * onSuccess runs after the uploader sends "finish" and the dialog is closed; onFailure runs
     * when a message with what == -1 arrives.
     */
    public interface UpgradeCallback {
        void onFailure();

        void onSuccess();
    }

    // -- Currently shown status dialog --
    public static androidx.appcompat.app.AlertDialog dialog;


    // -- Status dialog --
    public static Handler handler;
    /**
     * Set on each showStatusDialog call to the view inside that dialog; refreshStatus writes to
     * it.
     */
    private static TextView statusText;
    /**
     * When this box is checked, refreshStatus still rebuilds the text but leaves the shown text
     * alone, so the display stays frozen for reading or copying.
     */
    private static CheckBox checkBox;
    /**
     * Holds timed snapshot lines keyed by the compact time value, in insertion order. It lives as
     * long as the process and is only emptied by the Delete Cache button.
     */
    private static Map<Long, String> snapshots = new LinkedHashMap<>();

    // ======================== Upgrade ========================

    public static void showUpgradeDialog(Context context, UpgradeCallback callback) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_upgrade_new, null);

        TextView txtVersionCurrent = view.findViewById(R.id.current_version);
        TextView txtVersionNew = view.findViewById(R.id.new_version);
        TextView txtProgress = view.findViewById(R.id.progress);
        TextView btnStart = view.findViewById(R.id.start);
        TextView btnCancel = view.findViewById(R.id.cancel);
        SeekBar seekBar = view.findViewById(R.id.seekbar);

        // The shown current version is the same string that later picks the firmware resource.
        txtVersionCurrent.setText(DayModeManager.getInstance().getInfo().getVersion());
        txtVersionNew.setText(context.getString(R.string.device_version));

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setView(view);
        builder.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();


        // what == 5 carries either "finish" or a "read,total" progress string; what == -1 means
        // failure; other codes are ignored.
        Handler upgradeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 5:
                        if (msg.obj.equals("finish")) {
                            SystemClock.sleep(500);
                            dialog.dismiss();
                            callback.onSuccess();
                        } else {
                            // A progress message such as "512,2048" gives read 512 and total 2048.
                            // Then (512 * 100) / 2048 = 25, shown as 25% and set on the seek bar.
                            String[] parts = msg.obj.toString().split(",");
                            int read = Integer.valueOf(parts[0]);
                            int total = Integer.valueOf(parts[1]);
                            int percent = (read * 100) / total;
                            txtProgress.setText(context.getString(R.string.device_upgrade) + "  " + percent + "%");
                            seekBar.setProgress(percent);
                        }
                        break;
                    case -1:
                        dialog.dismiss();
                        callback.onFailure();
                        break;
                }
            }
        };

        BaseDevice device = DayModeManager.getInstance().getInfo();
        FirmwareUploader fileUploader;
        // "A" is checked first, so a version that contains both letters uploads u101b. A version
        // with neither letter starts no upload, and the dialog stays open until Cancel.
        if (device.getVersion().contains("A")) {
            fileUploader = new FirmwareUploader(context, device, upgradeHandler, R.raw.u101b, false, null);
            fileUploader.start();
        } else if (device.getVersion().contains("B")) {
            fileUploader = new FirmwareUploader(context, device, upgradeHandler, R.raw.u101a, false, null);
            fileUploader.start();
        }

        // Cancel only dismisses the dialog; neither callback method is called.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public static boolean isUpgradeAvailable(Context context) {
        String serverVersion = context.getString(R.string.device_version);
        try {
            // Compares the character third from the end of both strings, then the last two
            // characters as a number. With server "…A07" and device "…A05" the letters match and 7
            // > 5, so it returns true. Different letters give false. Short strings, non-digits or
            // a null version throw, are caught, and give false.
            String serverVersionPrefix = serverVersion.substring(serverVersion.length() - 3, serverVersion.length() - 2);
            String deviceVersion = DayModeManager.getInstance().getInfo().getVersion();
            String deviceVersionPrefix = deviceVersion.substring(deviceVersion.length() - 3, deviceVersion.length() - 2);
            if (!serverVersionPrefix.equals(deviceVersionPrefix)) return false;

            int serverVersionInt = Integer.valueOf(serverVersion.substring(serverVersion.length() - 2));
            if (deviceVersion != null && deviceVersion.length() > 2 && serverVersionInt > Integer.valueOf(deviceVersion.substring(deviceVersion.length() - 2))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // ======================== Status ========================

    private static String buildStatusText() {
        StringBuffer sb = new StringBuffer();
        Info info = DayModeManager.getInstance().getInfo();

        String updateTime = "update time : \n" + TimeUtils.formatDateTime();
        sb.append(updateTime);
        sb.append("\n");
        sb.append(info.getVersion());
        sb.append("\n");
        sb.append(info.getAutoModePower() ? "Automatic Mode" : "Manual Mode");
        sb.append("\n");
        sb.append("W:" + info.getYellow());
        sb.append("\n");
        sb.append("C:" + info.getWhite());
        sb.append("\n");
        sb.append("R:" + info.getRed());
        sb.append("\n");
        sb.append("G:" + info.getGreen());
        sb.append("\n");
        sb.append("B:" + info.getBlue());
        sb.append("\n");
        sb.append("channel:" + info.getChannel());
        sb.append("\n");

        // Only device types "1" and "8" get a lighting label; the line break after it is added in
        // every case.
        if ("1".equals(DayModeManager.getInstance().getInfo().getDeviceType())) {
            sb.append("lighting:" + "SOLAR NATUR");
        } else if ("8".equals(DayModeManager.getInstance().getInfo().getDeviceType())) {
            sb.append("lighting:" + "SOLAR NATUR + EFFECT");
        }
        sb.append("\n");

        if (info.getAutoModePower()) {
            sb.append("shiftTime:" + (info.getShiftTimePower() ? TimeFormatUtil.toMinutesSeconds(info.getShiftTime()) : "false"));
            sb.append("\n");
            sb.append("lunch break:" + info.getLunchPower());
            sb.append("\n");
            sb.append("mode status:" + (info.getCurrentAutoModePower() ? "open" : "close"));
            sb.append("\n");
            // runMode is 1-based, so run mode "1" shows the first entry of array_am_modes.
            sb.append("runMode:" + APP.instance2.getResources().getStringArray(R.array.array_am_modes)[Integer.valueOf(info.getRunMode()) - 1]);
            sb.append("\n");
        }

        StringBuffer sbLightningList = new StringBuffer();
        for (DayModeInfo dayMode : DayModeManager.getInstance().getDayModes()) {
            if (dayMode.getLightningDiyEventInfoList() == null) continue;

            // Each lightning event adds its week header even when it has no flash times.
            for (DiyEventInfo eventInfo : dayMode.getLightningDiyEventInfoList()) {
                sbLightningList.append(dayMode.getWeek());
                sbLightningList.append(":\n");
                if (eventInfo.getFlashTimeList() == null) continue;

                for (String item : eventInfo.getFlashTimeList()) {
                    sbLightningList.append(TimeFormatUtil.formatHms(item));
                    sbLightningList.append("\n");
                }
            }
        }

        // Takes the last two digits of the compact time value. A snapshot is stored when they are
        // 00, 05 or 55; for example, 143005 % 100 = 5 stores one. Refreshes within the same second
        // reuse the key and overwrite the entry.
        long currentHhmmss = Integer.valueOf(TimeUtils.formatTimeCompact());
        long modResult = currentHhmmss % 100;
        if (modResult == 0 || modResult == 5 || modResult == 55) {
            StringBuffer sbSnapshot = new StringBuffer();
            sbSnapshot.append("\n");
            sbSnapshot.append(TimeUtils.formatTimeColon());
            sbSnapshot.append("-");
            sbSnapshot.append("W:" + info.getYellow());
            sbSnapshot.append("-");
            sbSnapshot.append("C:" + info.getWhite());
            sbSnapshot.append("-");
            sbSnapshot.append("R:" + info.getRed());
            sbSnapshot.append("-");
            sbSnapshot.append("G:" + info.getGreen());
            sbSnapshot.append("-");
            sbSnapshot.append("B:" + info.getBlue());
            sbSnapshot.append("\n");
            snapshots.put(currentHhmmss, sbSnapshot.toString());
        }

        // The lightning list is shown only in manual mode. The snapshots print in the bracketed,
        // comma-separated form of Collection.toString.
        return sb.toString() + (info.getAutoModePower() ? "" : sbLightningList.toString()) + APP.instance2.getSavedTcp() + "\n" + snapshots.values();
    }

    public static void showStatusDialog(Context context) {
        // Each message sends a handshake and schedules the next one in 460 ms, so polling runs
        // until a button removes the handler's messages.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                sendEmptyMessageDelayed(0, 460);
            }
        };
        handler.sendEmptyMessage(0);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setCancelable(false);
        builder.setTitle("Device status");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_show_detailed, null);
        statusText = view.findViewById(R.id.show);
        statusText.setTextIsSelectable(true);
        statusText.setText(buildStatusText());
        checkBox = view.findViewById(R.id.checkbox);

        builder.setView(view);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Clearing the static dialog makes later refreshStatus calls return at once.
                handler.removeCallbacksAndMessages(null);
                d.dismiss();
                dialog = null;
            }
        });

        builder.setNegativeButton("Delete Cache", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Also clears the snapshot map and the saved TCP text, so the next status dialog
                // starts empty.
                snapshots.clear();
                APP.instance2.clearSavedTcp();
                handler.removeCallbacksAndMessages(null);
                d.dismiss();
                dialog = null;
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    public static void refreshStatus() {
        // Without this guard, a call made before any status dialog was shown would use statusText
        // and checkBox while they are still null.
        if (dialog == null) return;

        String text = buildStatusText();
        if (!checkBox.isChecked()) {
            statusText.setText(text);
        }
    }
}
