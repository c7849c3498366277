/*
 * Converts between a table row (0–6, ordered by rising wattage) and a pair of codes. The codes are
 * indexes into wattageLabels and lengthLabels. For example, row 0 sets wattageCode 1 and
 * lengthCode 2, which index "22W" and "438mm". The codes are static and shared, so selectSpec and
 * reset change what getSelectedIndex reports everywhere.
 */
package app.device;

public class LampSpecTable {
    public static final String[] wattageLabels = {"59W", "22W", "68W", "37W", "44W", "57W", "24W"};
    public static final String[] lengthLabels = {"849mm", "1449mm", "438mm", "742mm", "1149mm", "549mm", "1047mm"};

    /**
     * The default pair (6, -1) matches no row. Its wattage code alone belongs to row 1, so only
     * lengthCode -1 keeps it unmatched.
     */
    public static int wattageCode = 6;
    public static int lengthCode = -1;

    // Map spec pair to a row index (-1 = no match / not set)
    public static int getSelectedIndex() {
        // Each branch is the exact reverse of one selectSpec row; a change to a pair must be made
        // in both methods.
        if (wattageCode == 2 && lengthCode == 1)
            return 6;  // 68W / 1449mm
        else if (wattageCode == 0 && lengthCode == 4)
            return 5;  // 59W / 1149mm
        else if (wattageCode == 5 && lengthCode == 6)
            return 4;  // 57W / 1047mm
        else if (wattageCode == 4 && lengthCode == 0)
            return 3;  // 44W / 849mm
        else if (wattageCode == 3 && lengthCode == 3)
            return 2;  // 37W / 742mm
        else if (wattageCode == 6 && lengthCode == 5)
            return 1;  // 24W / 549mm
        else if (wattageCode == 1 && lengthCode == 2)
            return 0;  // 22W / 438mm
        else
            return -1;
    }

    // Set wattageCode and lengthCode based on selected row,
    // and return the corresponding [wattage, length] strings.
    public static String[] selectSpec(int index) {
        String wattage;
        String length;

        // Both codes are written before the labels are returned, so a later getSelectedIndex gives
        // back this index.
        if (index == 0) {
            lengthCode = 2;
            wattageCode = 1;
            wattage = "22W";
            length = "438mm";
        } else if (index == 1) {
            lengthCode = 5;
            wattageCode = 6;
            wattage = "24W";
            length = "549mm";
        } else if (index == 2) {
            lengthCode = 3;
            wattageCode = 3;
            wattage = "37W";
            length = "742mm";
        } else if (index == 3) {
            lengthCode = 0;
            wattageCode = 4;
            wattage = "44W";
            length = "849mm";
        } else if (index == 4) {
            lengthCode = 6;
            wattageCode = 5;
            wattage = "57W";
            length = "1047mm";
        } else if (index == 5) {
            lengthCode = 4;
            wattageCode = 0;
            wattage = "59W";
            length = "1149mm";
        } else if (index == 6) {
            lengthCode = 1;
            wattageCode = 2;
            wattage = "68W";
            length = "1449mm";
        } else {
            // An index outside 0–6 returns null and leaves both codes unchanged.
            return null;
        }

        return new String[]{wattage, length};
    }

    // Reset to "nothing selected" state
    public static void reset() {
        // Same values as the field defaults, so getSelectedIndex returns -1 afterwards.
        wattageCode = 6;
        lengthCode = -1;
    }
}
