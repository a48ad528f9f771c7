/*
 * Makes a database available to service modules. During init it looks for a DataSource and a
 * SessionFactory in the service context. For each one it does not find, it builds one from the
 * configured connection properties and registers it under a key that carries this wrapper's name.
 * On each call to a DbContext module, wrap hands over the context's session factory. If the method
 * carries @Transaction, wrap also runs it between begin, commit and end. wrap relies on init
 * having run first, because it only looks the factory up.
 */
package org.xx.armory.wrappers;

import java.lang.reflect.Method;

import javax.sql.DataSource;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.impl.BasicSessionFactory;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;
import org.xx.armory.services.Transaction;

/**
 * database {@link SessionFactory} module wrapper.
 */
public class BasicSessionFactoryModuleWrapper extends AbstractModuleWrapper implements ModuleWrapper {

    /**
     * These connection settings are read only when init has to build its own data source; a
     * DataSource already in the context takes precedence and they are ignored.
     */
    private String driverClassName;
    private String username;
    private String password;
    private String url;
    private String alias;

    @Override
    public final void init(final ServiceContext sctx) throws ServiceException {
        DataSource ds = sctx.find(DataSource.class);
        if (ds == null) {
            final BasicDataSource nds = new BasicDataSource();
            nds.setAlias(alias);
            nds.setDriverClassName(driverClassName);
            nds.setUrl(url);
            nds.setUsername(username);
            nds.setPassword(password);
            nds.setPoolSize(0);
            // The key carries the wrapper's name, so a wrapper named "db" stores it as
            // "basic-data-source.db".
            sctx.put("basic-data-source." + getName(), nds);
            ds = nds;
        }

        SessionFactory factory = sctx.find(SessionFactory.class);
        if (factory == null) {
            factory = BasicSessionFactory.newInstance();
            // The factory is bound to whichever data source was found or just built above.
            factory.setDataSource(ds);
            sctx.put("basic-session-factory." + getName(), factory);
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

        if (module instanceof DbContext) {
            // The factory is looked up on every call rather than cached, so the module gets
            // whatever the context holds at call time.
            final SessionFactory factory = sctx.find(SessionFactory.class);
            ((DbContext) module).setSessionFactory(factory);

            final Transaction transAnno = method.getAnnotation(Transaction.class);
            if (transAnno != null) {
                factory.beginTransaction(false);
                // Commit is reached only when the wrapped method returns normally. If it throws,
                // the commit is skipped, endTransaction still runs in finally, and the exception
                // propagates.
                try {
                    final Object ret = chain.executeMethod(module, method, args, sctx);
                    factory.commitTransaction();
                    return ret;
                } finally {
                    factory.endTransaction();
                }
            }
            // A DbContext method without @Transaction receives the factory but runs with no
            // transaction started here.
            return chain.executeMethod(module, method, args, sctx);
        }

        return chain.executeMethod(module, method, args, sctx);
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    /**
     * Loading the class makes a misspelled driver fail when the property is set rather than at
     * first connection. The ClassNotFoundException is rethrown as IllegalArgumentException. An
     * empty name skips the check.
     */
    public void setDriverClassName(final String driverClassName) {
        this.driverClassName = Validators.checkString(driverClassName);
        if (!this.driverClassName.isEmpty()) {
            try {
                Class.forName(this.driverClassName);
            } catch (final ClassNotFoundException ex) {
                throw new IllegalArgumentException("invalid driver class: " + this.driverClassName, ex);
            }
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = Validators.checkString(username);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = Validators.checkString(password);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = Validators.checkString(url);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = Validators.checkString(alias);
    }
}
