/*
 * Names the two forms raw content can take: a string or a byte array.
 */
package org.xx.armory.bindings;

/**
 * 原始内容数据类型。
 */
public enum RawContentType {

    STRING,

    BYTES;
}
