/*
 * Removes every hyphen from a number, so "123-456" becomes "123456"; a null input throws.
 */
package com.weltano.btproxy.common;

public class CallNumberUtils {

    public final static String handleNum(String num) {
        return  num.replace("-", "");
    }
}
