package com.amazon.whisperlink.util;

import org.apache.thrift.TEnum;

/**
 * Thrift enums whose values are bits, combined into an int bit field.
 */
public class ThriftEnumBitFieldUtil {

    public static int newBitfield(TEnum... values) {
        int bitfield = 0;
        for (TEnum value : values) {
            bitfield |= value.getValue();
        }
        return bitfield;
    }

    public static boolean contains(int bitfield, TEnum value) {
        return (bitfield & value.getValue()) == value.getValue();
    }

    public static boolean isEmpty(int bitfield) {
        return bitfield == 0;
    }
}
