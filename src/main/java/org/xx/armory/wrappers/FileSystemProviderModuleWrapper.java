/*
 * Supplies a virtual file system to service modules. During init, if the context has no
 * FileSystemProvider and providerName is "oracle", it builds an Oracle-backed provider wired to
 * the context's SessionFactory and registers it under "file-system-provider." plus the wrapper's
 * name. That path needs a SessionFactory in the context before this init runs. On each call,
 * modules implementing VFSContext receive the context's provider before the chain continues.
 */
package org.xx.armory.wrappers;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;
import org.xx.armory.vfs.FileSystemProvider;
import org.xx.armory.vfs.VFSContext;
import org.xx.armory.vfs.impl.OracleFileSystemProvider;

/**
 * module wrapper based on {@link org.xx.armory.vfs.FileSystemProvider}.
 */
public class FileSystemProviderModuleWrapper extends AbstractModuleWrapper implements ModuleWrapper {

    private Log logger = LogFactory.getLog(FileSystemProviderModuleWrapper.class);

    private String providerName;

    @Override
    public final void init(final ServiceContext sctx) throws ServiceException {
        FileSystemProvider vfs = sctx.find(FileSystemProvider.class);
        if (vfs == null) {
            // The name must match "oracle" exactly and in lower case; for any other value,
            // including null, vfs stays null and that null is what the next line passes to put.
            if ("oracle".equals(providerName)) {
                vfs = new OracleFileSystemProvider();
                ((DbContext) vfs).setSessionFactory(sctx.find(SessionFactory.class));
            }
            sctx.put("file-system-provider." + getName(), vfs);
        }
    }

    @Override
    public Object wrap(final Object module, final Method method, final Object[] args, final WrapperChain chain,
                       final ServiceContext sctx) {
        Validators.notNull(module, "module");
        Validators.notNull(method, "method");
        Validators.notNull(args, "args");
        Validators.notNull(chain, "chain");
        Validators.notNull(sctx, "sctx");

        // The provider is looked up on each call; modules that are not VFSContext are passed on
        // unchanged.
        if (module instanceof VFSContext) {
            ((VFSContext) module).setVFS(sctx.find(FileSystemProvider.class));
        }
        return chain.executeMethod(module, method, args, sctx);
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * file system provider name, may be null, specify available provider name, only "oracle" for now.
     *
     * @param providerName available provider name to set.
     */
    public void setProviderName(final String providerName) {
        this.providerName = providerName;
    }
}
