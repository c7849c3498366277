/*
 * Logging hook whose log method ignores its argument.
 */
package cn.calvito.socketmodule.base;

public class LogUtil {

	public static void log(String s) {
	}
}
