/*
 * Holds a session factory and lazily builds one instance of each requested Dao class, handing each
 * new Dao the factory held at the moment it is built. setSessionFactory must therefore run before
 * the first getDao. A Dao that is already cached keeps the factory it was given, even if the
 * service's factory changes later.
 */
package org.xx.armory.services;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.xx.armory.commons.ClassOperationException;
import org.xx.armory.db.Dao;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;

/**
 * 由{@link AbstractService}所派生的类代表想应用服务中的业务处理逻辑。 业务逻辑的实际执行时通过调用各个数据访问对象({@link Dao})的方法实现的；
 * {@link AbstractService}类包含了一个内部缓存机制，以有效地管理各个 数据访问对象的实例。
 *
 */
public abstract class AbstractService implements DbContext {

    private SessionFactory sessionFactory;
    /**
     * Keyed by the requested class. Values are stored as DbContext and cast back to the requested
     * type in getDao.
     */
    private ConcurrentMap<Class<? extends DbContext>, DbContext> daoCache = new ConcurrentHashMap<Class<? extends DbContext>, DbContext>();

    /**
     * 构造{@link AbstractService}。
     */
    protected AbstractService() {
        super();
    }

    /**
     * @see org.xx.armory.db.DbContext#getSessionFactory()
     */
    @Override
    public final SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * @see org.xx.armory.db.DbContext#setSessionFactory(org.xx.armory.db.SessionFactory)
     */
    @Override
    public final void setSessionFactory(SessionFactory sessionFactory) {
        // This check runs only when assertions are enabled. Otherwise a null is stored and handed
        // to every Dao created afterwards.
        assert sessionFactory != null;
        this.sessionFactory = sessionFactory;
    }

    /**
     * 获取一个{@link Dao}，其实现类的类型由参数daoClass指定。 如果在内部缓存中已经存在一个与daoClass相同类型的{@link Dao}实例，
     * 那么类型相同的唯一实例将被返回；否则就位daoClass创建一个实例并缓存。
     *
     * @param daoClass
     *            指定将要创建的{@link Dao}的类型。
     * @return 创建的{@link Dao}对象。
     */
    protected final <T extends Dao> T getDao(Class<T> daoClass) {
        T ret = daoClass.cast(daoCache.get(daoClass));
        if (ret == null) {
            ret = createDao(daoClass);
            // When two threads miss at once, both build a Dao and putIfAbsent keeps only the first
            // in the cache, yet each caller returns the instance it built.
            daoCache.putIfAbsent(daoClass, ret);
        }
        return ret;
    }

    /**
     * 内部调用的辅助方法。
     *
     * @param daoClass
     * @return
     */
    private <T extends Dao> T createDao(Class<T> daoClass) {
        Dao dao;
        try {
            // newInstance needs an accessible no-argument constructor. Any reflective failure is
            // rethrown as ClassOperationException naming daoClass.
            dao = daoClass.newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new ClassOperationException(
                    "Cannot create class", daoClass, ex);
        }
        dao.setSessionFactory(sessionFactory);
        return daoClass.cast(dao);
    }

}
