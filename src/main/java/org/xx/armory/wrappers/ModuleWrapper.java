package org.xx.armory.wrappers;

import java.lang.reflect.Method;

import org.xx.armory.commons.Validators;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;

/**
 * module wrapper.
 */
public interface ModuleWrapper {

    /**
     * return the name of this wrapper.
     *
     * @return the name
     */
    String getName();

    /**
     * return the description of this wrapper.
     *
     * @return the description
     */
    String getDescription();

    /**
     * initialize wrapper.
     *
     * @param ctx the service context
     * @throws ServiceException initialize failed
     */
    void init(ServiceContext ctx) throws ServiceException;

    /**
     * method wrapper.
     *
     * @param module the service module instance
     * @param method the service module method
     * @param args   method arguments
     * @param chain  wrapper chain
     * @param sctx   the service context
     * @return result object
     */
    default Object wrap(final Object module, final Method method, final Object[] args, final WrapperChain chain,
                        final ServiceContext sctx) {
        // All arguments must be non-null; by default the wrapper adds nothing and just continues
        // the chain.
        Validators.notNull(module, "module");
        Validators.notNull(method, "method");
        Validators.notNull(args, "args");
        Validators.notNull(chain, "chain");
        Validators.notNull(sctx, "sctx");

        return chain.executeMethod(module, method, args, sctx);
    }
}
