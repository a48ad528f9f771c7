package org.xx.armory.vfs;

import java.util.Date;
import java.util.Set;

public interface FileObject {
    /**
     * Unlike DirectoryObject, these methods carry no descriptions; NullFileObject returns 0 for
     * each id.
     */
    long getId();

    long getFileType();

    long getObjectId();
    
    /**
     * 文件的大小
     * @return
     */
    long getSize();

    /**
     * 文件的名字
     * @return
     */
    String getName();

    /**
     * 文件的说明
     * @return
     */
    String getDescription();

    /**
     * 文件的摘要
     * @return
     */
    String getSummary();

    /**
     * 文件的最后写入时间
     * @return
     */
    Date getLastWriteTime();

    /**
     * 文件的属性
     * @return
     */
    Set<FileObjectAttr> getAttrs();

    /**
     * 文件所在的目录ID。
     * @return
     * @see FileObjectAttr#SUB_DIRECTORY
     */
    long getParentId();

}
