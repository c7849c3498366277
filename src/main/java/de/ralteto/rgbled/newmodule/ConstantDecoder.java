/*
 * Turns the encoded constants of EncodedStrings into usable text by passing each of its
 * thirty-three fields through TcpClient.decrypt and writing the result back into the same field.
 * EncodedStrings.initConstants runs this and then copies selected fields into their role names, so
 * those names hold decoded text only because this runs first. The field names keep their "encoded"
 * prefix after their values change.
 */
package de.ralteto.rgbled.newmodule;

import cn.calvito.socketmodule.tcp.TcpClient;

public class ConstantDecoder {
    // replaces every encoded constant with its decrypted value
    public static void decodeAll(String[] paramArrayOfString) {
        // Each line reads and overwrites the same field, so a second call would hand already
        // decoded text to decrypt again; decoding must happen exactly once.
        EncodedStrings.encodedLowerA = TcpClient.decrypt(EncodedStrings.encodedLowerA);
        EncodedStrings.encodedLowerB = TcpClient.decrypt(EncodedStrings.encodedLowerB);
        EncodedStrings.encodedLowerC = TcpClient.decrypt(EncodedStrings.encodedLowerC);
        EncodedStrings.encodedLowerD = TcpClient.decrypt(EncodedStrings.encodedLowerD);
        EncodedStrings.encodedLowerE = TcpClient.decrypt(EncodedStrings.encodedLowerE);
        EncodedStrings.encodedLowerF = TcpClient.decrypt(EncodedStrings.encodedLowerF);
        EncodedStrings.encodedLowerG = TcpClient.decrypt(EncodedStrings.encodedLowerG);
        EncodedStrings.encodedLowerH = TcpClient.decrypt(EncodedStrings.encodedLowerH);
        EncodedStrings.encodedLowerI = TcpClient.decrypt(EncodedStrings.encodedLowerI);
        EncodedStrings.encodedLowerJ = TcpClient.decrypt(EncodedStrings.encodedLowerJ);
        EncodedStrings.encodedLowerK = TcpClient.decrypt(EncodedStrings.encodedLowerK);
        EncodedStrings.encodedLowerL = TcpClient.decrypt(EncodedStrings.encodedLowerL);
        EncodedStrings.encodedLowerM = TcpClient.decrypt(EncodedStrings.encodedLowerM);
        EncodedStrings.encodedLowerN = TcpClient.decrypt(EncodedStrings.encodedLowerN);
        EncodedStrings.encodedLowerO = TcpClient.decrypt(EncodedStrings.encodedLowerO);
        EncodedStrings.encodedLowerP = TcpClient.decrypt(EncodedStrings.encodedLowerP);
        EncodedStrings.encodedLowerQ = TcpClient.decrypt(EncodedStrings.encodedLowerQ);
        EncodedStrings.encodedLowerR = TcpClient.decrypt(EncodedStrings.encodedLowerR);
        EncodedStrings.encodedLowerS = TcpClient.decrypt(EncodedStrings.encodedLowerS);
        EncodedStrings.encodedLowerT = TcpClient.decrypt(EncodedStrings.encodedLowerT);
        EncodedStrings.encodedLowerU = TcpClient.decrypt(EncodedStrings.encodedLowerU);
        EncodedStrings.encodedLowerV = TcpClient.decrypt(EncodedStrings.encodedLowerV);
        EncodedStrings.encodedLowerW = TcpClient.decrypt(EncodedStrings.encodedLowerW);
        EncodedStrings.encodedLowerX = TcpClient.decrypt(EncodedStrings.encodedLowerX);
        EncodedStrings.encodedLowerY = TcpClient.decrypt(EncodedStrings.encodedLowerY);
        EncodedStrings.encodedLowerZ = TcpClient.decrypt(EncodedStrings.encodedLowerZ);
        // The upper-case fields follow the same in-place pattern after the twenty-six lower-case
        // ones.
        EncodedStrings.encodedUpperA = TcpClient.decrypt(EncodedStrings.encodedUpperA);
        EncodedStrings.encodedUpperB = TcpClient.decrypt(EncodedStrings.encodedUpperB);
        EncodedStrings.encodedUpperC = TcpClient.decrypt(EncodedStrings.encodedUpperC);
        EncodedStrings.encodedUpperD = TcpClient.decrypt(EncodedStrings.encodedUpperD);
        EncodedStrings.encodedUpperE = TcpClient.decrypt(EncodedStrings.encodedUpperE);
        EncodedStrings.encodedUpperF = TcpClient.decrypt(EncodedStrings.encodedUpperF);
        // A field added to EncodedStrings stays encoded unless a matching line is added here.
        EncodedStrings.encodedUpperG = TcpClient.decrypt(EncodedStrings.encodedUpperG);
    }
}
