/*
 * Edits and uploads a weekly lighting schedule for the controller held in DayModeManager's current
 * device info, and keeps an encrypted local copy in SharedPreferences. A socket observer
 * registered in onCreate and onResume drives everything after the key exchange. On the ready reply
 * it loads the local copy, then reads the controller's stored schedule back in pieces: first a
 * four-character hex length at offset 0, then data from offset 4. An upload is a chain in which
 * each acknowledgement triggers the next send: all schedule lines, then all lightning lines, then
 * the length header, then 1024-character chunks of the encrypted JSON. A separate "old" preference
 * entry holds edits not yet confirmed on the device, so they can be offered again after the next
 * read-back.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.device.MissListDialog;
import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.tcp.TcpClientRegistry;
import cn.calvito.socketmodule.xxdata.AesCipher;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ralteto.rgbled.adapters.WeekListAdapter;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;
import de.ralteto.rgbled.newmodule.EncodedStrings;
import de.ralteto.rgbled.newmodule.MessageParser;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.ToastUtils;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DaysOfWeek extends AppCompatActivity {


    /**
     * Starts true, so the toolbar icon shows connected until the observer reports an end or error
     * event. onPrepareOptionsMenu reads it after each invalidateOptionsMenu.
     */
    private boolean connected =true;
    private Toolbar toolbar;
    private ListView listView;
    private Observer observer;
    private String[] weekNames;
    /**
     * Schedule lines gathered from every day mode by beginUpload. sendIndex points at the line
     * awaiting acknowledgement.
     */
    private List<String> sendList;
    /**
     * Lightning lines, sent only after every schedule line has been acknowledged.
     * sendLightningIndex plays the same role for them.
     */
    private List<String> sendLightningList;

    private int sendIndex;
    private int sendLightningIndex;
    /**
     * Never null after onCreate, so the isShowing checks are valid. It is replaced by the upload
     * progress dialog, the no-connection dialog and the saved-data prompt, and the observer's
     * progress updates write to whichever is current.
     */
    AlertDialog dialog;
    private WeekListAdapter adapter;
    /**
     * Accumulates data read back from the controller until its length equals expectedLength. It is
     * replaced with a fresh buffer each time a length header arrives.
     */
    private StringBuffer sb=new StringBuffer();
    /**
     * Character count parsed from the header read at offset 0.
     */
    private int expectedLength;
    /**
     * Size of the final, partial read. When it is exactly 4, a four-character reply is treated as
     * data rather than as a new header.
     */
    private int lastChunkSize;
    /**
     * Outstanding read requests as "offset-length" strings, consumed from the front, one per data
     * reply.
     */
    private List<String> pendingCommands;
    private FloatingActionButton fab;
    private AlertDialog fabDialog;
    private int chunkIndex;
    /**
     * Encrypted upload text in 1024-character pieces. chunkIndex is the next piece to write.
     */
    private List<String> dataChunks;

    /**
     * Set by finishUpload. Chunk acknowledgements are ignored until then, so the chunk-write chain
     * starts only after the length header has been sent.
     */
    private boolean uploadReady;

    public SharedPreferences prefs;

    private String prefsName = "week_lamp";

    /**
     * Acknowledged sends so far. Together with totalCount it gives the shown percentage, e.g. 5 of
     * 17 gives 5*100/17 = 29.
     */
    private int progressCount;

    /**
     * Sum of schedule lines, lightning lines and chunks for the current upload.
     */
    private int totalCount;

    /**
     * Message 0 is posted 100 ms after each resume except the first. beginUpload, finish and
     * onPause remove it, so it fires only if the activity stays in front and no upload begins
     * within that delay.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Sends the fixed run-mode string "0-1" with the current device info.
            DeviceCommands.sendRunModeAndPower("0-1", DayModeManager.getInstance().getInfo());

        }
    };
    private View defaultPasswordLayout;
    /**
     * Set in onCreate so that the first onResume skips posting the handler message.
     */
    private boolean firstResume = false;
    private View editPasswordButton;

    /**
     * Stores the JSON under a key derived from the device MAC: the MAC bytes are AES-encrypted
     * with the send key and IV, Base64-encoded, and ":diy_mode" is appended. The value is the
     * encrypted, Base64-encoded JSON. commit writes synchronously and its result is returned, so
     * finishUpload updates the change hash only when the write succeeded. Any exception, including
     * one from encryption, returns false.
     */
    private boolean saveDiyMode(String json) {
        try {
            String macKey = Base64.encodeToString(AesCipher.encrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, DayModeManager.getInstance().getInfo().getMac().getBytes()), Base64.DEFAULT);
            return prefs.edit().putString(macKey + ":diy_mode", Base64.encodeToString(AesCipher.encrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, json.getBytes()), Base64.DEFAULT)).commit();
        } catch (Exception e4) {
            e4.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the same key scheme with ":diy_mode_old". This entry holds edits that are saved but not
     * yet confirmed by the controller. Callers pass an empty string to discard them. A null
     * argument stores nothing and returns false.
     */
    private boolean saveOldDiyMode(String json) {
        if (json == null) {
            return false;
        }
        try {
            String macKey = Base64.encodeToString(AesCipher.encrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, DayModeManager.getInstance().getInfo().getMac().getBytes()), Base64.DEFAULT);
            return prefs.edit().putString(macKey + ":diy_mode_old", Base64.encodeToString(AesCipher.encrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, json.getBytes()), Base64.DEFAULT)).commit();
        } catch (Exception e4) {
            e4.printStackTrace();
            return false;
        }
    }

    /**
     * Asks what to do with unsaved edits before leaving for target, as listed at
     * openTarget. Returns true when the dialog was shown, and false when nothing changed and
     * navigation happened at once. Upload is only offered while no day mode consists only of
     * weather events, because startUpload would stop on those anyway.
     */
    private boolean confirmChangesThen(int target) {
        if (!DayModeManager.getInstance().isUnchanged()) {
            // The held dialog is closed first so the choice dialog is not stacked on top of it.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setMessage("\n" + getString(R.string.data_changed_want_to_do));
            builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // Save keeps the edits in the old entry, so they are offered again after the
                    // next read-back, then navigates.
                    DaysOfWeek.this.saveOldDiyMode(new Gson().toJson(DayModeManager.getInstance().getDayModes()));
                    DaysOfWeek.this.openTarget(target);
                }
            });
            if (!hasConflicts()) {
                // Upload does not navigate; the user stays on this screen while the upload runs.
                builder.setNeutralButton(R.string.Upload, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if ((DaysOfWeek.this.fabDialog != null) && (DaysOfWeek.this.fabDialog.isShowing())) {
                            DaysOfWeek.this.fabDialog.dismiss();
                        }
                        DaysOfWeek.this.startUpload();
                    }
                });
            }
            builder.setNegativeButton(R.string.Donot_save, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // Not saving overwrites the old entry with empty text, which discards the
                    // edits.
                    DaysOfWeek.this.saveOldDiyMode("");
                    DaysOfWeek.this.openTarget(target);
                }
            });
            // Shown on its own, so this.dialog stays the upload's progress dialog.
            builder.show();
            return true;
        }
        openTarget(target);
        return false;
    }

    /**
     * Target 0 sends the current run mode and power flag joined by a dash (e.g. run mode 2 with
     * power on gives "2-1") and opens AutomaticMode. Target 1 opens ListOfControllers and
     * disconnects from this device's IP. Any other value opens Settings. Targets 0 and 1 finish
     * this activity; the Settings branch returns before finish. Every branch dismisses fabDialog,
     * and this method is only reached from the floating button's chooser, which sets that field.
     */
    private void openTarget(int target)
    {
        if (target == 0)
        {
            DeviceCommands.sendRunModeAndPower(DayModeManager.getInstance().getInfo().getRunMode()+"-"+(DayModeManager.getInstance().getInfo().getCurrentAutoModePower() ? "1" : "0"), DayModeManager.getInstance().getInfo());
            startActivity(new Intent(this, AutomaticMode.class));
            this.fabDialog.dismiss();
        }
        else if (target == 1)
        {
            startActivity(new Intent(this, ListOfControllers.class));
            this.fabDialog.dismiss();
            SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
        }
        else
        {
            // the settings screen is opened on top without finishing this activity
            startActivity(new Intent(this, Settings.class));
            this.fabDialog.dismiss();
            return;
        }
        finish();
    }

    /**
     * Conflicts (day modes made only of weather events) stop the upload and are listed by
     * MissListDialog. Before anything is sent, the current modes go into the old entry, so an
     * interrupted upload is offered again after the next read-back. The observer's completion
     * branch clears that entry.
     */
    private void startUpload() {
        if (!showConflictsIfAny()) {
            saveOldDiyMode(new Gson().toJson(DayModeManager.getInstance().getDayModes()));
            if (isConnected()) {
                beginUpload();
                return;
            }
            // Without a live client, the menu icon is switched to red and a dialog offers to keep
            // or drop the edits. Every button in that dialog finishes the activity.
            this.connected = false;
            invalidateOptionsMenu();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setMessage("\n" + getString(R.string.Setting_failed_Please_connect));
            // With changes, Save keeps the edits in the old entry and Cancel clears it. Without
            // changes, a single OK clears the entry.
            if (!DayModeManager.getInstance().isUnchanged()) {
                builder.setMessage("\n" + getString(R.string.Setting_failed_Please_connect) + getString(R.string.Do_you_want_to_save));
                builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DaysOfWeek.this.saveOldDiyMode(new Gson().toJson(DayModeManager.getInstance().getDayModes()));
                        DaysOfWeek.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DaysOfWeek.this.saveOldDiyMode("");
                DaysOfWeek.this.finish();
            }
        });
            } else {
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DaysOfWeek.this.saveOldDiyMode("");
                        DaysOfWeek.this.finish();
                    }
                });
            }
            this.dialog = builder.create();
            // An outside touch cannot dismiss it, so one of the buttons decides and closes the
            // screen.
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }
    }

    /**
     * Looks up the TCP client registered for this device's IP. No entry counts as not connected;
     * otherwise the client's own connected flag is returned.
     */
    private boolean isConnected() {
        if (TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()) == null) {
            return false;
        }
        return TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()).connected;
    }

    /**
     * Uses the same per-MAC key as saveDiyMode. Returns the Base64-decoded, decrypted stored text,
     * or an empty string when nothing is stored or anything throws.
     */
    private String loadDiyMode() {
        try {
            return AesCipher.decrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, Base64.decode(prefs.getString(Base64.encodeToString(AesCipher.encrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, DayModeManager.getInstance().getInfo().getMac().getBytes()), Base64.DEFAULT) + ":diy_mode", ""), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns empty text without decrypting when the entry is absent or empty, and also when
     * anything throws.
     */
    private String loadOldDiyMode() {
        try {
            String macKey = Base64.encodeToString(AesCipher.encrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, DayModeManager.getInstance().getInfo().getMac().getBytes()), Base64.DEFAULT);
            String prefsValue = this.prefs.getString(macKey + ":diy_mode_old", "");
            if (prefsValue.length() == 0) {
                return "";
            }
            return AesCipher.decrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, Base64.decode(prefsValue, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Encrypts the JSON of all day modes, Base64-encodes it, appends its 1024-character pieces to
     * dataChunks and returns how many were added. Example: 2500 characters gives chunkCount 2,
     * pieces at 0 and 1024, and the remaining 452 characters as a third piece, so 3. Exactly 2048
     * characters gives 2, with no remainder. dataChunks must be cleared first, as beginUpload
     * does. If encryption throws, nothing is added and 0 is returned.
     */
    private int splitIntoChunks() {
        int size=0;
        String json=new Gson().toJson(DayModeManager.getInstance().getDayModes());
        try {
            String data = Base64.encodeToString(AesCipher.encrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv,json.getBytes()), Base64.DEFAULT);

            int length = data.length();
            int chunkCount = length / 1024;
            int offset;
            for (int index=0; index<chunkCount; index++) {
                offset=index*1024;
                this.dataChunks.add(data.substring(offset, offset+1024));
            }
            offset=chunkCount*1024;
            int lastChunk=length-offset;
            if(lastChunk>0){
                this.dataChunks.add(data.substring(offset));
                size=chunkCount+1;
            }else{
                size=chunkCount;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return size;

    }

    /**
     * Called once the last lightning line is acknowledged. The local copy is written first, and
     * the change hash is updated only if that write succeeds. The total length is rebuilt from the
     * pieces: three chunks with a 452-character last one give 2*1024+452 = 2500. That length is
     * written at offset 0 as padded hex, which the read-back path parses as its four-character
     * header. Setting uploadReady lets the next chunk acknowledgement start the chunk chain.
     */
    private void finishUpload() {
        if (saveDiyMode(new Gson().toJson(DayModeManager.getInstance().getDayModes()))) {
            DayModeManager.getInstance().updateHash();
        }
        int total_length = ((this.dataChunks.size() - 1) * 1024) + this.dataChunks.get(this.dataChunks.size()-1).length();
        DeviceCommands.sendStoreWrite(0, TimeFormatUtil.toPaddedHex(total_length), DayModeManager.getInstance().getInfo());
        this.uploadReady = true;
    }

    /**
     * Rebuilds the options menu so the connection icon and the copy-cancel item follow the current
     * state. The observer calls it after each handled event.
     */
    private void refreshMenu() {
        invalidateOptionsMenu();
    }

    private void beginUpload() {


        // The pending handler message is dropped so it cannot send its run-mode string in the
        // middle of the upload.
        handler.removeMessages(0);
        this.sendList.clear();
        sendLightningList.clear();
        dataChunks.clear();
        this.totalCount = 0;
        this.progressCount = 0;
        for (DayModeInfo dayMode : DayModeManager.getInstance().getDayModes()) {
            this.sendList.addAll(dayMode.getSend());
            this.sendLightningList.addAll(dayMode.getSendLightning());
        }
        // splitIntoChunks fills dataChunks as a side effect, so it must run after the clear above.
        // Example: 10 schedule lines, 4 lightning lines and 3 chunks give 17.
        this.totalCount = this.sendList.size() + this.sendLightningList.size()+splitIntoChunks();
        this.sendIndex = 0;
        this.sendLightningIndex = 0;
        this.chunkIndex = 0;
        MessageParser.reset();
        // Only the first schedule line is sent here. Every later send happens in the observer once
        // the previous one is acknowledged.
        DeviceCommands.sendScheduleLine(this.sendList.get(0), DayModeManager.getInstance().getInfo());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(getString(R.string.Uploading_data_num,0));
        // Becomes this.dialog, so the observer's progress messages and the final dismiss act on
        // it.
        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }


    /**
     * copyMode is static on WeekListAdapter, so it is reset here to keep it from outliving this
     * activity. Removing message 0 keeps the delayed run-mode send from firing after leaving.
     */
    public void finish() {
        super.finish();
        WeekListAdapter.copyMode = false;
        invalidateOptionsMenu();
        handler.removeMessages(0);
    }

    /**
     * Collects every day mode made only of weather events and shows them via MissListDialog.
     * Returns true when at least one was found. hasConflicts runs the same test without showing
     * anything.
     */
    public boolean showConflictsIfAny() {
        List<DayModeInfo> conflicts = new ArrayList<>();
        for (DayModeInfo dayMode : DayModeManager.getInstance().getDayModes()) {
            if (MissListDialog.hasOnlyWeatherEvents(dayMode)) {
                conflicts.add(dayMode);
            }
        }

        if (conflicts.size() > 0) {
            MissListDialog.show(this, conflicts);
            return true;
        }
        return false;
    }

    public boolean hasConflicts() {
        for (DayModeInfo dayMode : DayModeManager.getInstance().getDayModes()) {
            if (MissListDialog.hasOnlyWeatherEvents(dayMode)) {
                return true;
            }
        }
        return false;
    }


    /**
     * With unsaved changes, offers Save and exit, Upload, or Exit. Both exits open AutomaticMode
     * and finish; the first keeps the edits in the old entry and the second clears it. Without
     * changes, a showing held dialog is dismissed and the queued upload lines are cleared instead
     * of leaving. Back leaves for AutomaticMode only when neither case applies.
     */
    public void onBackPressed() {
        if (!DayModeManager.getInstance().isUnchanged()) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setMessage("\n" + getString(R.string.data_changed_want_to_do));
            builder.setPositiveButton(R.string.Save_Exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DaysOfWeek.this.saveOldDiyMode(new Gson().toJson(DayModeManager.getInstance().getDayModes()));
                    DaysOfWeek.this.startActivity(new Intent(DaysOfWeek.this.getBaseContext(), AutomaticMode.class));
                    DaysOfWeek.this.finish();
                }
            });
            builder.setNeutralButton(R.string.Upload, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DaysOfWeek.this.startUpload();
                }
            });
            builder.setNegativeButton(R.string.Exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DaysOfWeek.this.saveOldDiyMode("");
                    DaysOfWeek.this.startActivity(new Intent(DaysOfWeek.this.getBaseContext(), AutomaticMode.class));
                    DaysOfWeek.this.finish();
                }
            });
            // Shown on its own, so this.dialog stays the upload's progress dialog.
            builder.show();
            return;
        } else if (dialog.isShowing()) {
            dialog.dismiss();
            this.sendList.clear();
            this.sendLightningList.clear();
        } else {
            super.onBackPressed();
            startActivity(new Intent(getBaseContext(), AutomaticMode.class));
            finish();
        }
    }

    /**
     * Registers the observer before sending the key exchange, so the device's replies from then on
     * reach it. The placeholder dialog built here keeps this.dialog non-null for the isShowing
     * checks in onBackPressed and confirmChangesThen.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);






        setContentView(R.layout.activity_days_of_week);
        firstResume = true;
        this.weekNames = getResources().getStringArray(R.array.week_list);

        this.prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        this.pendingCommands = new ArrayList<>();
        this.sb = new StringBuffer();
        this.sendList = new ArrayList<>();
        this.sendLightningList = new ArrayList<>();
        this.dataChunks = new ArrayList<>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage("\n" + getString(R.string.Uploading_data_num,0));
        this.dialog = builder.create();
        // Each event arrives as a Map whose "event" key selects the case. UI changes are routed
        // through runOnUiThread.
        this.observer = new Observer() {
            public void update(Observable o, Object arg) {
                if (arg instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) arg;
                    String event = (String) map.get("event");
                    String reply;
                    switch (event) {
                        // A connection success sends the handshake and marks the device as
                        // connected.
                        case "success":
                            APP.instance2.onMessage("dayofweek connect ");
                            DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                            DaysOfWeek.this.connected = true;
                            break;
                        case "end":
                            APP.instance2.onMessage("dayofweek end ");
                            DaysOfWeek.this.connected=false;
                            break;
                        case "error":
                            int errorcode = (int) map.get("code");
                            APP.instance2.onMessage("dayofweek error " + map.get("msg"));
                            DaysOfWeek.this.connected=false;
                            break;
                        // Received replies are matched by substring in a fixed order: schedule
                        // ack, lightning ack, chunk ack, data response. Anything else goes to
                        // MessageParser.
                        case "receive":
                            DaysOfWeek.this.connected=true;
                            byte[] msg = (byte[]) map.get("msg");
                            reply = new String(msg);
                            if (reply.contains(EncodedStrings.sendAck)) {
                                DaysOfWeek.this.sendIndex++;
                                DaysOfWeek.this.progressCount++;
                                // After the last schedule line is acknowledged, the first
                                // lightning line is sent. Later lightning lines follow each
                                // lightningAck reply.
                                if (DaysOfWeek.this.sendIndex >= DaysOfWeek.this.sendList.size()) {
                                    DeviceCommands.sendLightningLine(DaysOfWeek.this.sendLightningList.get(0), DayModeManager.getInstance().getInfo());
                                    break;
                                }
                                // Waits 100 ms before the next schedule line, blocking the thread
                                // that delivered this event.
                                SystemClock.sleep(100);
                                DeviceCommands.sendScheduleLine(DaysOfWeek.this.sendList.get(DaysOfWeek.this.sendIndex), DayModeManager.getInstance().getInfo());
                                DaysOfWeek.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Integer percentage of acknowledged sends, e.g. 5 of 17
                                        // gives 29.
                                        DaysOfWeek.this.dialog.setMessage(DaysOfWeek.this.getString(R.string.Uploading_data_num, DaysOfWeek.this.progressCount * 100 / DaysOfWeek.this.totalCount));
                                    }
                                });
                                break;
                            } else if (reply.contains(EncodedStrings.lightningAck)) {
                                DaysOfWeek.this.sendLightningIndex++;
                                DaysOfWeek.this.progressCount++;
                                if (DaysOfWeek.this.sendLightningIndex >= DaysOfWeek.this.sendLightningList.size()) {
                                    DaysOfWeek.this.finishUpload();
                                    break;
                                }
                                DeviceCommands.sendLightningLine(DaysOfWeek.this.sendLightningList.get(DaysOfWeek.this.sendLightningIndex), DayModeManager.getInstance().getInfo());
                                DaysOfWeek.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        DaysOfWeek.this.dialog.setMessage(DaysOfWeek.this.getString(R.string.Uploading_data_num, DaysOfWeek.this.progressCount * 100 / DaysOfWeek.this.totalCount));
                                    }
                                });
                                break;
                            } else if (reply.contains(EncodedStrings.chunkAck)) {
                                // Chunk acknowledgements that arrive before finishUpload has run
                                // are ignored.
                                if (DaysOfWeek.this.uploadReady) {
                                    if (DaysOfWeek.this.chunkIndex < DaysOfWeek.this.dataChunks.size()) {
                                        // Chunk n goes to offset n*1024+4, past the four-character
                                        // length header at 0. For example, chunk 2 is written at
                                        // 2052.
                                        DeviceCommands.sendStoreWrite((DaysOfWeek.this.chunkIndex * 1024) + 4, DaysOfWeek.this.dataChunks.get(DaysOfWeek.this.chunkIndex), DayModeManager.getInstance().getInfo());
                                        DaysOfWeek.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                int value = (DaysOfWeek.this.progressCount * 100) / DaysOfWeek.this.totalCount;
                                                // The clamp keeps the shown percentage at or below
                                                // 100.
                                                if (value > 100) {
                                                    value = 100;
                                                }
                                                DaysOfWeek.this.dialog.setMessage(DaysOfWeek.this.getString(R.string.Uploading_data_num, value));
                                            }
                                        });

                                        // chunkIndex advances only after the write is sent, so the
                                        // next acknowledgement sends the following chunk.
                                        DaysOfWeek.this.chunkIndex++;
                                        DaysOfWeek.this.progressCount++;
                                    } else {
                                        // Once every chunk has been written, the next
                                        // acknowledgement ends the upload. The old entry is
                                        // cleared because the controller now holds the edits.
                                        DaysOfWeek.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                ToastUtils.showToast(DaysOfWeek.this.getString(R.string.Upload_data_OK));
                                                DaysOfWeek.this.saveOldDiyMode("");
                                                DaysOfWeek.this.dialog.dismiss();
                                            }
                                        });
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            } else if (reply.contains(EncodedStrings.dataResponse)) {
                                // The payload is the third dash-separated field. Replies with
                                // fewer fields are dropped without refreshing the menu.
                                String[] split = reply.split("-");
                                if (split.length < 3) {
                                    return;
                                }
                                // A four-character payload is taken as the length header, unless
                                // the last planned read is itself four characters long. Any other
                                // length is treated as data.
                                if (split[2].length() != 4 || DaysOfWeek.this.lastChunkSize == 4) {
                                    DaysOfWeek.this.sb.append(split[2]);
                                    // Until the buffer reaches expectedLength, the next queued
                                    // read is sent and removed from the queue.
                                    if (DaysOfWeek.this.sb.length() != DaysOfWeek.this.expectedLength) {
                                        if (DaysOfWeek.this.pendingCommands.size() > 0) {
                                            DeviceCommands.sendStoreRead(DaysOfWeek.this.pendingCommands.get(0), DayModeManager.getInstance().getInfo());
                                            DaysOfWeek.this.pendingCommands.remove(0);
                                            break;
                                        } else {
                                            break;
                                        }
                                    } else {
                                        try {
                                            Type type = new TypeToken<List<DayModeInfo>>() {
                                            }.getType();
                                            // The buffer is the Base64 text that was uploaded, so
                                            // decoding and decrypting it gives the JSON list of
                                            // day modes. That list replaces DayModeManager's list
                                            // and is also written as the local copy.
                                            String decryptedJson = AesCipher.decrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, Base64.decode(DaysOfWeek.this.sb.toString(), Base64.DEFAULT));
                                            List<DayModeInfo> list = (List<DayModeInfo>) new Gson().fromJson(decryptedJson, type);
                                            DayModeManager.getInstance().setDayModes(list);
                                            String json = new Gson().toJson(DayModeManager.getInstance().getDayModes());
                                            DaysOfWeek.this.saveDiyMode(json);
                                            DaysOfWeek.this.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    DaysOfWeek.this.adapter.notifyDataSetChanged();
                                                    try {
                                                        // Saved but unconfirmed edits, if any, are offered
                                                        // now. Upload restores them and starts an upload;
                                                        // Cancel clears them.
                                                        String savedDiyMode = DaysOfWeek.this.loadOldDiyMode();
                                                        if (savedDiyMode.length() > 0) {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(DaysOfWeek.this, R.style.DialogTheme);
                                                            builder.setMessage("\n" + DaysOfWeek.this.getString(R.string.Found_saved_data));
                                                            builder.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    try {
                                                                        List<DayModeInfo> list = (List<DayModeInfo>) new Gson().fromJson(savedDiyMode, type);
                                                                        DayModeManager.getInstance().setDayModes(list);
                                                                        DaysOfWeek.this.adapter.notifyDataSetChanged();
                                                                        DaysOfWeek.this.startUpload();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                }
                                                            });
                                                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    DaysOfWeek.this.saveOldDiyMode("");
                                                                }
                                                            });
                                                            builder.setCancelable(true);
                                                            DaysOfWeek.this.dialog = builder.create();
                                                            DaysOfWeek.this.dialog.show();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                } else {
                                    try {
                                        // The header is parsed as hex. Zero means nothing is
                                        // stored, so no reads are queued.
                                        Integer num = Integer.parseInt(split[2], 16);
                                        if (num == 0) {
                                            return;
                                        }
                                        DaysOfWeek.this.expectedLength = num.intValue();
                                        DaysOfWeek.this.pendingCommands.clear();
                                        // Example: a header giving 2500 queues "4-1024",
                                        // "1028-1024" and "2052-452". Each entry is an offset past
                                        // the header plus a length.
                                        int fullChunks = num.intValue() / 1024;
                                        for (int i = 0; i < fullChunks; i++) {
                                            DaysOfWeek.this.pendingCommands.add(((i * 1024) + 4) + "-1024");
                                        }
                                        DaysOfWeek.this.lastChunkSize = num.intValue() - (fullChunks * 1024);
                                        if (DaysOfWeek.this.lastChunkSize > 0) {
                                            DaysOfWeek.this.pendingCommands.add(((fullChunks * 1024) + 4) + "-" + DaysOfWeek.this.lastChunkSize);
                                        }
                                        // A new buffer discards any partial earlier read-back.
                                        DaysOfWeek.this.sb = null;
                                        DaysOfWeek.this.sb = new StringBuffer();
                                        // The first read is sent at once; the rest follow each
                                        // data reply.
                                        DeviceCommands.sendStoreRead(DaysOfWeek.this.pendingCommands.get(0), DayModeManager.getInstance().getInfo());
                                        DaysOfWeek.this.pendingCommands.remove(0);
                                        break;
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                        break;
                                    }
                                }
                            } else {
                                // Any other reply goes to MessageParser first; the ready and
                                // password cases are then handled here.
                                MessageParser.dispatch(msg);
                                if (reply.contains(EncodedStrings.readyResponse)) {
                                    try {
                                        // On the ready reply, the local copy is loaded and shown
                                        // if it is non-empty. A parse or decrypt failure resets
                                        // DayModeManager instead.
                                        String storedJson = DaysOfWeek.this.loadDiyMode();
                                        if (storedJson.length() > 0) {
                                            List<DayModeInfo> storedModes = (List<DayModeInfo>) new Gson().fromJson(storedJson, new TypeToken<List<DayModeInfo>>() {
                                            }.getType());
                                            DayModeManager.getInstance().setDayModes(storedModes);
                                            DaysOfWeek.this.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    DaysOfWeek.this.adapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    } catch (Exception e3) {
                                        DayModeManager.getInstance().reset();
                                        e3.printStackTrace();
                                    }
                                    // Either way, the read-back then starts by requesting the
                                    // four-character length header at offset 0.
                                    DeviceCommands.sendStoreRead(0, 4, DayModeManager.getInstance().getInfo());
                                } else if (reply.contains(EncodedStrings.passwordResponse)) {
                                    DaysOfWeek.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            boolean isDefaultPassword = DayModeManager.getInstance().getInfo().isDefaultPasswordFlag();
                                            // The default-password notice is hidden whatever the
                                            // flag holds.
                                            DaysOfWeek.this.defaultPasswordLayout.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                break;
                            }
                    }
                    // Runs after each handled event so the connection icon follows the connected
                    // flag. The early returns above skip it.
                    DaysOfWeek.this.refreshMenu();
                }
            }

            
        };
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), this.observer);
        DeviceCommands.sendKeyExchange(DayModeManager.getInstance().getInfo());
        this.listView = (ListView) findViewById(R.id.listview_days);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_days);
        this.fab = (FloatingActionButton) findViewById(R.id.floatingbutton);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.Manual));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The adapter takes the weekday names from the week_list array.
        this.adapter = new WeekListAdapter(this, this.weekNames);
        this.listView.setAdapter(this.adapter);
        this.fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chooser dialog is rebuilt on each tap and kept in fabDialog, which
                // openTarget dismisses.
                View inflate = ((LayoutInflater) DaysOfWeek.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_daysofweek_fab, null);

                // define views for dialog layout
                TextView autoMode = (TextView) inflate.findViewById(R.id.autoMode);
                TextView listofController = (TextView) inflate.findViewById(R.id.listofControllers);
                TextView setting = (TextView) inflate.findViewById(R.id.setting);
                autoMode.setText(R.string.automatic_title);

                // build dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(DaysOfWeek.this, R.style.DialogTheme);
                builder.setView(inflate);
                builder.setTitle(R.string.choose_screen);
                DaysOfWeek.this.fabDialog = builder.create();

                // Automatic mode and the controller list go through confirmChangesThen because
                // both finish this activity. Settings opens directly because it leaves this
                // activity running.
                autoMode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DaysOfWeek.this.confirmChangesThen(0);
                    }
                });
                listofController.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DaysOfWeek.this.confirmChangesThen(1);
                    }
                });
                setting.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DaysOfWeek.this.openTarget(2);
                    }
                });
                DaysOfWeek.this.fabDialog.show();
            }
        });
        this.defaultPasswordLayout = findViewById(R.id.ll_default_password);
        this.editPasswordButton = findViewById(R.id.edit_password);
        // Opens RenamePasswordActivity with "edit_password" set to true.
        this.editPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DaysOfWeek.this, RenamePasswordActivity.class);
                intent.putExtra("edit_password", true);
                DaysOfWeek.this.startActivity(intent);

            }
        });
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manual_days, menu);
        return true;
    }


    /**
     * Copy-cancel hides itself and ends the adapter's copy mode. The set item starts an upload.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the toolbar's up arrow, which behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_copy_cancel:
                item.setVisible(false);
                WeekListAdapter.copyMode = false;
                invalidateOptionsMenu();
                return true;
            case R.id.menu_set:
                startUpload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is removed here and re-added in onResume, so replies are not handled while
        // another screen is in front. The adapter's dialog and the pending run-mode message are
        // dropped as well.
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), this.observer);
        if (this.adapter.dialog != null && this.adapter.dialog.isShowing()) {
            this.adapter.dialog.dismiss();
        }
        this.handler.removeMessages(0);
    }


    public boolean onPrepareOptionsMenu(Menu menu) {
        // Copy-cancel is visible only in copy mode. The status icon is green or red depending on
        // the connected flag.
        menu.findItem(R.id.menu_copy_cancel).setVisible(WeekListAdapter.copyMode);
        if(this.connected) {
          menu.findItem(R.id.connection_status).setIcon(getResources().getDrawable(R.drawable.if_connected_green));
       }else{
          menu.findItem(R.id.connection_status).setIcon(getResources().getDrawable(R.drawable.if_connected_red));
       }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the observer removed in onPause and refreshes the rows from DayModeManager.
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), this.observer);
        adapter.notifyDataSetChanged();
        // Only a return from another screen posts the delayed run-mode message.
        if(firstResume){
            firstResume = false;
        } else {
            handler.sendEmptyMessageDelayed(0, 100);

        }
        // If a conflict dialog object is left over, conflicts are checked again. Any that remain
        // are shown anew; when none remain, the old dialog is dismissed and the reference cleared.
        if ((MissListDialog.dialog != null) && (!showConflictsIfAny())) {
            if (MissListDialog.dialog.isShowing()) {
          MissListDialog.dialog.dismiss();
          MissListDialog.dialog=null;
            }
            MissListDialog.dialog = null;
        }
        boolean isDefaultPassword = DayModeManager.getInstance().getInfo().isDefaultPasswordFlag();
        this.defaultPasswordLayout.setVisibility(View.GONE);
    }
}
