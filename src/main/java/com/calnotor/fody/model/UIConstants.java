/*
 * Holds ADDRESS_KEY, a public static, non-final, shared string value.
 */
package com.calnotor.fody.model;

public class UIConstants {

    public static String ADDRESS_KEY = "address key";

    public UIConstants() {
    }
}
