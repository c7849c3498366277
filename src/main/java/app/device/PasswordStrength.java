/*
 * Rates a password by how many character classes it contains.
 */
package app.device;

public class PasswordStrength {

    /**
     * "EASY" for one kind of character (lower case, upper case, digits, others), "MIDIUM" for
     * two, "STRONG" for three or more.
     */
    public static String getLevel(String password) {
        // Each class counts once however often it appears. For example, "abc1" gives 2, "MIDIUM",
        // and an empty string gives 0, "EASY".
        int kinds = 0;
        if (password.matches(".*[a-z].*")) kinds++;
        if (password.matches(".*[A-Z].*")) kinds++;
        if (password.matches(".*[0-9].*")) kinds++;
        if (password.matches(".*[^a-zA-Z0-9].*")) kinds++;
        if (kinds <= 1) {
            return "EASY";
        } else if (kinds == 2) {
            return "MIDIUM";
        }
        return "STRONG";
    }
}
