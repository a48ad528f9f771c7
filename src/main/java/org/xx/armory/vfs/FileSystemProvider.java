package org.xx.armory.vfs;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableLong;

public interface FileSystemProvider {

    /**
     * Limits on name, description and summary lengths for providers to enforce.
     */
    static final int MAX_NAME_SIZE = 200;
    static final int MAX_DESCRIPTION_SIZE = 200;
    static final int MAX_SUMMARY_SIZE = 2000;

    /**
     * The int results appear to be counts of affected rows; the declarations alone do not confirm
     * that.
     */
    int delete(long parentId, long id);

    int delete(long parentId, long id, String name, long objectId);

    int delete(long id);

    FileObject load(long parentId, long id, String name, long objectId);

    FileObject load(long id);

    void readContent(long id, ContentHandler handler) throws IOException;

    void writeContent(long id, ContentHandler handler) throws IOException;

    List<FileObject> load(long parentId, long objectId, long fileType,
            Set<FileObjectAttr> include);

    List<DirectoryObject> loadDirectories(long parentId, long objectId,
            long parentObjectId);

    /**
     * The new id is returned through the MutableLong argument.
     */
    int create(MutableLong id, long parentId, long objectId, String name,
            Date lastWriteTime, String description, String summary, long size,
            Set<FileObjectAttr> attrs);

    int update(long id, String name, Date lastWriteTime, String description,
            String summary, Set<FileObjectAttr> attrs);

    int move(long id, long newParentId);

    String getFullName(long id);

}
