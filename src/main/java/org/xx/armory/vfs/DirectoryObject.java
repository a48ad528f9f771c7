package org.xx.armory.vfs;

/**
 * 目录对象<p>目录对象只提供了必要信息。
 *
 *
 */
public interface DirectoryObject {

    /**
     * 获取目录对象的ID。
     *
     * @return
     */
    long getId();

    /**
     * 获取目录的名字。
     *
     * @return
     */
    String getName();

    /**
     * 获取目录的文件类型
     *
     * @return
     */
    long getFileType();

    /**
     * 获取目录的区域（Object）ID
     *
     * @return
     */
    long getObjectId();


    /**
     * 获取父目录的ID。<p>
     * 顶级目录的父目录ID为0。
     */
    long getParentId();

    /**
     * 包含子对象的个数。
     * @return
     */
    long getFileCount();

}
