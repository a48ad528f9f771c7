/*
 * Runs one reflective call through a sequence of ModuleWrapper objects and then invokes the target
 * method on the module. Each call to executeMethod takes the wrapper at the current index,
 * advances the index and passes the chain itself to that wrapper. A wrapper that calls
 * executeMethod on the chain it receives therefore reaches the next wrapper. When the wrappers are
 * used up, the method is invoked and its result returns back up through them. The index is never
 * reset, so each instance serves a single call. Failures from the reflective call are rethrown as
 * ServiceException.
 */
package org.xx.armory.wrappers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;

/**
 * 顺序执行<code>ModuleWrapper</code>，保证一次调用中每个<code>ModuleWrapper</code>都只执行一次/不执行。
 * 这个类以一种很简单的方式来维护前置操作和异常处理。在多线程时可能停止工作，所以应该每次执行都重新实例化。
 *
 * 希望能够顺序执行所有wrapper，即使中间有异常跳出，也有可能部分执行。
 * 
 */
public final class WrapperChain {

	private Log logger = LogFactory.getLog(WrapperChain.class);

	private ModuleWrapper[] moduleWrappers;

	/**
	 * Position of the next wrapper to run; it only grows, from 0 up to moduleWrappers.length.
	 */
	private int wrapperIndex;

	/**
	 * 创建实例。
	 * 
	 * @param moduleWrappers
	 *            所有<code>ModuleWrapper</code>
	 */
	@SafeVarargs
	public WrapperChain(ModuleWrapper... moduleWrappers) {
		// An explicit null array becomes an empty one, so the first executeMethod goes straight to
		// the method.
		this.moduleWrappers = moduleWrappers == null ? new ModuleWrapper[0] : moduleWrappers;
		wrapperIndex = 0;
	}

	/**
	 * 依次调用所有<code>{@link ModuleWrapper#init}</code>方法。
	 * 
	 * @param sctx 执行上下文
	 */
	public final void initAll(ServiceContext sctx) {
		Validators.notNull(sctx, "sctx");
		for (int i = 0; i < moduleWrappers.length; i++) {
			moduleWrappers[i].init(sctx);
		}
	}

	/**
	 * 执行{@link ModuleWrapper#wrap}。
	 * 
	 * @param module 模块对象
	 * @param method 请求的方法
	 * @param args 请求的方法的参数
	 * @param sctx 执行上下文
	 * @return wrappers的返回结果
	 */
	public final Object executeMethod(Object module, Method method, Object[] args, ServiceContext sctx) {
		Validators.notNull(module, "module");
		Validators.notNull(method, "method");
		Validators.notNull(sctx, "sctx");
		// A null argument array is replaced by an empty one, so wrappers never see null and a
		// no-argument method can still be invoked.
		if (args == null) {
			args = new Object[0];
		}
		if (wrapperIndex < moduleWrappers.length) {
			// The index moves on before wrap runs, so a nested executeMethod call made by this
			// wrapper picks the next wrapper. With two wrappers: the first call runs wrapper 0
			// (index 1), the nested call runs wrapper 1 (index 2), and the next nested call
			// invokes the method.
			ModuleWrapper wrapper = moduleWrappers[wrapperIndex++];
			return wrapper.wrap(module, method, args, this, sctx);
		} else {
			try {
				return method.invoke(module, args);
			} catch (InvocationTargetException ex) {
				// A ServiceException of the module (e.g. not found, not accessible) passes as is.
				if (ex.getCause() instanceof ServiceException) {
					throw (ServiceException) ex.getCause();
				} else if (ex.getCause() != null) {
					// Any other cause is wrapped, so callers only ever catch ServiceException.
					throw new ServiceException(ex.getCause());
				} else {
					throw new ServiceException(ex.getMessage());
				}
			} catch (ReflectiveOperationException ex) {
				// Reflection failures such as an inaccessible method are wrapped the same way.
				throw new ServiceException(ex);
			}
		}
	}
}
