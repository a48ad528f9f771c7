/*
 * Stores the fields of one file entry as the constructor receives them and returns them through
 * final getters, so a subclass can add members but cannot change these answers. Unlike
 * BasicDirectoryObject, it defines no equals or hashCode, so instances compare by identity. The
 * name, strings, date and attribute set are stored without checks and may be null.
 */
package org.xx.armory.vfs.impl;

import java.util.Date;
import java.util.Set;

import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;

/**
 * 文件对象缺省实现。
 */
public class BasicFileObject implements FileObject {

    private final long id;
    private final long fileType;
    private final long objectId;
    private final String name;
    private final long size;
    private final String description;
    private final String summary;
    private final Date lastWriteTime;
    private final Set<FileObjectAttr> attrs;
    private final long parentId;

    /**
     * objectId comes before fileType, the reverse of the field order. The Date and Set references
     * are kept as passed, so later changes by the caller show through the getters.
     */
    public BasicFileObject(long id, long objectId, long fileType, String name,
            long size, String description, String summary, Date lastWriteTime,
            Set<FileObjectAttr> attrs, long parentId) {
        super ();
        this.id = id;
        this.objectId = objectId;
        this.fileType = fileType;
        this.name = name;
        this.size = size;
        this.description = description;
        this.summary = summary;
        this.lastWriteTime = lastWriteTime;
        this.attrs = attrs;
        this.parentId = parentId;
    }

    /**
     * @see FileObject#getId()
     */
    @Override
    public final long getId() {
        return id;
    }

    /**
     * @see FileObject#getFileType()
     */
    @Override
    public final long getFileType() {
        return fileType;
    }

    /**
     * @see FileObject#getObjectId()
     */
    @Override
    public final long getObjectId() {
        return objectId;
    }

    /**
     * @see FileObject#getSize()
     */
    @Override
    public final long getSize() {
        return size;
    }

    /**
     * @see FileObject#getName()
     */
    @Override
    public final String getName() {
        return name;
    }

    /**
     * @see FileObject#getDescription()
     */
    @Override
    public final String getDescription() {
        return description;
    }

    /**
     * @see FileObject#getSummary()
     */
    @Override
    public final String getSummary() {
        return summary;
    }

    /**
     * @see FileObject#getLastWriteTime()
     */
    @Override
    public final Date getLastWriteTime() {
        return lastWriteTime;
    }

    /**
     * @see FileObject#getAttrs()
     */
    @Override
    public final Set<FileObjectAttr> getAttrs() {
        // Returns the stored set itself, so if that set is mutable, callers can change this
        // object's attributes through it.
        return attrs;
    }

    /**
     * @see FileObject#getParentId()
     */
    @Override
    public final long getParentId() {
        return parentId;
    }

}
