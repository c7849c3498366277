/*
 * Shows the automatic-mode screen for the device currently held by DayModeManager: a list of modes
 * paired with graph names, a marker line placed by the day of the year, and a menu with power and
 * connection-status icons. An Observer is registered with SocketFacade under the device IP. Its
 * socket events set the connected flag, and a received payload containing an encoded marker
 * refreshes the selected mode and the default-password banner before the menu is rebuilt. Resume
 * also sends a handshake and schedules a delayed reset through the handler; pause, finish and
 * destroy drop the pending reset, and pause and finish also remove the observer. A floating button
 * opens a dialog that leads to the day-of-week screen, the controller list or settings.
 */
package de.ralteto.rgbled.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cn.calvito.socketmodule.SocketFacade;
import de.ralteto.rgbled.adapters.AutomaticModeAdapter;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;
import de.ralteto.rgbled.newmodule.EncodedStrings;
import de.ralteto.rgbled.newmodule.MessageParser;
import de.ralteto.rgbled.pojo.TextPair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Class Automatic Mode.
 */
public class AutomaticMode extends AppCompatActivity {

    /**
     * Zero-based row in the mode list, taken as the device run mode minus one; for example run
     * mode "3" selects row 2. It is static, so it keeps the last value between instances of this
     * screen.
     */
    public static int selectedMode;
    /**
     * Static gate for the default-password warning in onResume; pressing Cancel on that warning
     * clears it, and because it is static it stays cleared for later instances until something
     * sets it again.
     */
    public static boolean passwordWarningEnabled;
    /**
     * Built once in onCreate; the same instance must be passed to removeDeviceObserver, because
     * removal is by object and by device IP.
     */
    private Observer deviceObserver;

    AutomaticModeAdapter modeAdapter;
    SharedPreferences firstTimePrefs;
    public TextView modeNumView;
    public View timelineView;

    FloatingActionButton floatingButton;
    /**
     * Any message reaching this handler sends a reset to the current device. onResume posts
     * message 0 with a 1500 ms delay and onPause, finish and onDestroy remove it, so the reset
     * only goes out if the screen stays resumed that long.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeviceCommands.sendReset(DayModeManager.getInstance().getInfo());
        }
    };

    // Converts dp to pixels, rounded to the nearest pixel
    private int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds instead of truncating; for example 30 dp at
        // density 2.75 gives 82.5 + 0.5 = 83.0, so 83 px.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    public RelativeLayout chooseModeLayout;
    ListView modeList;
    Toolbar toolbar;
    /**
     * Choose between the screens
     */
    private void showModeDialog() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_daysofweek_fab, null);

        TextView autoMode = (TextView) view.findViewById(R.id.autoMode);
        TextView listofcontrollers = (TextView) view.findViewById(R.id.listofControllers);
        TextView setting = (TextView) view.findViewById(R.id.setting);

        // The first option is relabelled with the manual title; its listener switches the device
        // and moves to the day-of-week screen.
        autoMode.setText(R.string.Manual_title);

        androidx.appcompat.app.AlertDialog.Builder chooseScreenDialog = new androidx.appcompat.app.AlertDialog.Builder(this,R.style.DialogTheme);
        chooseScreenDialog.setView(view);
        chooseScreenDialog.setTitle(R.string.choose_screen);
        modeDialog = chooseScreenDialog.create();

        autoMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The argument has the same "mode-power" shape as the power menu item builds, here
                // mode 0 with power value 1; the screen then finishes, which unregisters the
                // observer.
                DeviceCommands.sendRunModeAndPower("0-1",DayModeManager.getInstance().getInfo());
                Intent intent = new Intent(AutomaticMode.this, DaysOfWeek.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                modeDialog.dismiss();
                finish();
            }
        });


        listofcontrollers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AutomaticMode.this, ListOfControllers.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                modeDialog.dismiss();
                // Only the controller-list path disconnects the device socket. The settings option
                // neither disconnects nor finishes, so coming back resumes this screen with the
                // connection kept.
                SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
                finish();

            }
        });
        setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AutomaticMode.this, Settings.class);
                startActivity(intent);
                modeDialog.dismiss();
            }
        });
        modeDialog.show();
    }

    /**
     * Written by the socket observer and read by onPrepareOptionsMenu to choose the green or red
     * status icon; it starts true, so the icon is green before any event arrives.
     */
    private boolean connected = true;

    private void refreshOptionsMenu() {
        // Posting to the UI thread lets the observer callback ask for a menu rebuild whatever
        // thread delivers the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void finish() {
        // Unregistering here as well as in onPause, and dropping the pending reset, keeps socket
        // events and the delayed reset from reaching a finishing screen.
        super.finish();
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), deviceObserver);
        handler.removeMessages(0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by Back, including the toolbar home button which routes here, closes the device
        // socket before finishing.
        SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
        finish();

    }

    /**
     * Holds whichever prompt onResume last built, the default-password warning or the
     * power-selection prompt; checking isShowing keeps a second prompt from stacking when the
     * screen resumes again.
     */
    private androidx.appcompat.app.AlertDialog passwordDialog;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_automatic);

        deviceObserver = new Observer() {
            @Override
            public void update(Observable o, Object data) {
                // Only Map payloads are handled; any other object is ignored.
                if (data instanceof Map) {
                    Map<String, Object> msgMap = (Map<String, Object>) data;
                    String event = (String) msgMap.get("event");
                    if (event.equals("success")) {

                        // On "success" the observer sends a handshake and returns before the menu
                        // refresh at the end, so the green icon appears on the next event or menu
                        // rebuild.
                        APP.instance.onMessage("auto connect ");
                        DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                        connected = true;
                        return;
                    } else if (event.equals("error")) {
                        int code = (int) msgMap.get("code");
                        APP.instance.onMessage("auto error " + msgMap.get("msg"));
                        connected = false;

                    } else if (event.equals("end")) {
                        APP.instance.onMessage("auto end ");
                        connected = false;
                    } else if (event.equals("receive")) {
                        // A received payload marks the link as up. The raw bytes go to
                        // MessageParser.dispatch first, and only then is the string form checked
                        // for the encoded marker, so the runnable reads DayModeManager after
                        // dispatch has been given the bytes.
                        connected = true;
                        byte[] bytes = (byte[]) msgMap.get("msg");
                        String inStr = new String(bytes);
                        MessageParser.dispatch(bytes);
                        if (inStr.contains(EncodedStrings.encodedUpperA)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (DayModeManager.getInstance().getInfo().isDefaultPasswordFlag()) {
                                        defaultPasswordLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        defaultPasswordLayout.setVisibility(View.GONE);
                                    }
                                    // The run mode is read again here, so a mode change from the
                                    // device moves the list selection; for example run mode "1"
                                    // selects row 0.
                                    selectedMode = Integer.valueOf(DayModeManager.getInstance().getInfo().getRunMode()) - 1;
                                    modeAdapter.notifyDataSetChanged();
                                    modeList.setSelection(selectedMode);
                                }
                            });
                        }

                    } else {
                        // Unknown events return here and do not rebuild the menu.
                        return;
                    }

                    refreshOptionsMenu();
                }


            }
        };
        // Registering here lets events arrive from the start; onResume registers again after every
        // pause.
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), deviceObserver);




        // Opens the "first_time_device" file, whose "timeshift" key is set to false at the end of
        // onCreate.
        firstTimePrefs = getSharedPreferences("first_time_device", MODE_PRIVATE);

        SharedPreferences pswPrefs = getSharedPreferences("saved_device", MODE_PRIVATE);


        // Parses the device run mode as a whole number; a non-numeric value throws here and
        // onCreate stops.
        selectedMode = Integer.valueOf(DayModeManager.getInstance().getInfo().getRunMode()) - 1;
        modeNumView = (TextView) findViewById(R.id.mode_num);


        defaultPasswordLayout = (LinearLayout) findViewById(R.id.ll_default_password);
        editPasswordLayout = (LinearLayout) findViewById(R.id.edit_password);
        // This row opens RenamePasswordActivity with the edit_password extra, the same target as
        // the OK button of the default-password warning.
        editPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AutomaticMode.this, RenamePasswordActivity.class);
                intent.putExtra("edit_password", true);
                startActivity(intent);
            }
        });


        graphImage = (ImageView) findViewById(R.id.iv_am_graph);
        modeList = (ListView) findViewById(R.id.lv_auto);

        toolbar = (Toolbar) findViewById(R.id.toolbar_automatic_mode);
        chooseModeLayout = (RelativeLayout) findViewById(R.id.rl_choose_mode);

        timelineView = findViewById(R.id.line);
        timelineView.setVisibility(View.VISIBLE);

        floatingButton = (FloatingActionButton) findViewById(R.id.floatingbutton);



        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidht = displaymetrics.widthPixels;

        Date firstdate, today;
        long diff = 0;
        // The date is parsed at local midnight on 1 January of the current year, and diff becomes
        // the milliseconds since then. If parsing fails, diff stays 0 and the marker sits at the
        // left edge.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy");
        try {
            firstdate = sdf.parse("01" + " " + "01" + " " + Calendar.getInstance().get(Calendar.YEAR));
            today = new Date();

            diff = today.getTime() - firstdate.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The conversion drops any part of a day; for example noon on 1 March in a non-leap year
        // is 59.5 days after 1 January and gives 59.
        long daysdiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        // Place the line by the day of the year across the usable width
        float minPosition = dpToPx(getBaseContext(), 30);
        // Usable width is the screen width minus 26 dp on each side. For example, at width 1080 px
        // and density 3, minPosition is 90 and 4 dp is 12, so the usable width is 1080 − 2 × 78 =
        // 924; day 59 gives 59 × 924 / 365 ≈ 149.4, and X ≈ 239.4.
        float daysOffset = daysdiff * (screenWidht - (minPosition - dpToPx(getBaseContext(), 4)) * 2) / 365;
        timelineView.setX(minPosition + daysOffset);

        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.automatic));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String[] modeStrings = getResources().getStringArray(R.array.array_am_modes);
        String[] modeImages = getResources().getStringArray(R.array.array_am_graphs);


        ArrayList<TextPair> textPairArrayList = new ArrayList<>();
        // Pairs the mode names with the graph entries by index, so the graph array must have at
        // least as many entries as the name array or this loop throws.
        for (int i = 0; i < modeStrings.length; i++) {
            TextPair textPair = new TextPair();
            textPair.setLeft(modeStrings[i]);
            textPair.setRight(modeImages[i]);
            textPairArrayList.add(textPair);
        }

        modeAdapter = new AutomaticModeAdapter(this, textPairArrayList);
        modeList.setAdapter(modeAdapter);
        // The list opens already scrolled to the device's current mode.
        modeList.setSelection(selectedMode);

        WifiManager manager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);


        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeDialog();


            }
        });
        firstTimePrefs.edit().putBoolean("timeshift",false).apply();
        // Rebuilds the menu so its icons reflect the device state read in onPrepareOptionsMenu.
        invalidateOptionsMenu();
    }



    private LinearLayout defaultPasswordLayout;
    private LinearLayout editPasswordLayout;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_auto_modes, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Home goes through onBackPressed, so it also disconnects the device socket.
                onBackPressed();
                return true;
            case R.id.menu_power:
                // Sends the current run mode with the opposite power value; for example run mode
                // "2" while powered sends "2-0". The icon does not change here; it changes when a
                // later socket event rebuilds the menu.
                if (DayModeManager.getInstance().getInfo().getCurrentAutoModePower()) {
                    DeviceCommands.sendRunModeAndPower(DayModeManager.getInstance().getInfo().getRunMode() + "-"+"0",DayModeManager.getInstance().getInfo());
                } else {
                    DeviceCommands.sendRunModeAndPower(DayModeManager.getInstance().getInfo().getRunMode() + "-"+"1",DayModeManager.getInstance().getInfo());
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters and drops the pending reset so a paused screen neither handles socket events
        // nor sends the delayed reset; onResume undoes both.
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), deviceObserver);
        handler.removeMessages(0);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_power);
        // The power icon shows "on" only when both getAutoModePower and getCurrentAutoModePower
        // are true; every other combination shows "off".
        if (DayModeManager.getInstance().getInfo().getAutoModePower()) {
            if (DayModeManager.getInstance().getInfo().getCurrentAutoModePower()) {
                menuItem.setIcon(getResources().getDrawable(R.drawable.if_power_on));
            } else {
                menuItem.setIcon(getResources().getDrawable(R.drawable.if_power_off));
            }
        } else {
            menuItem.setIcon(getResources().getDrawable(R.drawable.if_power_off));
        }
        MenuItem statusItem = menu.findItem(R.id.connection_status);
        // The status icon follows the connected flag as last set by the socket observer.
        if(connected)
            statusItem.setIcon(getResources().getDrawable(R.drawable.if_connected_green));
        else
            statusItem.setIcon(getResources().getDrawable(R.drawable.if_connected_red));
        return super.onPrepareOptionsMenu(menu);
    }

    androidx.appcompat.app.AlertDialog modeDialog;
    public ImageView graphImage;

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), deviceObserver);
        // A handshake goes out on every resume, and the reset follows 1500 ms later unless the
        // screen pauses first.
        DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());


        handler.sendEmptyMessageDelayed(0, 1500);


        // Sets the banner from the stored flag right away instead of waiting for the next received
        // payload to do it.
        if(DayModeManager.getInstance().getInfo().isDefaultPasswordFlag()){
            defaultPasswordLayout.setVisibility(View.VISIBLE);
        }else{
            defaultPasswordLayout.setVisibility(View.GONE);
        }


        SharedPreferences powerPrefs = getSharedPreferences("mac_power", MODE_PRIVATE);
        // The "mac_power" file is keyed by the device MAC, and -1 means no power choice is stored
        // for this device; that case shows the power-selection prompt instead of the password
        // warning.
        int powerOn = powerPrefs.getInt(DayModeManager.getInstance().getInfo().getMac(), -1);
        if (powerOn > -1) {

            // The password warning needs all three conditions: a stored power choice, the static
            // warning flag and the device's default-password flag.
            if (passwordWarningEnabled) {
                if(DayModeManager.getInstance().getInfo().isDefaultPasswordFlag()){
                    if(passwordDialog==null||!passwordDialog.isShowing()){

                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this,R.style.DialogTheme);
                        builder.setMessage("\n" + getString(R.string.the_default_password_is_not_secure_please_modify_it));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(AutomaticMode.this, RenamePasswordActivity.class);
                                intent.putExtra("edit_password", true);
                                startActivity(intent);

                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel turns the warning off through the static flag, so later
                                // resumes skip it until the flag is set again.
                                passwordWarningEnabled = false;
                                dialog.dismiss();
                            }
                        });

                        passwordDialog = builder.create();

                        // Not cancelable, so only the two buttons close it and each button chooses
                        // what happens next.
                        passwordDialog.setCancelable(false);
                        passwordDialog.show();

                    }
                }
            }
        }else{
            if(passwordDialog==null||!passwordDialog.isShowing()){
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this,R.style.DialogTheme);
                builder.setTitle(R.string.power_select_title);
                builder.setMessage("\n" + getString(R.string.power_select_tip));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // OK leads to Settings, where the power choice checked above is expected
                        // to be made.
                        Intent intent = new Intent(AutomaticMode.this, Settings.class);
                        startActivity(intent);

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Stored in the same field as the password warning, so the isShowing check covers
                // both prompts.
                passwordDialog = builder.create();
                passwordDialog.setCancelable(false);
                passwordDialog.show();

            }
        }
    }
}
