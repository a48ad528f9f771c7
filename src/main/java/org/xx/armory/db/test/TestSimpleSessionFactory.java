/*
 * Tests the session factory and its sessions against an in-memory Derby database. The database is
 * created once per class and dropped at the end. Before each test it gets fresh tables CUSTOMERS,
 * ORDERS and PHOTOS, the Java procedure UPDATE_ORDER, seed rows and the sequence SA_ID, and after
 * each test all of these are dropped. Because the tables are recreated, identity columns restart
 * at 1 in every test, and the assertions rely on those ids. Each test builds its own factory,
 * points it at the shared data source, and closes the factory in a finally block.
 */
package org.xx.armory.db.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.impl.BasicSessionFactory;
import org.xx.armory.db.impl.BuiltinStringMapper;
import org.xx.armory.db.impl.TransactionRecorder;
import org.xx.armory.db.unittest.impl.DerbyDbUnitHelper;

public final class TestSimpleSessionFactory {
	/**
	 * Immutable holder that the anonymous mappers fill from an ORDERS row; fields a query does not
	 * select are passed as 0 or null.
	 */
	private static class Order {
		private long orderId;
		private long customerId;
		private String productName;
		private Date createDate;

		public Order(final long orderId, final long customerId, final String productName, final Date createDate) {
			this.orderId = orderId;
			this.customerId = customerId;
			this.productName = productName;
			this.createDate = createDate;
		}

		public long getOrderId() {
			return this.orderId;
		}

		public long getCustomerId() {
			return this.customerId;
		}

		public String getProductName() {
			return this.productName;
		}

		public Date getCreateDate() {
			return this.createDate;
		}
	}

	/**
	 * Holder for the ORDERS-to-CUSTOMERS join, with the customer name in place of the customer id.
	 */
	private static class Order2 {
		private String customerName;
		private String productName;
		private Date createDate;

		public Order2(final String customerName, final String productName, final Date createDate) {
			this.customerName = customerName;
			this.productName = productName;
			this.createDate = createDate;
		}

		public String getCustomerName() {
			return this.customerName;
		}

		public String getProductName() {
			return this.productName;
		}

		public Date getCreateDate() {
			return this.createDate;
		}
	}

	/**
	 * Built anew by init for each test and shared by the setup helpers, the teardown and every
	 * factory in that test.
	 */
	private DataSource dataSource;

	/**
	 * Loading the embedded driver registers it with DriverManager; create=true creates the
	 * in-memory database, whose connection is closed at once while the database stays in memory
	 * for the plain URL used later.
	 */
	@BeforeClass
	public static void initOnce() throws ClassNotFoundException, SQLException {
		BasicConfigurator.configure();
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
		DriverManager.getConnection("jdbc:derby:memory:testdb;create=true").close();
	}

	/**
	 * A successful drop=true is reported by Derby as an SQLException with state 08006, so only
	 * that state is swallowed and any other failure is rethrown.
	 */
	@AfterClass
	public static void destroyOnce() throws SQLException {
		try {
			DriverManager.getConnection("jdbc:derby:memory:testdb;drop=true");
		} catch (final SQLException e) {
			if (!"08006".equals(e.getSQLState())) {
				throw e;
			}
		}
	}

	/**
	 * Tables must exist before rows are inserted; the recorder is enabled and cleared only after
	 * all setup steps have run.
	 */
	@Before
	public void init() throws SQLException {
		this.dataSource = createDataSource();
		createTables(this.dataSource);
		createRows(this.dataSource);
		createSequences(this.dataSource);
		TransactionRecorder.enable();
		TransactionRecorder.clear();
	}

	/**
	 * Drops the schema before dumping the recorded transactions to standard error, then turns
	 * recording off so the next init starts it again.
	 */
	@After
	public void destroy() throws SQLException, UnsupportedEncodingException {
		destroyTables(this.dataSource);
		TransactionRecorder.dumpAll(System.err);
		TransactionRecorder.disable();
	}

	/**
	 * The URL has no create flag, so it only works after initOnce has created the in-memory
	 * database.
	 */
	private static DataSource createDataSource() throws SQLException {
		final BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
		dataSource.setUrl("jdbc:derby:memory:testdb");
		dataSource.setUsername("");
		dataSource.setPassword("");
		return dataSource;
	}

	/**
	 * All three tables and the procedure UPDATE_ORDER are created in one transaction and committed
	 * together.
	 */
	private static void createTables(final DataSource dataSource) throws SQLException {
		final Connection connection = dataSource.getConnection();
		connection.setAutoCommit(false);
		final Statement stmt = connection.createStatement();
		stmt.execute("CREATE TABLE CUSTOMERS ("
				+ "CUSTOMER_ID BIGINT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
				+ "CUSTOMER_NAME VARCHAR(200) " + ")");
		stmt.execute("CREATE TABLE ORDERS ("
				+ "ORDER_ID BIGINT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
				+ "CUSTOMER_ID BIGINT, " + "PRODUCT_NAME VARCHAR(200), " + "CREATE_DATE TIMESTAMP" + ")");
		stmt.execute("CREATE TABLE PHOTOS ("
				+ "P_ID BIGINT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
				+ "CONTENT BLOB" + ") ");
		// With PARAMETER STYLE JAVA the INOUT timestamp reaches updateOrder as a one-element
		// Timestamp array; EXTERNAL NAME is built from this class's name, so renaming the class or
		// updateOrder breaks the procedure.
		stmt.execute("CREATE PROCEDURE UPDATE_ORDER(IN ORDER_ID BIGINT, IN PRODUCT_NAME VARCHAR(200), "
				+ "INOUT CREATE_DATE TIMESTAMP) PARAMETER STYLE JAVA MODIFIES SQL DATA LANGUAGE JAVA "
				+ "EXTERNAL NAME '" + TestSimpleSessionFactory.class.getName() + ".updateOrder'");
		connection.commit();
		stmt.close();
		connection.close();
	}

	/**
	 * Runs in its own committed transaction after the rows are in place; destroyTables drops the
	 * sequence again.
	 */
	private static void createSequences(final DataSource dataSource) throws SQLException {
		final Connection connection = dataSource.getConnection();
		connection.setAutoCommit(false);
		final Statement stmt = connection.createStatement();
		stmt.execute("CREATE SEQUENCE SA_ID AS INT");
		connection.commit();
		stmt.close();
		connection.close();
	}

	private static void destroyTables(final DataSource dataSource) throws SQLException {
		final Connection connection = dataSource.getConnection();
		connection.setAutoCommit(false);
		final Statement stmt = connection.createStatement();
		stmt.execute("DROP TABLE ORDERS");
		stmt.execute("DROP TABLE CUSTOMERS");
		stmt.execute("DROP TABLE PHOTOS");
		// Derby requires RESTRICT on DROP SEQUENCE.
		stmt.execute("DROP SEQUENCE SA_ID RESTRICT");
		stmt.execute("DROP PROCEDURE UPDATE_ORDER");
		connection.commit();
		stmt.close();
		connection.close();
	}

	/**
	 * Customers are committed first, so Tom gets id 1 and Mike id 2. Orders 1 to 5 follow in
	 * insert order: customer 1 has pork, beef and vegetables, and customer 2 has pork and
	 * vegetables.
	 */
	private static void createRows(final DataSource dataSource) throws SQLException {
		final Connection connection = dataSource.getConnection();
		connection.setAutoCommit(false);
		PreparedStatement stmt = connection.prepareStatement("INSERT INTO CUSTOMERS " + "(CUSTOMER_NAME)"
				+ " VALUES (?)");
		stmt.setString(1, "Tom");
		stmt.executeUpdate();
		stmt.setString(1, "Mike");
		stmt.executeUpdate();
		connection.commit();
		stmt = connection.prepareStatement("INSERT INTO ORDERS " + "(CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE)"
				+ " VALUES (?, ?, ?)");
		stmt.setInt(1, 1);
		stmt.setString(2, "pork");
		stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils.createLocalDate(1992, 5, 23)));
		stmt.executeUpdate();
		stmt.setInt(1, 1);
		stmt.setString(2, "beef");
		stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils.createLocalDate(1993, 6, 5)));
		stmt.executeUpdate();
		stmt.setInt(1, 1);
		stmt.setString(2, "vegetables");
		stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils.createLocalDate(1993, 6, 15)));
		stmt.executeUpdate();
		stmt.setInt(1, 2);
		stmt.setString(2, "pork");
		// Only order 4 carries a time of day; testQuery's date filter depends on it lying on the
		// boundary day.
		stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils.createLocalDate(1993, 6, 10, 15, 23, 26)));
		stmt.executeUpdate();
		stmt.setInt(1, 2);
		stmt.setString(2, "vegetables");
		stmt.setTimestamp(3, DateTimeUtils.toTimestamp(DateTimeUtils.createLocalDate(1994, 11, 4)));
		stmt.executeUpdate();
		connection.commit();
		stmt.close();
		connection.close();
	}

	/**
	 * Creating and closing a factory needs no data source.
	 */
	@Test
	public void testCreateSessionFactory() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		assertNotNull(factory);
		MiscUtils.closeQuietly(factory);
	}

	/**
	 * Neither session is closed on its own; both are left to the factory's close in finally.
	 */
	@Test
	public void testCreateSession() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session1 = factory.newSession();
			assertNotNull(session1);
			assertFalse(session1.isReadonly());
			final Session session2 = factory.newReadonlySession();
			assertNotNull(session2);
			assertTrue(session2.isReadonly());
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	@Test
	public void testQuery() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newReadonlySession();
			// Mappers read columns by zero-based index in SELECT order, so index 0 is ORDER_ID and
			// index 3 is CREATE_DATE.
			final List<Order> rs1 = session.query(
					"SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE" + " FROM ORDERS" + " ORDER BY ORDER_ID",
					new Mapper<Order>() {
						@Override
						public Order execute(final DbRow row) {
							return new Order(row.getLong(0), row.getLong(1), row.getString(2), row.getDateTime(3));
						}
					});
			assertEquals(5, rs1.size());
			assertEquals(1, rs1.get(0).getOrderId());
			assertEquals(2, rs1.get(1).getOrderId());
			assertEquals(3, rs1.get(2).getOrderId());
			assertEquals(4, rs1.get(3).getOrderId());
			assertEquals(5, rs1.get(4).getOrderId());
			assertEquals(1, rs1.get(0).getCustomerId());
			assertEquals(1, rs1.get(1).getCustomerId());
			assertEquals(1, rs1.get(2).getCustomerId());
			assertEquals(2, rs1.get(3).getCustomerId());
			assertEquals(2, rs1.get(4).getCustomerId());
			assertEquals("pork", rs1.get(0).getProductName());
			assertEquals("beef", rs1.get(1).getProductName());
			assertEquals("vegetables", rs1.get(2).getProductName());
			assertEquals("pork", rs1.get(3).getProductName());
			assertEquals("vegetables", rs1.get(4).getProductName());

			// Each #name# placeholder is matched to the Parameter with that name, so the order of
			// the vararg parameters does not have to follow the SQL.
			final Parameter p21 = factory.newParameter("customer_id", ParameterType.INTEGER, 2).build();
			final Parameter p22 = factory.newParameter("create_date", ParameterType.DATETIME,
					DateTimeUtils.createLocalDate(1993, 6, 10)).build();
			final List<Order> rs2 = session
					.query("SELECT ORDER_ID, PRODUCT_NAME" + " FROM ORDERS"
							+ " WHERE CUSTOMER_ID = #customer_id#"
							+ " AND CREATE_DATE >= #create_date#" + " ORDER BY ORDER_ID", new Mapper<Order>() {
						@Override
						public Order execute(final DbRow row) {
							// Only two columns are selected, so the customer id is given as 0 and
							// the date as null.
							return new Order(row.getLong(0), 0, row.getString(1), null);
						}
					}, p21, p22);
			// Customer 2 owns orders 4 and 5; order 4 is stamped on the boundary day with a later
			// time and order 5 falls a year after it, so both pass the filter.
			assertEquals(2, rs2.size());
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * With ORDER BY ORDER_ID the join yields Tom for orders 1 to 3 and Mike for orders 4 and 5,
	 * matching the seed's customer ids.
	 */
	@Test
	public void testJoinQuery() throws Exception {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newReadonlySession();
			final List<Order2> rs1 = session
					.query("SELECT CUSTOMER_NAME, PRODUCT_NAME, CREATE_DATE" + " FROM ORDERS"
							+ " LEFT JOIN CUSTOMERS USING(CUSTOMER_ID)" + " ORDER BY ORDER_ID", new Mapper<Order2>() {
						@Override
						public Order2 execute(final DbRow row) {
							return new Order2(row.getString(0), row.getString(1), row.getDateTime(2));
						}
					});
			assertEquals(5, rs1.size());
			assertEquals("Tom", rs1.get(0).getCustomerName());
			assertEquals("Tom", rs1.get(1).getCustomerName());
			assertEquals("Tom", rs1.get(2).getCustomerName());
			assertEquals("Mike", rs1.get(3).getCustomerName());
			assertEquals("Mike", rs1.get(4).getCustomerName());
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * Exercises an aggregate query through a mapper and a scalar query that is asked for a
	 * specific Number class.
	 */
	@Test
	public void testQueryWithAggragateFunction() {
		System.out.println("SSS");
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newReadonlySession();
			final List<Object[]> rs1 = session.query(
					"SELECT COUNT(ORDERS.ORDER_ID), ORDERS.PRODUCT_NAME, MAX(ORDERS.CREATE_DATE)" + " FROM ORDERS"
							+ " LEFT JOIN CUSTOMERS USING(CUSTOMER_ID)" + " GROUP BY ORDERS.PRODUCT_NAME",
					new Mapper<Object[]>() {
						@Override
						public Object[] execute(final DbRow row) {
							return new Object[] { row.getInteger(0), row.getString(1), row.getDateTime(2) };
						}
					});
			// The grouping key PRODUCT_NAME has three distinct values (pork, beef, vegetables), so
			// three rows come back.
			assertEquals(3, rs1.size());

			// The assertion only holds if queryScalar returns a BigInteger, since
			// BigInteger.equals rejects other Number types.
			assertEquals(BigInteger.valueOf(5), session.queryScalar(BigInteger.class, "SELECT COUNT(*) FROM ORDERS"));
		} finally {
			MiscUtils.closeQuietly(factory);
		}
		System.out.println("OK");
	}

	/**
	 * Derby folds the unquoted order_id to upper case, so it names the same column as ORDER_ID.
	 */
	@Test
	public void testQueryPaged() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newReadonlySession();
			final List<Order> rs1 = session.query(
					"SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE" + " FROM ORDERS" + " ORDER BY order_id",
					new Mapper<Order>() {
						@Override
						public Order execute(final DbRow row) {
							return new Order(row.getLong(0), row.getLong(1), row.getString(2), row.getDateTime(3));
						}
					}, 2, 2);
			// With the paging arguments 2 and 2, the result is the third and fourth orders by id:
			// order 3 (customer 1, vegetables) and order 4 (customer 2, pork).
			assertEquals(2, rs1.size());
			assertEquals(3, rs1.get(0).getOrderId());
			assertEquals(4, rs1.get(1).getOrderId());
			assertEquals(1, rs1.get(0).getCustomerId());
			assertEquals(2, rs1.get(1).getCustomerId());
			assertEquals("vegetables", rs1.get(0).getProductName());
			assertEquals("pork", rs1.get(1).getProductName());
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * queryRow returns the mapped first row of a multi-row result and null when nothing matches.
	 */
	@Test
	public void testQueryRow() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newReadonlySession();
			final Order row1 = session.queryRow("SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE"
					+ " FROM ORDERS" + " ORDER BY ORDER_ID", new Mapper<Order>() {
				@Override
				public Order execute(final DbRow row) {
					return new Order(row.getLong(0), row.getLong(1), row.getString(2), row.getDateTime(3));
				}
			});
			assertNotNull(row1);
			assertEquals(1, row1.getOrderId());
			assertEquals(1, row1.getCustomerId());
			assertEquals("pork", row1.getProductName());
			// Order 1 is the first by ORDER_ID, so its date is the first seed date, read back
			// through getDateTime.
			assertEquals(DateTimeUtils.createLocalDate(1992, 5, 23).getTime(), row1.getCreateDate());

			final Parameter p21 = factory.newParameter("order_id", ParameterType.INTEGER, 100).build();
			final Order row2 = session.queryRow("SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE"
					+ " FROM ORDERS WHERE ORDER_ID > #order_id# ORDER BY ORDER_ID", new Mapper<Order>() {
				@Override
				public Order execute(final DbRow row) {
					return new Order(row.getLong(0), row.getLong(1), row.getString(2), row.getDateTime(3));
				}
			}, p21);
			// No order id exceeds 100, so the mapper never runs and queryRow returns null.
			assertNull(row2);
			// Parameters given with addParameter are taken when none are passed.
			session.addParameter(factory.newParameter("order_id", ParameterType.INTEGER, 1).build());
			// The single selected column is turned into a String by BuiltinStringMapper; order 1
			// is pork.
			assertEquals("pork", session.queryRow("SELECT PRODUCT_NAME FROM ORDERS WHERE ORDER_ID = #order_id#", new BuiltinStringMapper()));
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * The insert is read back on the same session without a commit.
	 */
	@Test
	public void testInsert() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newSession();

			final Parameter p11 = factory.newParameter("customer_id", ParameterType.INTEGER, 20).build();
			final Parameter p12 = factory.newParameter("product_name", ParameterType.STRING, "milk").setSize(200)
					.build();
			final Parameter p13 = factory.newParameter("create_date", ParameterType.DATETIME,
					DateTimeUtils.createLocalDate(1995, 0, 2, 15, 48, 56)).build();

			// The parameters are given as date, customer id, name, unlike the placeholder order,
			// and are still bound by name.
			final int r1 = session.update(
					"INSERT INTO ORDERS (CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE)"
							+ " VALUES(#customer_id#, #product_name#, #create_date#)", p13, p11, p12);
			assertEquals(1, r1);

			final int r2 = session.queryScalar(Number.class, "SELECT COUNT(*) FROM ORDERS").intValue();
			// Five seed orders plus the one insert make 6.
			assertEquals(6, r2);

			// No seed order has customer id 20, so this lookup finds only the new row.
			final String r3 = session.queryScalar(String.class,
					"SELECT PRODUCT_NAME FROM ORDERS WHERE CUSTOMER_ID = #customer_id#", p11);
			assertEquals("milk", r3);
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * Order 2 (beef, customer 1) is rewritten, and the reused Parameter is then repointed at order
	 * 1 to show that other rows are untouched.
	 */
	@Test
	public void testUpdate() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newSession();

			final Parameter p11 = factory.newParameter("order_id", ParameterType.INTEGER, 2).build();
			final Parameter p12 = factory.newParameter("customer_id", ParameterType.INTEGER, 2).build();
			final Parameter p13 = factory.newParameter("product_name", ParameterType.STRING, "milk").setSize(200)
					.build();
			final Parameter p14 = factory.newParameter("create_date", ParameterType.DATETIME,
					DateTimeUtils.createLocalDate(1995, 0, 2, 15, 48, 56)).build();

			final int r1 = session.update(
					"UPDATE ORDERS"
							+ " SET CUSTOMER_ID = #customer_id#, PRODUCT_NAME = #product_name#, CREATE_DATE = #create_date#"
							+ " WHERE ORDER_ID = #order_id#", p11, p12, p13, p14);
			assertEquals(1, r1);

			final int r2 = session.queryScalar(Number.class, "SELECT COUNT(*) FROM ORDERS").intValue();
			// An UPDATE leaves the row count at 5.
			assertEquals(5, r2);

			final String r3 = session.queryScalar(String.class,
					"SELECT PRODUCT_NAME FROM ORDERS WHERE ORDER_ID = #order_id#", p11);
			assertEquals("milk", r3);

			// setValue changes the Parameter in place, so the same object binds order 1 in the
			// next query.
			p11.setValue(1);

			final String r4 = session.queryScalar(String.class,
					"SELECT PRODUCT_NAME FROM ORDERS WHERE ORDER_ID = #order_id#", p11);
			assertEquals("pork", r4);
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * Calls the Java procedure UPDATE_ORDER with an OUT parameter. The parameters are passed in
	 * another order than their placeholders, and the OUT value must still reach its own Parameter.
	 */
	@Test
	public void testUpdateProc() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newSession();

			final Parameter p11 = factory.newParameter("order_id", ParameterType.INTEGER, 2).build();
			final Parameter p13 = factory.newParameter("product_name", ParameterType.STRING, "milk").setSize(200)
					.build();
			// Marked OUT, so the date given here is expected to be replaced by the value the
			// procedure returns.
			final Parameter p14 = factory.newParameter("create_date", ParameterType.DATETIME,
					DateTimeUtils.createLocalDate(1995, 0, 2, 15, 48, 56)).setDirections(ParameterDirection.OUT)
					.build();

			session.updateProc("call UPDATE_ORDER(#order_id#, #product_name#, #create_date#)", p14, p11, p13);
			// updateOrder never writes CREATE_DATE; it returns order 2's stored seed date, not the
			// date passed in.
			assertEquals(DateTimeUtils.createLocalDate(1993, 6, 5).getTime(), p14.getValue());

			final String r3 = session.queryScalar(String.class,
					"SELECT PRODUCT_NAME FROM ORDERS WHERE ORDER_ID = #order_id#", p11);
			assertEquals("milk", r3);

			p11.setValue(1);

			final String r4 = session.queryScalar(String.class,
					"SELECT PRODUCT_NAME FROM ORDERS WHERE ORDER_ID = #order_id#", p11);
			assertEquals("pork", r4);
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * Body of the Derby procedure UPDATE_ORDER: renames the product of an order and returns the
	 * order's create date in the OUT parameter.
	 */
	public static void updateOrder(final long orderId, final String productName, final Timestamp[] createDate)
			throws SQLException {
		try (Connection connection = DriverManager.getConnection("jdbc:default:connection");
				PreparedStatement update = connection
						.prepareStatement("UPDATE ORDERS SET PRODUCT_NAME = ? WHERE ORDER_ID = ?");
				PreparedStatement query = connection
						.prepareStatement("SELECT CREATE_DATE FROM ORDERS WHERE ORDER_ID = ?")) {
			update.setString(1, productName);
			update.setLong(2, orderId);
			update.executeUpdate();
			query.setLong(1, orderId);
			try (ResultSet rs = query.executeQuery()) {
				createDate[0] = rs.next() ? rs.getTimestamp(1) : null;
			}
		}
	}

	/**
	 * Both update and commit on a readonly session are expected to return normally, yet a fresh
	 * session must still read Tom, so the write is not kept.
	 */
	@Test
	public void testReadonly() throws Exception {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			Session session = factory.newReadonlySession();

			final Parameter p11 = factory.newParameter("customer_id", ParameterType.INTEGER, 1).build();
			final Parameter p12 = factory.newParameter("customer_name", ParameterType.STRING, "Gauge").setSize(200)
					.build();

			session.update("UPDATE CUSTOMERS" + " SET CUSTOMER_NAME = #customer_name#"
					+ " WHERE CUSTOMER_ID = #customer_id#", p11, p12);
			session.commit();
			session.close();

			session = factory.newReadonlySession();

			final String r2 = session.queryScalar(String.class,
					"SELECT CUSTOMER_NAME FROM CUSTOMERS WHERE CUSTOMER_ID = #customer_id#", p11);
			assertEquals("Tom", r2);
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * The first update is committed and must be visible to a later readonly session. The second
	 * update is closed without a commit and must leave customer 2 unchanged.
	 */
	@Test
	public void testTransaction() throws Exception {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			Session session = factory.newSession();

			final Parameter p11 = factory.newParameter("customer_id", ParameterType.INTEGER, 1).build();
			final Parameter p12 = factory.newParameter("customer_name", ParameterType.STRING, "Gauge").setSize(200)
					.build();

			session.update("UPDATE customers" + " SET customer_name = #customer_name#"
					+ " WHERE customer_id = #customer_id#", p11, p12);

			session.commit();

			session = factory.newReadonlySession();

			final String r2 = session.queryScalar(String.class,
					"SELECT customer_name FROM customers WHERE customer_id = #customer_id#", p11);
			assertEquals("Gauge", r2);

			session = factory.newSession();

			final Parameter p21 = factory.newParameter("customer_id", ParameterType.INTEGER, 2).build();
			final Parameter p22 = factory.newParameter("customer_name", ParameterType.STRING, "Gauge").setSize(200)
					.build();

			// The placeholder is upper case here while the parameter name is lower case.
			session.update("UPDATE CUSTOMERS" + " SET CUSTOMER_NAME = #CUSTOMER_NAME#"
					+ " WHERE CUSTOMER_ID = #customer_id#", p21, p22);

			session.close();

			session = factory.newReadonlySession();

			final String r3 = session.queryScalar(String.class,
					"SELECT CUSTOMER_NAME FROM CUSTOMERS WHERE CUSTOMER_ID = #customer_id#", p21);
			// The uncommitted update is expected to be discarded by close, so Mike remains.
			assertEquals("Mike", r3);
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * factoryR is a second factory outside the scoped transaction, so its read only sees what the
	 * scope finally committed.
	 */
	@Test
	public void testScopedTransactionComplete() throws Exception {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		final SessionFactory factoryR = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		factoryR.setDataSource(this.dataSource);
		try {
			// Sessions from this factory take part in the scoped transaction until endTransaction,
			// which the finally block always calls.
			factory.beginTransaction(false);
			try {
				Session session1 = factory.newSession();

				session1.update("INSERT INTO CUSTOMERS (CUSTOMER_NAME) VALUES ('A.Morde')");

				session1.commit();
				session1.close();

				final Session session2 = factory.newSession();

				session2.update("INSERT INTO CUSTOMERS (CUSTOMER_NAME) VALUES ('K.Dummy')");

				// session2 closes without its own commit; its insert still has to survive through
				// commitTransaction.
				session2.close();

				factory.commitTransaction();
			} finally {
				factory.endTransaction();
			}

			final Session sessionR = factoryR.newReadonlySession();
			final int r3 = sessionR.queryScalar(Number.class, "SELECT COUNT(*) FROM customers").intValue();
			// Two seed customers plus both scoped inserts give 4.
			assertEquals(4, r3);
			sessionR.close();
		} finally {
			MiscUtils.closeQuietly(factoryR);
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * No commitTransaction is called here; endTransaction alone has to undo both inserts, even
	 * though session1 called commit.
	 */
	@Test
	public void testScopedTransactionRollback() throws Exception {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		final SessionFactory factoryR = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		factoryR.setDataSource(this.dataSource);
		try {
			factory.beginTransaction(false);
			try {
				Session session1 = factory.newSession();

				session1.update("INSERT INTO CUSTOMERS (CUSTOMER_NAME) VALUES ('A.Morde')");

				session1.commit();
				session1.close();

				final Session session2 = factory.newSession();

				session2.update("INSERT INTO CUSTOMERS (CUSTOMER_NAME) VALUES ('K.Dummy')");

				session2.close();

				// A session from the same factory inside the scope already sees both uncommitted
				// inserts, 2 + 2 = 4.
				final Session session3 = factory.newReadonlySession();
				final int r0 = session3.queryScalar(Number.class, "SELECT COUNT(*) FROM CUSTOMERS").intValue();
				assertEquals(4, r0);
				session3.close();

				// Thrown on purpose to reach the rollback branch.
				throw new RuntimeException();
			} catch (RuntimeException e) {
				factory.endTransaction();
				final Session sessionR = factoryR.newReadonlySession();
				final int r3 = sessionR.queryScalar(Number.class, "SELECT COUNT(*) FROM CUSTOMERS").intValue();
				assertEquals(2, r3);
				sessionR.close();
			} catch (Throwable e) {
				factory.endTransaction();
				throw e;
			}
		} finally {
			MiscUtils.closeQuietly(factoryR);
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * The seed customers took identities 1 and 2, so the new row's generated key is 3.
	 */
	@Test
	public void testGeneratedKey() throws Exception {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			Session session = factory.newSession();

			session.update("INSERT INTO CUSTOMERS (CUSTOMER_NAME) VALUES ('A.Alibaba')", "*");

			session.commit();

			assertEquals(3, session.getLastRowId(Number.class).intValue());
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * The $pname$ placeholder sits inside SQL quotes, so its value is placed into the SQL text;
	 * the match on vegetables gives orders 3 and 5.
	 */
	@Test
	public void testPlainTextParameter() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newReadonlySession();
			final Parameter p11 = factory.newParameter("pname", ParameterType.STRING, "vegetables").setSize(200)
					.build();
			final List<Order> rs1 = session
					.query("SELECT ORDER_ID, CUSTOMER_ID, PRODUCT_NAME, CREATE_DATE" + " FROM ORDERS"
							+ " WHERE PRODUCT_NAME = '$pname$'" + " ORDER BY ORDER_ID ", new Mapper<Order>() {
						@Override
						public Order execute(final DbRow row) {
							return new Order(row.getLong(0), row.getLong(1), row.getString(2), row.getDateTime(3));
						}
					}, p11);
			assertEquals(2, rs1.size());
			assertEquals(3, rs1.get(0).getOrderId());
			assertEquals(5, rs1.get(1).getOrderId());
			assertEquals(1, rs1.get(0).getCustomerId());
			assertEquals(2, rs1.get(1).getCustomerId());
			assertEquals("vegetables", rs1.get(0).getProductName());
			assertEquals("vegetables", rs1.get(1).getProductName());
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	@Test
	public void testLikeMatch() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newReadonlySession();
			final String sql = "SELECT COUNT(*) FROM ORDERS WHERE PRODUCT_NAME LIKE #pname#";
			// "eta" is inside "vegetables" (orders 3 and 5); "%" and "_" in the value are plain
			// characters, which no product name holds.
			assertEquals(2, session.queryScalar(Number.class, sql, factory.newParameter("pname", ParameterType.STRING,
					"eta").setMatch(MatchType.CONTAINS).build()).intValue());
			assertEquals(0, session.queryScalar(Number.class, sql, factory.newParameter("pname", ParameterType.STRING,
					"%").setMatch(MatchType.CONTAINS).build()).intValue());
			// If "_" acted as a wildcard, the STARTS_WITH pattern would match "pork" in orders 1
			// and 4 and give 2 instead of 0.
			assertEquals(0, session.queryScalar(Number.class, sql, factory.newParameter("pname", ParameterType.STRING,
					"por_").setMatch(MatchType.STARTS_WITH).build()).intValue());
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * PHOTOS is recreated for each test, so the first insert always gets P_ID 1, which the scalar
	 * query reads back as a byte array.
	 */
	@Test
	public void testInsertBinary() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.setDataSource(this.dataSource);
		try {
			final Session session = factory.newSession();

			final Parameter p11 = factory.newParameter("content", ParameterType.BINARY, new byte[] { 37, -20, 119, -97,
					5 }).build();

			final int c1 = session.update("INSERT INTO PHOTOS (CONTENT) VALUES(#content#)", p11);
			assertEquals(1, c1);

			final byte[] r2 = session.queryScalar(byte[].class, "SELECT CONTENT FROM PHOTOS WHERE P_ID = 1");
			assertArrayEquals(new byte[] { 37, -20, 119, -97, 5 }, r2);
		} finally {
			MiscUtils.closeQuietly(factory);
		}
	}

	/**
	 * Null items are skipped without leaving empty slots, and BigDecimal keeps its scale in the
	 * text, 456.0000.
	 */
	@Test
	public void testJoinToString1() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		assertEquals("2,abc,456.0000", factory.joinToString(2, "abc", new BigDecimal("456.0000")));
		assertEquals("def,49", factory.joinToString("def", null, 49));
	}

	/**
	 * Null is rejected when it is the first argument, although later nulls are skipped.
	 */
	@Test(expected = NullPointerException.class)
	public void testJoinToString1Null() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.joinToString(null, "abc");
	}

	/**
	 * A blank string as the first argument is expected to raise IllegalArgumentException.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void testJoinToString1Blank() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		factory.joinToString("  ", "abc");
	}

	/**
	 * The Collection overload skips nulls anywhere, including leading and trailing ones, and gives
	 * an empty string for a null collection.
	 */
	@Test
	public void testJoinToString2() {
		final SessionFactory factory = BasicSessionFactory.newInstance();
		{
			final Collection<Object> c1 = new ArrayList<>();
			c1.add(2);
			c1.add("abc");
			c1.add(new BigDecimal("456.0000"));
			assertEquals("2,abc,456.0000", factory.joinToString(c1));
		}
		{
			final Collection<Object> c2 = new ArrayList<>();
			c2.add(null);
			c2.add("def");
			c2.add(null);
			c2.add(null);
			c2.add(49);
			c2.add(null);
			assertEquals("def,49", factory.joinToString(c2));
		}
		assertEquals("", factory.joinToString(null));
	}

	/**
	 * DBU_CHILD references DBU_PARENT, so the child table is created after the parent and dropped
	 * before it in finally.
	 */
	@Test
	public void testDerbyDbUnitHelper() throws Exception {
		final DerbyDbUnitHelper helper = new DerbyDbUnitHelper(this.dataSource);
		helper.ddl("CREATE TABLE DBU_PARENT (ID INT PRIMARY KEY)");
		helper.ddl("CREATE TABLE DBU_CHILD (ID INT PRIMARY KEY, PARENT_ID INT REFERENCES DBU_PARENT (ID), NOTE VARCHAR(20), CODE CHAR(3))");
		try {
			// Metadata for both tables is loaded before any XML is read into them.
			helper.loadMetaData("DBU_PARENT");
			helper.loadMetaData("DBU_CHILD");
			helper.readXml("DBU_PARENT", new ByteArrayInputStream("<rows><row ID=\"1\"/><row ID=\"2\"/></rows>".getBytes("UTF-8")));
			// The row has no NOTE attribute: NOTE is inserted as NULL.
			helper.readXml("DBU_CHILD", new ByteArrayInputStream("<rows><row ID=\"1\" PARENT_ID=\"1\" CODE=\"ABC\"/></rows>".getBytes("UTF-8")));
			helper.insertAll(true);
			// executeQuery returns the values of a one-column result as an array, here a single
			// null.
			assertArrayEquals(new Object[]{null}, helper.executeQuery("SELECT NOTE FROM DBU_CHILD"));
			// A CHAR(3) value keeps all its characters, inserted and loaded.
			assertArrayEquals(new Object[]{"ABC"}, helper.executeQuery("SELECT CODE FROM DBU_CHILD"));
			// Reloads the child rows from the database before writing them out.
			helper.load("DBU_CHILD");
			final ByteArrayOutputStream childOut = new ByteArrayOutputStream();
			helper.writeXml("DBU_CHILD", childOut);
			assertTrue(childOut.toString("UTF-8").contains("CODE=\"ABC\""));
			// A stream that fails when the buffered document is flushed fails writeXml.
			try {
				helper.writeXml("DBU_CHILD", new java.io.BufferedOutputStream(new java.io.PipedOutputStream()));
				org.junit.Assert.fail("writeXml to an unconnected pipe returned normally");
			} catch (final javax.xml.stream.XMLStreamException expected) {
				// expected
			}
			// load applies the predicate.
			helper.load("DBU_PARENT", "ID = 2");
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			helper.writeXml("DBU_PARENT", out);
			// Only the row with ID 2 is loaded, so the output must not hold the value "1".
			assertFalse(out.toString("UTF-8").contains("\"1\""));
			// A NULL timestamp or BLOB gives null.
			assertArrayEquals(new Object[]{null, null}, helper.executeQuery("VALUES (CAST(NULL AS TIMESTAMP), CAST(NULL AS BLOB))"));
			// clearAll deletes the child table first.
			helper.clearAll();
			// With both tables emptied the query finds no row, and executeQuery returns null
			// rather than an empty array.
			assertNull(helper.executeQuery("SELECT ID FROM DBU_PARENT"));
		} finally {
			helper.ddl("DROP TABLE DBU_CHILD");
			helper.ddl("DROP TABLE DBU_PARENT");
		}
	}
}
