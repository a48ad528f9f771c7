/*
 * Declares storage operations for file entries, addressed either by id or by object id, file type,
 * name and parent id. Content passes through a ContentHandler callback. Directories are listed as
 * DirectoryObject and files as FileObject.
 */
package org.xx.armory.vfs;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableLong;

public interface FileSystemProvider {

    /**
     * Length limits for names, descriptions and summaries. Interface fields are implicitly public,
     * static and final.
     */
    static final int MAX_NAME_SIZE = 200;
    static final int MAX_DESCRIPTION_SIZE = 200;
    static final int MAX_SUMMARY_SIZE = 2000;

    /**
     * The int results are counts of affected rows.
     */
    int delete(long objectId, long fileType);

    int delete(long objectId, long fileType, String name, long parentId);

    int delete(long id);

    FileObject load(long objectId, long fileType, String name, long parentId);

    FileObject load(long id);

    void readContent(long id, ContentHandler handler) throws IOException;

    void writeContent(long id, ContentHandler handler) throws IOException;

    List<FileObject> load(long objectId, long fileType, long parentId,
            Set<FileObjectAttr> include);

    List<DirectoryObject> loadDirectories(long objectId, long fileType,
            long parentId);

    /**
     * The return value is the row count, so the new entry's id is handed back through the
     * MutableLong holder.
     */
    int create(MutableLong id, long objectId, long fileType, String name,
            Date lastWriteTime, String description, String summary, long parentId,
            Set<FileObjectAttr> attrs);

    int update(long id, String name, Date lastWriteTime, String description,
            String summary, Set<FileObjectAttr> attrs);

    int move(long id, long newParentId);

    String getFullName(long id);

}
