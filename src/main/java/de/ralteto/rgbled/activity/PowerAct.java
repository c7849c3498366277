/*
 * Controls one LED device: sends a command built from six seek bar values, a colour mode and an
 * auto/manual flag to the device returned by DayModeManager.getInstance().getInfo(), and shows the
 * values the device reports back. The three command strings are passed through TcpClient.decrypt
 * in onCreate before use; initCommand is sent once at startup, and colorCommandTemplate is a
 * String.format pattern that buildCommand fills. Changes to either radio group and the refresh
 * button send with power "1", while the ok button sends with power "0". Replies containing
 * responsePrefix are split on "-" and their fields 4 to 6 are shown.
 */
package de.ralteto.rgbled.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.tcp.TcpClient;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class PowerAct extends Activity implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    TextView colorLabel1,colorLabel2,colorLabel3,colorLabel4,colorLabel5,colorLabel6;
    private TextView currentValueText;
    SeekBar seekBarColor1,seekBarColor2,seekBarColor3,seekBarColor4,seekBarColor5,seekBarColor6;
    private RadioGroup radioGroup;
    private RadioGroup ledRadioGroup;
    private Observer stateObserver;
    private View refreshButton;
    /**
     * Held in encoded form; onCreate replaces each with TcpClient.decrypt's result, so they are
     * usable only after onCreate.
     */
    private String initCommand = "TClbSFVWU0daV1JUUg==";
    private String colorCommandTemplate = "TClbSFVWU0dOCU9cEEdOCU9cEEdOCU9cEA==";
    private String responsePrefix = "TClbSFVWUg==";

    //颜色模式下标0 是cw/ww  1 是rgb
    //cw/ww模式下用 colorValue5 colorValue4 colorValue6，rgb模式下用 colorValue1 colorValue2 colorValue3
    private String buildCommand() {
        // Six arguments are passed in this order: power, colorMode, autoMode, then three values;
        // cw/ww mode sends 5, 4, 6. Example: the defaults give "1", "0", "1", "160", "160", "160".
        if ("0".equals(colorMode)) {
            return String.format(colorCommandTemplate, power, colorMode, autoMode, colorValue5, colorValue4, colorValue6);
        } else {
            return String.format(colorCommandTemplate, power, colorMode, autoMode, colorValue1, colorValue2, colorValue3);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio groups share this listener; every handled change sends at once with power
        // "1".
        power = "1";
        switch (checkedId) {
            case R.id.cw_ww:
                colorMode = "0";
                // INVISIBLE keeps the hidden rows' space, so the layout does not shift between
                // modes.
                findViewById(R.id.layout_color1).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_color2).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_color3).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_color4).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_color5).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_color6).setVisibility(View.VISIBLE);
                break;
            case R.id.rgb:
                colorMode = "1";
                findViewById(R.id.layout_color1).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_color2).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_color3).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_color4).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_color5).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_color6).setVisibility(View.INVISIBLE);
                break;
            case R.id.cb_manual:
                // The manual/auto choice only changes the flag and sends it along with the current
                // values.
                autoMode = "0";
                break;
            case R.id.cb_auto:
                autoMode = "1";
                break;
            default:
                // An unknown id returns without sending, though power has already been set to "1".
                return;
        }
        DeviceCommands.sendCommand(buildCommand(), DayModeManager.getInstance().getInfo());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.power_act);
        initCommand = TcpClient.decrypt(initCommand);
        colorCommandTemplate = TcpClient.decrypt(colorCommandTemplate);
        responsePrefix = TcpClient.decrypt(responsePrefix);
        stateObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (!(data instanceof Map)) return;
                Map map = (Map) data;
                String event = (String) map.get("event");
                if (event.equals("success")) {
                    APP.instance.onMessage("auto connect " );
                    // Each successful connection is followed by a handshake to the same device.
                    DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                } else if (event.equals("error")) {
                    int code = (int) map.get("code");
                    APP.instance.onMessage("auto error " + map.get("msg"));
                } else if (event.equals("receive")) {
                    final byte[] msg = (byte[]) map.get("msg");
                    // The bytes are decoded with the platform's default charset.
                    final String text = new String(msg);
                    //收到设备回复时显示当前值，滑块都为0时把值同步到滑块上
                    if (text.contains(responsePrefix)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Fields 4 to 6 carry the three values, and each bar is set to
                                // value minus 50 to undo onProgressChanged's +50: a reported "210"
                                // puts the bar at 160, which shows 210 again. In cw/ww mode fields
                                // 5 and 4 go to bars 4 and 5, matching buildCommand's 5, 4, 6
                                // order.
                                String[] items = text.split("-");
                                if ("0".equals(colorMode)) {
                                    currentValueText.setText("C:" + items[4] + "\nW:" + items[5] + "\nCW:" + items[6]);
                                    if (seekBarColor4.getProgress() == 0 && seekBarColor5.getProgress() == 0 && seekBarColor6.getProgress() == 0) {
                                        seekBarColor4.setProgress(Integer.valueOf(items[5]) - 50);
                                        seekBarColor5.setProgress(Integer.valueOf(items[4]) - 50);
                                        seekBarColor6.setProgress(Integer.valueOf(items[6]) - 50);
                                    }
                                } else {
                                    currentValueText.setText("R:" + items[4] + "\nG:" + items[5] + "\nB:" + items[6]);
                                    if (seekBarColor1.getProgress() == 0 && seekBarColor2.getProgress() == 0 && seekBarColor3.getProgress() == 0) {
                                        seekBarColor1.setProgress(Integer.valueOf(items[4]) - 50);
                                        seekBarColor2.setProgress(Integer.valueOf(items[5]) - 50);
                                        seekBarColor3.setProgress(Integer.valueOf(items[6]) - 50);
                                    }
                                }
                            }
                        });
                    }
                } else if (event.equals("end")) {
                    APP.instance.onMessage("auto end ");
                }
            }
        };
        // Registered before the first command, so a quick reply is not lost; onResume adds it again.
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), stateObserver);
        // Sent before the views are looked up; the reply handler uses the views only inside
        // runOnUiThread.
        DeviceCommands.sendCommand(initCommand, DayModeManager.getInstance().getInfo());
        colorLabel1 = (TextView) findViewById(R.id.tv_color1);
        colorLabel2 = (TextView)findViewById(R.id.tv_color2);
        colorLabel3 = (TextView)findViewById(R.id.tv_color3);
        colorLabel4 = (TextView)findViewById(R.id.tv_color4);
        colorLabel5 = (TextView)findViewById(R.id.tv_color5);
        colorLabel6 = (TextView)findViewById(R.id.tv_color6);
        seekBarColor1 = (SeekBar)findViewById(R.id.seek_bar_color1);
        seekBarColor2 = (SeekBar)findViewById(R.id.seek_bar_color2);
        seekBarColor3 = (SeekBar)findViewById(R.id.seek_bar_color3);
        seekBarColor4 = (SeekBar)findViewById(R.id.seek_bar_color4);
        seekBarColor5 = (SeekBar)findViewById(R.id.seek_bar_color5);
        seekBarColor6 = (SeekBar)findViewById(R.id.seek_bar_color6);
        // All six bars share this activity as their listener.
        seekBarColor1.setOnSeekBarChangeListener(this);
        seekBarColor2.setOnSeekBarChangeListener(this);
        seekBarColor3.setOnSeekBarChangeListener(this);
        seekBarColor4.setOnSeekBarChangeListener(this);
        seekBarColor5.setOnSeekBarChangeListener(this);
        seekBarColor6.setOnSeekBarChangeListener(this);

        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon spins for one second as feedback; the resend itself does not wait for
                // it.
                Animation rotateAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate);
                rotateAnim.setInterpolator(new LinearInterpolator());
                rotateAnim.setFillAfter(true);
                refreshButton.startAnimation(rotateAnim);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshButton.clearAnimation();
                    }
                }, 1000);
                power = "1";
                // Resends the current mode and values with power "1".
                DeviceCommands.sendCommand(buildCommand(), DayModeManager.getInstance().getInfo());
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        ledRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_led);
        ledRadioGroup.setOnCheckedChangeListener(this);
        currentValueText = (TextView) findViewById(R.id.current_value);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                power = "0";
                DeviceCommands.sendCommand(buildCommand(), DayModeManager.getInstance().getInfo());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is keyed by the device IP and attached from onCreate (and each onResume)
        // until onPause, so replies are handled only in the foreground.
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), stateObserver);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seek_bar_color1:
                this.colorValue1 = String.valueOf(seekBar.getProgress() + 50);
                this.colorLabel1.setText(colorValue1);
                break;
            case R.id.seek_bar_color2:
                this.colorValue2 = String.valueOf(seekBar.getProgress() + 50);
                this.colorLabel2.setText(colorValue2);
                break;
            case R.id.seek_bar_color3:
                this.colorValue3 = String.valueOf(seekBar.getProgress() + 50);
                this.colorLabel3.setText(colorValue3);
                break;
            case R.id.seek_bar_color5:
                this.colorValue5 = String.valueOf(seekBar.getProgress() + 50);
                this.colorLabel5.setText(colorValue5);
                break;
            case R.id.seek_bar_color4:
                this.colorValue4 = String.valueOf(seekBar.getProgress() + 50);
                this.colorLabel4.setText(colorValue4);
                break;
            case R.id.seek_bar_color6:
                this.colorValue6 = String.valueOf(seekBar.getProgress() + 50);
                // Bar 6's label carries a text prefix, unlike the others.
                this.colorLabel6.setText("cw and ww same: "+colorValue6);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    String colorMode = "0";//颜色模式 0 cw/ww   1 rgb模式
    String power = "1";//确定按钮设为0，其余操作设为1
    String autoMode = "1";//是否自动 自动是1 手动是0
    /**
     * All six start at "160", the value a bar at progress 110 would give, and are sent as such
     * until a bar is moved.
     */
    String colorValue1 = "160";
    String colorValue2 = "160";
    String colorValue3 = "160";
    String colorValue5 = "160";
    String colorValue4 = "160";
    String colorValue6 = "160";

    @Override
    protected void onResume() {
        super.onResume();
        // Attached again on every return to the foreground, pairing with the removal in onPause.
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), stateObserver);
    }

}
