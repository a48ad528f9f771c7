package org.json;

/**
 * Implemented by enums that carry a numeric code; Converter finds constants by value(), not by
 * ordinal.
 */
public interface ValueEnum {
    /**
     * 获取枚举代表的数值。
     * 
     * @return 枚举代表的数值
     */
    int value();

    /**
     * 获取枚举代表的长整形数值。
     * 
     * @return 枚举代表的长整形数值
     */
    long longValue();
}
