package org.xx.armory.services;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.xx.armory.commons.ClassOperationException;
import org.xx.armory.db.DbContext;

/**
 * 由{@link AggregatedService}派生的类拥有获取其它{@link AbstractService}对象的能力；
 * 这种能力可以用于降低各个{@link AbstractService}派生类之间的耦合度。
 *
 * <p>
 * {@link AggregatedService}中缓存的{@link AbstractService}对象的上限是 {@link AggregatedService#MAX_FAN_OUT}。
 *
 */
public abstract class AggregatedService extends AbstractService implements DbContext {

    /**
     * Upper bound on distinct service classes one aggregate may cache.
     */
    private static final int MAX_FAN_OUT = 7;

    /* 内部缓存 */
    private ConcurrentMap<Class<? extends DbContext>, DbContext> serviceCache = new ConcurrentHashMap<Class<? extends DbContext>, DbContext>();

    /**
     * 构造{@link AggregatedService}的实例。
     */
    protected AggregatedService() {
        super();
    }

    /**
     * 获取{@link AbstractService}的唯一实例；该实例的类型由service引用指定。 如果内部缓存中已经存在一个类型相同的该唯一实例，
     * 则将其返回；否则，用service指向的类型创建一个新的实例并放入内部缓存。
     * 
     * @param serviceClass
     *            要创建实例的类型
     * @return 指定类型的实例
     */
    protected final <T extends AbstractService> T getService(Class<T> serviceClass) {
        T ret = serviceClass.cast(serviceCache.get(serviceClass));
        if (ret == null) {
            // The check and the insert are not atomic, so concurrent misses can each pass at six
            // entries and push the cache past seven; from seven on any new class fails.
            if (serviceCache.size() >= MAX_FAN_OUT) {
                throw new RuntimeException("Too many services.");
            }
            ret = createService(serviceClass);
            // A racing thread may already have stored an instance; this caller still returns the
            // one it just built.
            serviceCache.putIfAbsent(serviceClass, ret);
        }
        return ret;
    }

    /**
     * 内部调用的辅助方法。
     *
     * @param serviceClass
     * @return
     * @throws ClassOperationException
     *             如果由于任何原因而导致无法创建serviceClass指向的类的实例，则将抛出该类型的异常。
     */
    private <T extends DbContext> T createService(Class<T> serviceClass) {
        T ret;
        try {
            ret = serviceClass.newInstance();
            // A child service shares this service's session factory as it was when the child was
            // created.
            ret.setSessionFactory(getSessionFactory());
            return ret;
        } catch (ReflectiveOperationException ex) {
            throw new ClassOperationException(
                    "Cannot create class", serviceClass, ex);
        }
    }

}
