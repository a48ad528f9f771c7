/*
 * Base for DAOs that keeps the session factory it was given and the last row id recorded through
 * setLastRowId. It offers typed views of that id and a helper that closes a session while
 * discarding any exception.
 */
package org.xx.armory.db;

/**
 * 统一实现 {@code org.xx.armory.db.Dao} 接口的基类。
 *
 */

public abstract class AbstractDao implements Dao {

	private SessionFactory sessionFactory;

	private Object lastRowId;

	protected AbstractDao() {

	}

	@Override
	public final SessionFactory getSessionFactory() {

		return sessionFactory;
	}

	@Override
	public final void setSessionFactory(SessionFactory sessionFactory) {

		// With assertions enabled a second call fails; without them the factory is simply
		// replaced.
		assert this.sessionFactory == null;
		this.sessionFactory = sessionFactory;
	}

	public final Object getLastRowId() {

		return lastRowId;
	}

	public final long getLastRowLongId() {

		// A Number is narrowed with longValue, so 12.9 gives 12. A String that does not parse
		// (such as "abc"), null, or any other type gives 0.
		if (lastRowId instanceof Number) {
			return ((Number) lastRowId).longValue();
		} else if (lastRowId instanceof String) {
			try {
				return Long.parseLong((String) lastRowId);
			} catch (NumberFormatException ex) {
				return 0L;
			}
		} else {
			return 0L;
		}
	}

	public final String getLastRowStringId() {

		return lastRowId == null ? "" : String.valueOf(lastRowId);
	}

	public final void setLastRowId(Object lastRowId) {

		this.lastRowId = lastRowId;
	}

	protected final void closeQuietly(Session session) {

		if (session == null) {
			return;
		}

		try {
			session.close();
		} catch (Exception ignore) {
		}

	}
}
