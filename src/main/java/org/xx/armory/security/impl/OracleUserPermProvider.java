/*
 * Stores and queries users, user properties, roles, user–role links and role permissions in the
 * Oracle tables MY_USER, MY_USER_PROP, MY_ROLE, MY_USER_ROLE and MY_ROLE_PERM. Every public method
 * except resetPassword builds SQL with #name# placeholders, binds Parameters made by
 * getSessionFactory(), opens its own session and closes it in a finally block. Reads use read-only
 * sessions, and the three mappers turn rows into User and Role objects. User properties are stored
 * as key, text value and type rows, and read back as a String or a BigDecimal. Writes use a
 * writable session and commit only after all their statements, so the replace-style updates delete
 * old rows and insert new ones under a single commit.
 */
package org.xx.armory.security.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.bindings.ParamDefaultValue;
import org.xx.armory.bindings.ParamName;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.ManyToOneMapper;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.impl.BuiltinLongMapper;
import org.xx.armory.db.impl.BuiltinStringMapper;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;

/**
 * <b>User/Role/Permission provider in Oracle database.</b>
 */
public final class OracleUserPermProvider extends BaseUserPermProvider
    implements DbContext {
    /**
     * Used only by insertUserProps, to warn when a property with an empty key is skipped.
     */
    private Log logger = LogFactory.getLog(OracleUserPermProvider.class);

    /**
     * Reads column 0 as the user name and column 1 as the enabled flag and builds a User with no
     * properties; findUsers fills the properties afterwards with one extra query per user.
     */
    private static class UserMapper implements Mapper<User> {
        @Override
        public User execute(DbRow row) {
            return new User(row.getString(0), row.getBoolean(1), null);
        }
    }

    /**
     * Map users and their properties.
     */
    private static class UserWithPropsMapper
        extends ManyToOneMapper<User> {
        /**
         * Builds the User for a group of rows from the name and enabled columns 0 and 1; the
         * property columns 2 to 4 of every row in the group go through executeMany.
         */
        @Override
        public User executeOne(DbRow row) {
            return new User(row.getString(0), row.getBoolean(1), null);
        }

        /**
         * Adds one property per row: the value stays a String when the type equals
         * PROP_STRING_TYPE and is otherwise parsed with new BigDecimal, so a row with value "12.5"
         * and a non-string type gives BigDecimal 12.5.
         */
        @Override
        protected void executeMany(DbRow row, User u) {
            String key = row.getString(2);
            // A user without properties comes as one row whose property columns are NULL ('' is
            // NULL on Oracle, so NVL(P_KEY, '') gives NULL too); it adds no property.
            if (key == null) {
                return;
            }
            String value = row.getString(3);
            int type = row.getInteger(4);
            u.put(key, (type == PROP_STRING_TYPE) ? value : new BigDecimal(value));
        }

        /**
         * Names are compared ignoring case, so rows for "Alice" and "alice" are treated as the
         * same user.
         */
        @Override
        protected boolean isSame(User u1, User u2) {
            return StringUtils.equalsIgnoreCase(u1.getName(), u2.getName());
        }
    }

    /**
     * Reads the columns in the order R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED, so the SELECT
     * lists in loadRoleByName and findRoles must keep that order.
     */
    private static class RoleMapper implements Mapper<Role> {
        @Override
        public Role execute(DbRow row) {
            return new Role(row.getString(0), row.getString(1), row.getString(2),
                row.getBoolean(3));
        }
    }

    /**
     * The password is checked by comparing hash(password) with the stored U_PWD, so it only
     * matches rows written through the same hash in addUser or updatePassword; a disabled user
     * with the right password still gets false. Wrapping EXISTS in CASE over DUAL always gives one
     * row holding 1 or 0.
     */
    @Override
    public final boolean validateUser(@ParamName("userName")String userName,
        @ParamName("password")String password) {
        final String sql = "SELECT CASE WHEN EXISTS(SELECT * FROM MY_USER WHERE U_NAME = #uname# AND " +
            "U_PWD = #upwd# AND U_ENABLED = #uenabled#) THEN 1 ELSE 0 END FROM DUAL";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, userName).setSize(100).build();
        final Parameter paramPassword = getSessionFactory().newParameter("upwd",
            ParameterType.STRING, hash(password)).setSize(100).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("uenabled",
            ParameterType.BOOLEAN, true).build();

        // Each call gets its own read-only session; the finally block closes it whether the query
        // returns or throws.
        Session session = getSessionFactory().newReadonlySession();
        try {
            final Number c = session.queryScalar(Number.class, sql,
                paramUserName, paramPassword, paramEnabled);
            // The scalar is read as a Number and any non-zero value means a matching row exists.
            return c.intValue() != 0;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Returns the user with all properties in one query, or null when no MY_USER row has exactly
     * this name.
     */
    @Override
    public final User loadUserByName(@ParamName("userName")String userName) {
        // The LEFT JOIN keeps a user who has no properties; UserWithPropsMapper skips that row's
        // NULL key. ORDER BY U.U_NAME keeps all rows of one user together for
        // UserWithPropsMapper.
        final String sql = "SELECT U.U_NAME, U.U_ENABLED,\nNVL(P_KEY, ''), NVL(P_VALUE, ''), NVL(P_TYPE, 0) FROM MY_USER U \n" +
            "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n" +
            "WHERE U.U_NAME = #uname#\n" +
            "ORDER BY U.U_NAME, UP.P_KEY";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, userName).setSize(100).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            // firstOrNull turns an empty result into null; since the WHERE clause fixes one name,
            // the mapper yields at most one User.
            return MiscUtils.firstOrNull(session.query(sql, new UserWithPropsMapper(),
                paramUserName));
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Looks up one role by exact R_NAME and maps its row with RoleMapper.
     */
    @Override
    public Role loadRoleByName(@ParamName("roleName")String roleName) {
        final String sql = "SELECT R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED FROM MY_ROLE" +
            " WHERE R_NAME = #rname#";
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, roleName).setSize(100).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            return session.queryRow(sql, new RoleMapper(), paramRoleName);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Works in two phases: a paged query finds the matching users, then each user's properties are
     * loaded one query at a time on the same session.
     */
    @Override
    public List<User> findUsers(@ParamName("keyword")String keyword, @ParamName("enabled")Boolean enabled,
        @ParamName("startRowIndex")int startRowIndex, @ParamName("maximumRows")int maximumRows) {
        final Parameter paramKeyword = getSessionFactory().newParameter("keyword",
            ParameterType.STRING, keyword).setMatch(MatchType.CONTAINS).setSize(100).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("uenabled",
            ParameterType.BOOLEAN, enabled).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            // The LEFT JOIN lets the keyword match property values; it yields one row per
            // property, so the GROUP BY below collapses each user back to one row before paging.
            StringBuilder sql = new StringBuilder(
                "SELECT U.U_NAME, U.U_ENABLED FROM MY_USER U\n" +
                "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n");
            StringBuilder sqlCrit = new StringBuilder();
            // Criteria are joined with AND only when both are present; with keyword "ab" and
            // enabled true the clause becomes "WHERE (U.U_NAME LIKE ... OR UP.P_VALUE LIKE ...)
            // AND U.U_ENABLED = ...", and with neither it has no WHERE at all.
            if (keyword != null && keyword.length() != 0) {
                sqlCrit.append("(U.U_NAME LIKE #keyword# OR UP.P_VALUE LIKE #keyword#)\n");
            }
            if (enabled != null) {
                if (sqlCrit.length() != 0) {
                    sqlCrit.append(" AND ");
                }
                sqlCrit.append("U.U_ENABLED = #uenabled#\n");
            }
            // WHERE is added only when some criterion was appended, so an empty keyword and a null
            // enabled list every user.
            if (sqlCrit.length() != 0) {
                sql.append(" WHERE ");
            }
            sql.append(sqlCrit.toString());
            sql.append("  GROUP BY U.U_NAME, U.U_ENABLED ORDER BY U.U_NAME");
            // startRowIndex and maximumRows are handed to the session for paging; both parameters
            // are passed whatever criteria ended up in the SQL.
            final List<User> users = session.query(sql.toString(), new UserMapper(),
                startRowIndex, maximumRows, paramKeyword, paramEnabled);

            // Load the properties of each user.
            final Parameter paramUserName = getSessionFactory().newParameter("uname",
                ParameterType.STRING, "").setSize(100).build();
            // One parameter object is reused, and its value is switched to the current user's name
            // before each property query.
            for (final User user : users) {
                paramUserName.setValue(user.getName());

                session.query("SELECT P_KEY, P_VALUE, P_TYPE FROM MY_USER_PROP WHERE U_NAME = #uname#",
                    new Mapper<Object>() {
                        @Override
                        public Object execute(DbRow row) {
                            // The mapper works by side effect on the captured user and returns
                            // null; the list returned by session.query is discarded.
                            String key = row.getString(0);
                            String value = row.getString(1);
                            int type = row.getInteger(2);
                            // Uses the same string-or-BigDecimal rule as
                            // UserWithPropsMapper.executeMany, so both loading paths give the same
                            // property types.
                            user.put(key, (type == PROP_STRING_TYPE) ? value : new BigDecimal(value));
                            return null;
                        }
                    }, paramUserName);
            }

            return users;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Builds the same criteria as findUsers so the total agrees with the paged list;
     * COUNT(DISTINCT U.U_NAME) is needed because the join gives one row per property, e.g. a
     * matched user with three properties yields three rows but counts once.
     */
    @Override
    public int findUsersCount(String keyword, Boolean enabled) {
        final Parameter paramKeyword = getSessionFactory().newParameter("keyword",
            ParameterType.STRING, keyword).setMatch(MatchType.CONTAINS).setSize(100).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("uenabled",
            ParameterType.BOOLEAN, enabled).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            StringBuilder sql = new StringBuilder(
                "SELECT COUNT(DISTINCT U.U_NAME) FROM MY_USER U\n" +
                "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n");
            StringBuilder sqlCrit = new StringBuilder();
            if (keyword != null && keyword.length() != 0) {
                sqlCrit.append("(U.U_NAME LIKE #keyword# OR UP.P_VALUE LIKE #keyword#)\n");
            }
            if (enabled != null) {
                if (sqlCrit.length() != 0) {
                    sqlCrit.append(" AND ");
                }
                sqlCrit.append("U.U_ENABLED = #uenabled#\n");
            }
            if (sqlCrit.length() != 0) {
                sql.append(" WHERE ");
            }
            sql.append(sqlCrit.toString());

            final Number c = session.queryScalar(Number.class, sql.toString(), paramKeyword, paramEnabled);
            return c.intValue();
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Loads every user and their properties in one query and one session; ordering by U_NAME keeps
     * each user's joined rows together for UserWithPropsMapper.
     */
    @Override
    public List<User> findAllUsers() {
        Session session = getSessionFactory().newReadonlySession();
        try {
            final String sql = "SELECT U.U_NAME, U.U_ENABLED, UP.P_KEY, UP.P_VALUE, UP.P_TYPE FROM MY_USER U\n" +
            "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n" +
            "ORDER BY U.U_NAME";

            return session.query(sql, new UserWithPropsMapper());
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Same criteria-building scheme as findUsers, but over MY_ROLE alone: the keyword may match
     * name, title or description, and with no join there is no need to group rows.
     */
    @Override
    public List<Role> findRoles(@ParamName("keyword")@ParamDefaultValue("")String keyword, @ParamName("enabled")Boolean enabled,
        @ParamName("startRowIndex")int startRowIndex, @ParamName("maximumRows")int maximumRows) {
        final Parameter paramKeyword = getSessionFactory().newParameter("keyword",
            ParameterType.STRING, keyword).setMatch(MatchType.CONTAINS).setSize(100).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("renabled",
            ParameterType.BOOLEAN, enabled).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            StringBuilder sql = new StringBuilder(
                "SELECT R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED FROM MY_ROLE\n");
            StringBuilder sqlCrit = new StringBuilder();
            if (keyword != null && keyword.length() != 0) {
                sqlCrit.append("(R_NAME LIKE #keyword# OR R_TITLE LIKE #keyword# OR R_DESCRIPTION LIKE #keyword#)\n");
            }
            if (enabled != null) {
                if (sqlCrit.length() != 0) {
                    sqlCrit.append(" AND ");
                }
                sqlCrit.append("R_ENABLED = #renabled#\n");
            }
            if (sqlCrit.length() != 0) {
                sql.append(" WHERE ");
            }
            sql.append(sqlCrit.toString());
            sql.append("  ORDER BY R_NAME");

            return session.query(sql.toString(), new RoleMapper(), startRowIndex, maximumRows,
                paramKeyword, paramEnabled);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Uses the same criteria as findRoles so the count matches the rows findRoles can page
     * through.
     */
    @Override
    public int findRolesCount(String keyword, Boolean enabled) {
        final Parameter paramKeyword = getSessionFactory().newParameter("keyword",
            ParameterType.STRING, keyword).setMatch(MatchType.CONTAINS).setSize(100).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("renabled",
            ParameterType.BOOLEAN, enabled).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            StringBuilder sql = new StringBuilder(
                "SELECT COUNT(R_NAME) FROM MY_ROLE\n");
            StringBuilder sqlCrit = new StringBuilder();
            if (keyword != null && keyword.length() != 0) {
                sqlCrit.append("(R_NAME LIKE #keyword# OR R_TITLE LIKE #keyword# OR R_DESCRIPTION LIKE #keyword#)\n");
            }
            if (enabled != null) {
                if (sqlCrit.length() != 0) {
                    sqlCrit.append(" AND ");
                }
                sqlCrit.append("R_ENABLED = #renabled#\n");
            }
            if (sqlCrit.length() != 0) {
                sql.append(" WHERE ");
            }
            sql.append(sqlCrit.toString());

            final Number c = session.queryScalar(Number.class, sql.toString(), paramKeyword, paramEnabled);
            return c.intValue();
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Role names linked to the user in MY_USER_ROLE, sorted by name; role existence and enabled
     * state are not consulted.
     */
    @Override
    public List<String> findRolesByUser(@ParamName("userName")String userName) {
        final String sql = "SELECT R_NAME FROM MY_USER_ROLE WHERE U_NAME = #uname# ORDER BY R_NAME";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, userName).setSize(100).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            return session.query(sql, new BuiltinStringMapper(), paramUserName);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * User names linked to the role in MY_USER_ROLE, sorted by name.
     */
    @Override
    public List<String> findUsersByRole(@ParamName("roleName")String roleName) {
        final String sql = "SELECT U_NAME FROM MY_USER_ROLE" +
            " WHERE R_NAME = #rname# ORDER BY U_NAME";
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, roleName).setSize(100).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            return session.query(sql, new BuiltinStringMapper(), paramRoleName);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Permission ids granted to the role; the query has no ORDER BY, so the order of the returned
     * ids is not fixed by this SQL.
     */
    @Override
    public List<Long> findPermsByRole(@ParamName("roleName")String roleName) {
        final String sql = "SELECT PERM_ID FROM MY_ROLE_PERM" +
            " WHERE R_NAME = #rname#";
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, roleName).setSize(100).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            return session.query(sql, new BuiltinLongMapper(), paramRoleName);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Checks only the MY_USER_ROLE link row; whether the role or user is enabled plays no part
     * here.
     */
    @Override
    public boolean isUserInRole(@ParamName("userName")String userName,
        @ParamName("roleName")String roleName) {
        final String sql = "SELECT CASE WHEN EXISTS(SELECT U_NAME FROM MY_USER_ROLE " +
            "WHERE U_NAME = #uname# AND R_NAME = #rname#) THEN 1 ELSE 0 END FROM DUAL";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, userName).setSize(100).build();
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, roleName).setSize(100).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            final Number c = session.queryScalar(Number.class, sql, paramUserName, paramRoleName);
            return c.intValue() != 0;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * True when the user holds at least one enabled role that grants any one of the listed
     * permissions; a single matching grant is enough.
     */
    @Override
    public boolean isPermitted(@ParamName("userName")String userName,
        @ParamName("permissions")int[] permissions) {
        // A null or empty list asks for nothing, so the check passes without touching the
        // database.
        if (permissions == null || permissions.length == 0) {
            return true;
        }

        // Both joins are needed: MY_ROLE supplies R_ENABLED so disabled roles grant nothing, and
        // MY_ROLE_PERM supplies the permission ids matched by the IN list.
        final String sql = "SELECT CASE WHEN EXISTS\n" +
            "(SELECT U_NAME FROM MY_USER_ROLE UR\n" +
            "  INNER JOIN MY_ROLE R ON R.R_NAME = UR.R_NAME" +
            "  INNER JOIN MY_ROLE_PERM RP ON RP.R_NAME = UR.R_NAME\n" +
            "WHERE UR.U_NAME = #uname# AND R.R_ENABLED = #renabled#\n" +
            "AND RP.PERM_ID IN ($perms$)) \nTHEN 1 ELSE 0 END FROM DUAL";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, userName).setSize(100).build();
        // The ids are joined with commas and fill the $perms$ slot in the IN list, e.g. {3, 7}
        // becomes "3,7" and the condition reads PERM_ID IN (3,7).
        final Parameter paramPerm = getSessionFactory().newParameter("perms",
            ParameterType.STRING, StringUtils.join(permissions, ',')).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("renabled",
            ParameterType.BOOLEAN, true).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            final Number c = session.queryScalar(Number.class, sql, paramUserName, paramPerm,
                paramEnabled);
            return c.intValue() != 0;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * True when a MY_USER row has exactly this name, enabled or not.
     */
    @Override
    public boolean isUserExists(@ParamName("userName")String userName) {
        final String sql = "SELECT CASE WHEN EXISTS(SELECT U_NAME FROM MY_USER WHERE U_NAME = #uname#)" +
            " THEN 1 ELSE 0 END FROM DUAL";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, userName).setSize(100).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            final Number c = session.queryScalar(Number.class, sql, paramUserName);
            return c.intValue() != 0;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * True when a MY_ROLE row has exactly this name, enabled or not.
     */
    @Override
    public boolean isRoleExists(@ParamName("roleName")String roleName) {
        final String sql = "SELECT CASE WHEN EXISTS(SELECT R_NAME FROM MY_ROLE WHERE R_NAME = #rname#)" +
            " THEN 1 ELSE 0 END FROM DUAL";
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, roleName).setSize(100).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            final Number c = session.queryScalar(Number.class, sql, paramRoleName);
            return c.intValue() != 0;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Creates the user with a password from newPassword(), stores only its hash, and returns the
     * plain password to the caller; returns "" when the insert affects no rows.
     */
    @Override
    public String addUser(User user) {
        Validators.notNull(user, "user");
        final String sql = "INSERT INTO MY_USER (U_NAME, U_PWD, U_ENABLED) VALUES(#uname#, #upwd#, #uenabled#)";
        final String password = newPassword();
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, user.getName()).setSize(100).build();
        final Parameter paramPassword = getSessionFactory().newParameter("upwd",
            ParameterType.STRING, hash(password)).setSize(100).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("uenabled",
            ParameterType.BOOLEAN, user.isEnabled()).build();

        // The user row and its properties go through the same writable session; the early return
        // of "" leaves before commit, so nothing is committed in that case.
        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(sql, paramUserName, paramPassword, paramEnabled);
            if (c == 0) {
                return "";
            }
            insertUserProps(session, user);
            session.commit();
            return password;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Writes every property of the user into MY_USER_PROP on the caller's session without
     * committing; addUser and updateUser commit afterwards.
     */
    private void insertUserProps(Session session, User user) {
        assert user != null;
        assert session != null;

        final String sql = "INSERT INTO MY_USER_PROP (U_NAME, P_KEY, P_VALUE, P_TYPE) VALUES(#uname#, #pkey#, #pvalue#, #ptype#)";
        // The four parameters are built once and their values are overwritten for each entry
        // before each insert.
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, user.getName()).setSize(100).build();
        final Parameter paramPropKey = getSessionFactory().newParameter("pkey",
            ParameterType.STRING, "").setSize(100).build();
        final Parameter paramPropValue = getSessionFactory().newParameter("pvalue",
            ParameterType.STRING, "").setSize(2000).build();
        final Parameter paramPropType = getSessionFactory().newParameter("ptype",
            ParameterType.INTEGER, 0).build();

        // Each non-empty key becomes one row; the value's runtime type decides whether it is
        // tagged PROP_NUMBER_TYPE or PROP_STRING_TYPE.
        for (Map.Entry<String, Object> entry: user.entrySet()) {
            if (StringUtils.isEmpty(entry.getKey())) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Empty key of " + user);
                }
                continue; // NOTE: ignore empty key.
            }

            paramPropKey.setValue(entry.getKey());
            // A null value is stored as an empty string tagged as a string property.
            if (entry.getValue() == null) {
                paramPropValue.setValue("");
                paramPropType.setValue(PROP_STRING_TYPE);
            } else if (entry.getValue() instanceof Number) {
                paramPropValue.setValue(entry.getValue().toString());
                paramPropType.setValue(PROP_NUMBER_TYPE);
            } else {
                paramPropValue.setValue(entry.getValue().toString());
                paramPropType.setValue(PROP_STRING_TYPE);
            }

            session.update(sql, paramUserName, paramPropKey, paramPropValue, paramPropType);
        }
    }

    /**
     * Deletes the MY_USER row with this exact name and returns the number of rows removed, 0 when
     * none matched.
     */
    @Override
    public int removeUser(String userName) {
        final String sql = "DELETE FROM MY_USER WHERE U_NAME = #uname#";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, userName).setSize(100).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(sql, paramUserName);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Updates only the enabled flag and replaces the whole property set; the password and name are
     * left unchanged.
     */
    @Override
    public int updateUser(User user) {
        Validators.notNull(user, "user");
        final String updateSql = "UPDATE MY_USER SET U_ENABLED = #uenabled# WHERE U_NAME = #uname#";
        final String deleteSql = "DELETE FROM MY_USER_PROP WHERE U_NAME = #uname#";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, user.getName()).setSize(100).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("uenabled",
            ParameterType.BOOLEAN, user.isEnabled()).build();

        Session session = getSessionFactory().newSession();
        try {
            final int c = session.update(updateSql, paramUserName, paramEnabled);
            // Deleting before reinserting makes the stored properties equal the map exactly: old
            // keys {a, b} with new keys {b, c} leave only b and c.
            session.update(deleteSql, paramUserName);
            insertUserProps(session, user);
            session.commit();
            // The result counts only the MY_USER update; the property delete and reinsert run
            // regardless of it.
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Inserts one role row with its title, description and enabled flag and commits; returns the
     * number of rows inserted.
     */
    @Override
    public int addRole(Role role) {
        Validators.notNull(role, "role");
        final String sql = "INSERT INTO MY_ROLE (R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED) VALUES(#rname#, #rtitle#, #rdescription#, #renabled#)";
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, role.getName()).setSize(100).build();
        final Parameter paramTitle = getSessionFactory().newParameter("rtitle",
            ParameterType.STRING, role.getTitle()).setSize(200).build();
        final Parameter paramDescription = getSessionFactory().newParameter("rdescription",
            ParameterType.STRING, role.getDescription()).setSize(2000).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("renabled",
            ParameterType.BOOLEAN, role.isEnabled()).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(sql, paramRoleName, paramTitle, paramDescription, paramEnabled);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * The value returned by Validators.checkString is what gets bound as the role name to delete.
     */
    @Override
    public int removeRole(String roleName) {
        roleName = Validators.checkString(roleName);
        final String sql = "DELETE FROM MY_ROLE WHERE R_NAME = #rname#";
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, roleName).setSize(100).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(sql, paramRoleName);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Rewrites title, description and enabled flag of the role found by name; the name itself is
     * the key and cannot be changed here.
     */
    @Override
    public int updateRole(Role role) {
        Validators.notNull(role, "role");
        final String sql = "UPDATE MY_ROLE SET R_TITLE = #rtitle#," +
            " R_DESCRIPTION = #rdescription#, R_ENABLED = #renabled#" +
            " WHERE R_NAME = #rname#";
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, role.getName()).setSize(100).build();
        final Parameter paramTitle = getSessionFactory().newParameter("rtitle",
            ParameterType.STRING, role.getTitle()).setSize(200).build();
        final Parameter paramDescription = getSessionFactory().newParameter("rdescription",
            ParameterType.STRING, role.getDescription()).setSize(2000).build();
        final Parameter paramEnabled = getSessionFactory().newParameter("renabled",
            ParameterType.BOOLEAN, role.isEnabled()).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(sql, paramRoleName, paramTitle, paramDescription, paramEnabled);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * The new password is stored as hash(newPassword), the same form validateUser compares
     * against; returns the number of user rows updated.
     */
    @Override
    public int updatePassword(String userName, String newPassword) {
        userName = Validators.checkString(userName);
        newPassword = Validators.checkString(newPassword);
        final String sql = "UPDATE MY_USER SET U_PWD = #upwd# WHERE U_NAME = #uname#";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, userName).setSize(100).build();
        final Parameter paramPassword = getSessionFactory().newParameter("upwd",
            ParameterType.STRING, hash(newPassword)).setSize(100).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(sql, paramUserName, paramPassword);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Returns the freshly generated plain password only when updatePassword changed a row;
     * otherwise "" is returned and the generated value is dropped.
     */
    @Override
    public String resetPassword(String userName) {
        String newPassword = newPassword();
        int c = updatePassword(userName, newPassword);
        return (c != 0) ? newPassword : "";
    }

    /**
     * Replaces the user's whole role set: all existing links are deleted, then one row is inserted
     * per usable name, all under one commit.
     */
    @Override
    public int assignRoles(String userName, String... roleNames) {
        userName = Validators.checkString(userName, "userName");
        final String deleteSql = "DELETE FROM MY_USER_ROLE WHERE U_NAME = #uname#";
        final String insertSql = "INSERT INTO MY_USER_ROLE (U_NAME, R_NAME) VALUES (#uname#, #rname#)";
        final Parameter paramUserName = getSessionFactory().newParameter("uname",
            ParameterType.STRING, userName).setSize(100).build();
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, "").setSize(100).build();

        Session session = getSessionFactory().newSession();
        try {
            session.update(deleteSql, paramUserName);
            int c = 0;
            // Null or whitespace-only names are skipped, so ["admin", " ", null, "editor"] inserts
            // two links and returns 2; a null or empty array only deletes and returns 0.
            if (roleNames != null && roleNames.length != 0) {
                for (String roleName: roleNames) {
                    if (roleName == null || StringUtils.isWhitespace(roleName)) {
                        continue;
                    }
                    paramRoleName.setValue(roleName);
                    c += session.update(insertSql, paramUserName, paramRoleName);
                }
            }
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }


    /**
     * Replaces the role's permission set the same way assignRoles replaces a user's roles: delete
     * all, insert each id, commit once, and return the number of rows inserted.
     */
    @Override
    public int assignPerms(String roleName, long... permissions) {
        roleName = Validators.checkString(roleName, "roleName");
        final String deleteSql = "DELETE FROM MY_ROLE_PERM WHERE R_NAME = #rname#";
        final String insertSql = "INSERT INTO MY_ROLE_PERM (R_NAME, PERM_ID) VALUES (#rname#, #perm#)";
        final Parameter paramRoleName = getSessionFactory().newParameter("rname",
            ParameterType.STRING, roleName).setSize(100).build();
        final Parameter paramPerm = getSessionFactory().newParameter("perm",
            ParameterType.INTEGER, 0).build();

        Session session = getSessionFactory().newSession();
        try {
            session.update(deleteSql, paramRoleName);
            int c = 0;
            if (permissions != null && permissions.length != 0) {
                for (long perm: permissions) {
                    // Each long id is set into the INTEGER parameter built above before its
                    // insert; e.g. permissions 3 and 7 insert two rows and return 2.
                    paramPerm.setValue(perm);
                    c += session.update(insertSql, paramRoleName, paramPerm);
                }
            }
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }
}
