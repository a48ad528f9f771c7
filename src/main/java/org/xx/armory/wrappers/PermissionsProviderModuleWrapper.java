/*
 * Enforces route permissions before service methods run. During init, if the context has no
 * UserPermProvider and providerName is "oracle", it builds an Oracle-backed provider wired to the
 * context's SessionFactory and registers it under "user-perm-provider." plus the wrapper's name.
 * On each call it reads the route stored in the context under "__route__". When that route lists
 * permission codes, the call proceeds only if a provider exists, a token exists and the provider
 * permits the token's user id for those codes.
 */
package org.xx.armory.wrappers;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.UserPermProvider;
import org.xx.armory.security.impl.OracleUserPermProvider;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;
import org.xx.armory.services.ServiceNotAccessibleException;
import org.xx.armory.web.dispatchers.routing.Route;

/**
 * module wrapper based on {@link org.xx.armory.security.UserPermProvider}.
 */
public class PermissionsProviderModuleWrapper extends AbstractModuleWrapper implements ModuleWrapper {

    private Log logger = LogFactory.getLog(PermissionsProviderModuleWrapper.class);

    private String providerName;

    @Override
    public final void init(final ServiceContext sctx) throws ServiceException {
        UserPermProvider up = sctx.find(UserPermProvider.class);
        if (up == null) {
            // Only the exact lower-case name "oracle" builds a provider; otherwise up stays null
            // and that null is what gets passed to put.
            if ("oracle".equals(providerName)) {
                up = new OracleUserPermProvider();
                ((DbContext) up).setSessionFactory(sctx.find(SessionFactory.class));
            }
            sctx.put("user-perm-provider." + getName(), up);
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

        final UserPermProvider up = sctx.find(UserPermProvider.class);
        if (up == null) {
            // A missing provider is only logged here; it blocks just the calls whose route
            // requires permissions.
            logger.warn("Cannot find UserPermProvider");
        }
        final Route route = (Route) sctx.get("__route__");
        // No route, or a route with no permission codes, means no check at all.
        final int[] perms = route == null ? new int[0] : route.getPermissions();
        if (perms.length > 0) {
            final AuthenticationToken token = sctx.getToken();
            if (up == null) {
                // All three failure cases throw the same exception, so the caller cannot tell
                // which check failed.
                throw new ServiceNotAccessibleException();
            } else if (token == null) {
                throw new ServiceNotAccessibleException();
            } else if (!up.isPermitted(token.getUserId(), perms)) {
                throw new ServiceNotAccessibleException();
            }
        }
        return chain.executeMethod(module, method, args, sctx);
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * user permissions provider name, may be null, specify available provider name, only "oracle" for now.
     *
     * @param providerName available provider name to set.
     */
    public void setProviderName(final String providerName) {
        this.providerName = providerName;
    }
}
