/*
 * Holds thirty-three encoded text constants and, once initConstants has run, the decoded values
 * under the names the reply handling uses. initConstants first has ConstantDecoder overwrite every
 * constant in place, then copies selected ones into the role fields, which stay null until then.
 * APP.onCreate calls it.
 */
package de.ralteto.rgbled.newmodule;

public class EncodedStrings {
    /**
     * Every field here is public and static and is reassigned by decodeAll, so its content depends
     * on whether decoding has run.
     */
    public static String encodedLowerA = "TClaSlBWUg==";
    public static String encodedLowerB = "TClaSlJW";
    public static String encodedLowerC = "TClaSlNW";
    public static String encodedLowerD = "TClbSldWU0c=";
    public static String encodedLowerE = "TClbSldWUkc=";
    public static String encodedLowerF = "TClbSFNWU0c=";
    public static String encodedLowerG = "TClbSFNWUkc=";
    public static String encodedLowerH = "TClbSFBWU0c=";
    public static String encodedLowerI = "TClbSFBWUkc=";
    public static String encodedLowerJ = "TClbSFFWU0c=";
    public static String encodedLowerK = "TClbSFFWUkc=";
    /**
     * Holds the same encoded text as encodedLowerK, and the two feed readyResponse and
     * upgradeCheckReply.
     */
    public static String encodedLowerL = "TClbSFFWUkc=";
    public static String encodedLowerM = "TClbSFFWVw==";
    public static String encodedLowerN = "TClbSFZWU0c=";
    public static String encodedLowerO = "TClbSFZWUg==";
    public static String encodedLowerP = "TClbSFdWU0c=";
    public static String encodedLowerQ = "TClbSFdWUg==";
    public static String encodedLowerR = "TClbSFdWUUc=";
    public static String encodedLowerS = "TClbSFdWUA==";
    public static String encodedLowerT = "TClbSFRWUkc=";
    public static String encodedLowerU = "TClbSFRWUUc=";
    public static String encodedLowerV = "TClbSVNWU0c=";
    public static String encodedLowerW = "TClbSVNWUg==";
    public static String encodedLowerX = "TClbSVBWU0c=";
    public static String encodedLowerY = "TClbSVBWUg==";
    public static String encodedLowerZ = "TClaT1JWUw==";
    public static String encodedUpperA = "TClaT1JWUkc=";
    public static String encodedUpperB = "TClaTFJWU0c=";
    public static String encodedUpperC = "TClaTFJWUkc=";
    public static String encodedUpperD = "TClaTFNWU0c=";
    public static String encodedUpperE = "TClaTFNWUkc=";
    /**
     * encodedUpperF and encodedUpperG repeat the encoded text of encodedLowerX and encodedLowerY.
     */
    public static String encodedUpperF = "TClbSVBWU0c=";
    public static String encodedUpperG = "TClbSVBWUg==";

    /*
     * The names the screens match replies with; initConstants sets each to the decoded constant
     * that plays the role. The reply to sendKeyExchange (upgradeCheckReply, readyResponse) and the
     * status reply to sendHandshake (controlReadyReply, wifiStatusReply, passwordResponse, as
     * encodedUpperA) each go by several names.
     */
    public static String upgradeCheckReply;
    public static String readyResponse;
    public static String controlReadyReply;
    public static String wifiStatusReply;
    public static String passwordResponse;
    /** The bare acknowledgement, a whole reply by itself. */
    public static String handshakeReply;
    /**
     * Each of these, like handshakeReply, takes a single decoded constant.
     */
    public static String renameAck;
    public static String sendAck;
    public static String lightningAck;
    public static String chunkAck;
    public static String dataResponse;

    /**
     * Must run once, because a second call would pass decoded text through decrypt again and copy
     * that into the role fields.
     */
    public static void initConstants() {
        ConstantDecoder.decodeAll(null);
        // The copies run after decoding, so each role field gets the decoded text rather than the
        // encoded one.
        upgradeCheckReply = encodedLowerK;
        readyResponse = encodedLowerL;
        controlReadyReply = encodedUpperA;
        wifiStatusReply = encodedUpperA;
        passwordResponse = encodedUpperA;
        handshakeReply = encodedLowerE;
        renameAck = encodedLowerG;
        sendAck = encodedLowerI;
        lightningAck = encodedLowerO;
        chunkAck = encodedLowerQ;
        dataResponse = encodedLowerW;
    }
}
