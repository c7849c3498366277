/* Stand-in (stubs/): the obfuscated name under which Info calls commons-lang3's numeric check;
 * no registry serves this name. It hands on to the real StringUtils. */
package org.apache.commons.lang3;

public class e {
    public static boolean b(String text) {
        return StringUtils.isNumeric(text);
    }
}
