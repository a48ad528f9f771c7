package org.xx.armory.web.modules;

import org.xx.armory.bindings.ParamName;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileSystemProvider;
import org.xx.armory.vfs.impl.NullFileObject;

/**
 * 
 * A simple service just to fetch VFS content.
 * 
 */

public final class VFSService {
    /**
     * Get content.
     * 
     * @param hashId hash id calculated by file name and id
     * @param fileId id of the file
     * @param sctx service context providing the file system
     * @return {@link NullFileObject#INSTANCE} if the file does not exist or the hash id does not match
     */

    public final FileObject get(@ParamName("hashId") String hashId, @ParamName("fileId") long fileId, ServiceContext sctx) {
        // A null return from load is treated as a missing file.
        FileObject fo = sctx.find(FileSystemProvider.class).load(fileId);
        if (fo == null) { return NullFileObject.INSTANCE; }
        // The hash of name and id must match, so the file id alone is not enough to fetch content.
        if (MiscUtils.uniqueHash(fo.getName(), fo.getId()).equals(hashId)) { return fo; }
        return NullFileObject.INSTANCE;
    }
}
