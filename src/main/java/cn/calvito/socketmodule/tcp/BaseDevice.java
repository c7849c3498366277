/*
 * Settings bag for one device module. Its ip and port decide where TcpClientRegistry connects, and
 * that ip is also the key the client is stored under. Several flags arrive as strings and are
 * turned into booleans, where only the text "1" counts as true.
 */
package cn.calvito.socketmodule.tcp;

import cn.calvito.socketmodule.HostAddresses;

public class BaseDevice {

    private String version = "";

    private String mac;

    private String name = "";//wifi模块名字

    //模块参数
    private String ip = HostAddresses.apController();
    /**
     * Default TCP port used by TcpClientRegistry.connect unless setPort changes it.
     */
    private int port = 3333;//默认tcp端口

    /**
     * Compared with "5" in getWifiName.
     */
    private String wifiFlag = "0";
    private String wifiName = "";
    private String defaultPasswordFlag = "0";

    private String channel;
    private boolean isHidden;    //是否隐藏
    private String encryption;//加密秘钥
    private String networdIP;
    private boolean isBind;

    public BaseDevice() {
    }

    public BaseDevice(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    public String getChannel() {
        return channel;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }


    public String getNetwordIP() {
        return networdIP;
    }

    public int getPort() {
        return port;
    }

    public String getVersion() {
        return version;
    }

    public String getWifiFlag() {
        return wifiFlag;
    }

    /**
     * Returns the stored name only while the flag is "5", and an empty string otherwise, even when
     * a name was set.
     */
    public String getWifiName() {
        if (wifiFlag.equals("5")) {
            return wifiName;
        } else {
            return "";
        }
    }

    /**
     * Any value other than "1", including null, unbinds.
     */
    public void setBind(String networdBind) {
        this.isBind = "1".equals(networdBind);
    }

    public boolean isBind() {
        return isBind;
    }


    /**
     * True only when the stored flag is exactly "1". The default "0" gives false.
     */
    public boolean isDefaultPasswordFlag() {
        return "1".equals(defaultPasswordFlag);
    }


    public boolean isHidden() {
        return isHidden;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDefaultPasswordFlag(String defaultPasswordFlag) {
        this.defaultPasswordFlag = defaultPasswordFlag;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }


    /**
     * Any value other than "1", including null, gives false.
     */
    public void setHidden(String crossControl) {
        this.isHidden = "1".equals(crossControl);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setNetwordIP(String udp_ip) {
        this.networdIP = udp_ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWifiFlag(String wifiFlag) {
        this.wifiFlag = wifiFlag;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    /**
     * Omits the hidden, bind and network-IP fields.
     */
    @Override
    public String toString() {
        return "BaseDevice{" +
                "version='" + version + '\'' +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", wifiFlag='" + wifiFlag + '\'' +
                ", wifiName='" + wifiName + '\'' +
                ", defaultPasswordFlag='" + defaultPasswordFlag + '\'' +
                ", channel='" + channel + '\'' +
                ", encryption='" + encryption + '\'' +
                '}';
    }
}
