/*
 * Application entry that sets the process-wide state the socket code reads statically.
 * TcpClient.decrypt needs aesKey and the AES helpers need aesInfo, so both must be set here in
 * onCreate before any socket class is created.
 */
package cn.calvito.socketmodule;

import androidx.multidex.MultiDexApplication;

import cn.calvito.socketmodule.xxdata.AESInfo;

public class SocketApp extends MultiDexApplication {

    public static String aesKey;
    public static SocketApp instance;

    public AESInfo aesInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The key TcpClient.decrypt XORs against.
        aesKey = "c" + "j" + "k" + "z" + "b" + "y";
        aesInfo = AESInfo.getInstance();
    }

    /**
     * A short event of the socket module, for the application to keep; nothing here.
     */
    public void onMessage(String message) {
    }

}
