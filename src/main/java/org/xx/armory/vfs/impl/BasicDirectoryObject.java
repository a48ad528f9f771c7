/*
 * Immutable holder for one directory entry whose equality and hash depend only on id. Two
 * instances with the same id are equal even if their names or counts differ, so sets and maps
 * treat them as one directory.
 */
package org.xx.armory.vfs.impl;

import org.xx.armory.commons.Validators;
import org.xx.armory.vfs.DirectoryObject;

public final class BasicDirectoryObject implements DirectoryObject {

    private final long id;

    private final String name;

    private final long fileType;

    private final long objectId;

    private final long parentId;

    private final long fileCount;

    /**
     * The parameter order differs from the field order: objectId comes before fileType, and count
     * is stored as fileCount.
     */
    public BasicDirectoryObject(long id, String name, long objectId, long fileType, long parentId, long count) {
        super ();
        this.id = id;
        // Only the name passes through Validators.checkString; every other value is stored as
        // given.
        this.name = Validators.checkString(name);
        this.fileType = fileType;
        this.objectId = objectId;
        this.parentId = parentId;
        this.fileCount = count;
    }

    /**
     * @see org.xx.armory.vfs.DirectoryObject#getId()
     */
    @Override
    public long getId() {
        return id;
    }

    /**
     * @see org.xx.armory.vfs.DirectoryObject#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @see org.xx.armory.vfs.DirectoryObject#getFileType()
     */
    @Override
    public long getFileType() {
        return fileType;
    }

    /**
     * @see org.xx.armory.vfs.DirectoryObject#getObjectId()
     */
    @Override
    public long getObjectId() {
        return objectId;
    }

    /**
     * @see org.xx.armory.vfs.DirectoryObject#getParentId()
     */
    @Override
    public long getParentId() {
        return parentId;
    }

    /**
     * @see org.xx.armory.vfs.DirectoryObject#getFileCount()
     */
    @Override
    public long getFileCount() {
        return fileCount;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its halves. For example, id 0x100000002
        // gives 1 ^ 2 = 3, the same result as Long.hashCode.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also rejects null. Because the class is final, no subclass can make equality
        // asymmetric.
        if (!(obj instanceof BasicDirectoryObject))
            return false;
        BasicDirectoryObject other = (BasicDirectoryObject) obj;
        return id == other.id;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "BasicDirectoryObject {id = " + id + "}";
    }

}
