/*
 * Gives each file attribute a distinct single-bit value (1, 2 and 16), so several attributes can
 * be OR-ed into one long through value().
 */
package org.xx.armory.vfs;

public enum FileObjectAttr {
    /**
     * 只读文件
     */
    READONLY(0x0001),
    /**
     * 隐藏文件
     */
    HIDDEN(0x0002),
    /**
     * 子目录
     */
    SUB_DIRECTORY(0x0010);

    private long value;

    private FileObjectAttr(long value) {
        this.value = value;
    }

    public final long value() {
        return this.value;
    }
}
