/*
 * Describes one scanned Wi-Fi network by name, signal level, connection state and capabilities,
 * all as strings, and orders networks by signal level.
 */
package de.ralteto.rgbled.newmodule.bean;

public class WifiBean implements Comparable<WifiBean> {
    private String capabilities; // 加密方式
    private String level; // 信号强度
    private String state; // 连接状态
    private String wifiName;

    @Override // java.lang.Comparable
    public int compareTo(WifiBean bean) {
        // Sorts ascending by level parsed as int. Levels "-40" and "-70" give 30 here, so "-70"
        // comes first. A null or non-numeric level on either side throws NumberFormatException.
        return Integer.parseInt(getLevel()) - Integer.parseInt(bean.getLevel());
    }

    public String getCapabilities() {
        return capabilities;
    }

    public String getLevel() {
        return level;
    }

    public String getState() {
        return state;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    @Override
    public String toString() {
        return "WifiBean{wifiName='" + wifiName + "', level='" + level + "', state='" + state + "', capabilities='" + capabilities + "'}";
    }
}
