/*
 * Each getter reads its system property afresh on every call, so a property set at any time
 * changes later results. apController builds on apNetwork, so overriding the network also moves
 * the controller's address.
 */
package cn.calvito.socketmodule;

/**
 * The fixed addresses the app names: the broadcast address the UDP scan goes to, and the network
 * of a controller in its access-point mode, where the controller is at ".1". The system properties
 * rgbled.broadcast and rgbled.apNetwork put addresses of this machine in their place (as tests do,
 * for a stand-in controller on loopback); unset, the addresses are as the code always named them.
 */
public class HostAddresses {

    public static String broadcast() {
        return System.getProperty("rgbled.broadcast", "255.255.255.255");
    }

    /** The first three parts of the access-point network's addresses. */
    public static String apNetwork() {
        return System.getProperty("rgbled.apNetwork", "192.168.111");
    }

    /** A controller's own address in its access-point mode. */
    public static String apController() {
        // Appends the host part to the three-part prefix, so an overriding prefix must itself have
        // three parts to give a full address.
        return apNetwork() + ".1";
    }
}
