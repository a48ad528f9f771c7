/*
 * Provides one shared FileObject with zero ids and size, empty strings, no attributes and a null
 * write time, for places that need a FileObject when there is none. The private constructor keeps
 * INSTANCE the only instance.
 */
package org.xx.armory.vfs.impl;

import java.util.Date;
import java.util.EnumSet;

import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;

/**
 * 虚拟的文件对象。
 *
 */
public final class NullFileObject implements FileObject {

    public static final FileObject INSTANCE = new NullFileObject();

    private NullFileObject() {
        // nothing at all
    }

    /**
     * @see org.xx.armory.vfs.FileObject#getId()
     */
    @Override
    public long getId() {
        return 0L;
    }

    /**
     * @see org.xx.armory.vfs.FileObject#getFileType()
     */
    @Override
    public long getFileType() {
        return 0L;
    }

    /**
     * @see org.xx.armory.vfs.FileObject#getObjectId()
     */
    @Override
    public long getObjectId() {
        return 0L;
    }

    /**
     * @see org.xx.armory.vfs.FileObject#getSize()
     */
    @Override
    public long getSize() {
        return 0L;
    }

    /**
     * @see org.xx.armory.vfs.FileObject#getName()
     */
    @Override
    public String getName() {
        return "";
    }

    /**
     * @see org.xx.armory.vfs.FileObject#getDescription()
     */
    @Override
    public String getDescription() {
        return "";
    }

    /**
     * @see org.xx.armory.vfs.FileObject#getSummary()
     */
    @Override
    public String getSummary() {
        return "";
    }

    /**
     * @see org.xx.armory.vfs.FileObject#getLastWriteTime()
     */
    @Override
    public Date getLastWriteTime() {
        // This is the only getter here that returns null, so callers reading the date must check
        // for it.
        return null;
    }

    /**
     * @see org.xx.armory.vfs.FileObject#getAttrs()
     */
    @Override
    public EnumSet<FileObjectAttr> getAttrs() {
        // The covariant return type narrows to EnumSet. A new empty set is built on every call, so
        // changing one does not affect later calls.
        return EnumSet.noneOf(FileObjectAttr.class);
    }

    /**
      * @see org.xx.armory.vfs.FileObject#getParentId()
     */
    @Override
    public long getParentId() {
        return 0L;
    }

}
