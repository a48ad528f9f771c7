/*
 * Checks OracleUserPermProvider against an Oracle schema seeded with five users, three roles and
 * the links between them. It compares what each provider call returns with the User and Role
 * objects built in this class. initDataSource builds the connection, loads the five MY_ tables
 * from XML resources and inserts their rows. Each test then creates its own provider, gives it the
 * fixture's session factory before any call, and checks the results. The expected fields and
 * properties here must agree with the XML rows, so a change on either side breaks the equality
 * assertions.
 */
package org.xx.armory.security.test;

import java.math.BigDecimal;

import javax.sql.DataSource;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.Converter;
import org.xx.armory.config.PropertiesConfigurationProvider;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.unittest.DbContextTestFixture;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.impl.OracleDbUnitHelper;
import org.xx.armory.junit.AssertHelper;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;
import org.xx.armory.security.impl.OracleUserPermProvider;

public final class TestOracleUserProvider extends DbContextTestFixture {

    /**
     * Assigned in initDataSource, where it loads the table metadata, reads the XML rows and
     * inserts them.
     */
    private DbUnitHelper dbUnitHelper;

    /**
     * Expected seeded users. The boolean is what the boolean filter of findUsers matches: only
     * user4 has false, and findUsers(null, false, ...) returns only user4.
     */
    private final User  user1 = new User("User1", true,  null);
    private final User  user2 = new User("User2", true,  null);
    private final User  user3 = new User("User3", true,  null);
    private final User  user4 = new User("User4", false, null);
    private final User  user5 = new User("User5", true,  null);
    /**
     * Expected seeded roles. role2 is the only one built with false, which matches
     * findRoles("part", false, ...) returning only role2.
     */
    private final Role  role1 = new Role("Role1", "Part1", "Role of part1", true);
    private final Role  role2 = new Role("Role2", "Part2", "Role of part2", false);
    private final Role  role3 = new Role("Role3", "Part3", "Role of part3", true);

    /**
     * Adds the Name and Age properties each seeded user must carry. These values must match the
     * property rows seeded from my_user_prop.xml, or every assertObjectEquals on a loaded user
     * fails.
     */
    public TestOracleUserProvider() {
        user1.put("Name", "Tom");
        user1.put("Age",  BigDecimal.valueOf(25));
        user2.put("Name", "Jerk");
        user2.put("Age",  BigDecimal.valueOf(19));
        user3.put("Name", "Peter");
        user3.put("Age",  BigDecimal.valueOf(65));
        user4.put("Name", "Go");
        user4.put("Age",  BigDecimal.valueOf(45));
        user5.put("Name", "Bum");
        user5.put("Age",  BigDecimal.valueOf(41));
    }
    
    @BeforeClass
    public static void initOnce() {
        DbContextTestFixture.initOnce();
        PropertiesConfigurationProvider.configure(
            TestOracleUserProvider.class.getResourceAsStream("armory-security-test.properties")
        );
    }

    /**
     * Besides building the Oracle connection, this seeds the database, so every expected value in
     * the tests comes from the five XML files read here.
     */
    @Override
    protected DataSource initDataSource() throws Exception {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("oracle.jdbc.driver.OracleDriver");
        dataSource.setUrl("jdbc:oracle:thin:@localhost:1521:orcl");
        dataSource.setUsername("test1");
        dataSource.setPassword("test1");
        
        // Each of the five tables gets a loadMetaData call, then a readXml call, and then a single
        // insertAll covers them all. A table added to the seed needs an entry in both lists.
        dbUnitHelper = new OracleDbUnitHelper(dataSource);
        dbUnitHelper.loadMetaData("MY_USER");
        dbUnitHelper.loadMetaData("MY_ROLE");
        dbUnitHelper.loadMetaData("MY_USER_PROP");
        dbUnitHelper.loadMetaData("MY_USER_ROLE");
        dbUnitHelper.loadMetaData("MY_ROLE_PERM");
        
        dbUnitHelper.readXml("MY_USER",
            getClass().getResourceAsStream("my_user.xml")
        );
        dbUnitHelper.readXml("MY_ROLE",
            getClass().getResourceAsStream("my_role.xml")
        );
        dbUnitHelper.readXml("MY_USER_PROP",
            getClass().getResourceAsStream("my_user_prop.xml")
        );
        dbUnitHelper.readXml("MY_USER_ROLE",
            getClass().getResourceAsStream("my_user_role.xml")
        );
        dbUnitHelper.readXml("MY_ROLE_PERM",
            getClass().getResourceAsStream("my_role_perm.xml")
        );
        
        dbUnitHelper.insertAll(true);
        
        // The helper keeps its own reference to this data source, and the fixture receives the
        // same instance.
        return dataSource;
    }
    
    /**
     * Loads user1 and user4, one of each boolean value, and expects every field and property to
     * equal the objects built in the constructor.
     */
    @Test
    public void testLoadUserByName() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        User user1 = uprovider.loadUserByName(this.user1.getName());
        AssertHelper.assertObjectEquals(User.class, this.user1, user1);
        
        User user4 = uprovider.loadUserByName(this.user4.getName());
        AssertHelper.assertObjectEquals(User.class, this.user4, user4);
    }
    
    /**
     * findAllUsers is expected to return all five seeded users in User1 to User5 order.
     */
    @Test
    public void testFindAllUsers() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        User[] users1 = uprovider.findAllUsers().toArray(new User[] {});
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user1, user2, user3, user4, user5
            },
            users1
        );
    }
    
    @Test
    public void testLoadRoleByName() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        Role role1 = uprovider.loadRoleByName(this.role1.getName());
        AssertHelper.assertObjectEquals(Role.class, this.role1, role1);
        
        Role role2 = uprovider.loadRoleByName(this.role2.getName());
        AssertHelper.assertObjectEquals(Role.class, this.role2, role2);
    }
    
    @Test
    public void testFindUsers() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        // The last two arguments act as a zero-based offset and a count. "Us" matches all five
        // users, so (1, 2) yields positions 1 and 2, which are user2 and user3.
        User[] users1 = uprovider.findUsers("Us", null, 1, 2).toArray(new User[] {});
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user2, user3
            },
            users1
        );
        
        // With offset 2 and count 3, the list of five yields user3, user4 and user5.
        User[] users2 = uprovider.findUsers("Us", null, 2, 3).toArray(new User[] {});
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user3, user4, user5
            },
            users2
        );
        
        // With true, the matching list shrinks to user1, user2, user3 and user5. Offset 2
        // therefore leaves only user3 and user5, even though three were asked for.
        User[] users3 = uprovider.findUsers("Us", true, 2, 3).toArray(new User[] {});
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user3, user5
            },
            users3
        );
        
        // A null text filter matches every user, and false keeps only user4.
        User[] users4 = uprovider.findUsers(null, false, 0, 5).toArray(new User[] {});
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user4
            },
            users4
        );
        
        User[] users5 = uprovider.findUsers("ser2", true, 0, 1).toArray(new User[] {});
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user2
            },
            users5
        );
        
        // "Bum" is not part of any user name, since the names are User1 to User5. This case
        // expects the search to reach user5 through another field, such as its Name property.
        User[] users6 = uprovider.findUsers("Bum", true, 0, 1).toArray(new User[] {});
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user5
            },
            users6
        );
        
        // A count of 100 is larger than the five rows and still returns all of them in order.
        User[] users7 = uprovider.findUsers(null, null, 0, 100).toArray(new User[] {});
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user1, user2, user3, user4, user5
            },
            users7
        );
    }
    
    /**
     * The counts use the same filters as findUsers but have no paging. "Us" matches all 5 users,
     * adding true drops user4 to give 4, and null text with false counts only user4.
     */
    @Test
    public void testFindUsersCount() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        int c1 = uprovider.findUsersCount("Us", null);
        Assert.assertEquals(5, c1);

        int c2 = uprovider.findUsersCount("Us", true);
        Assert.assertEquals(4, c2);
        
        int c3 = uprovider.findUsersCount(null, false);
        Assert.assertEquals(1, c3);

        int c4 = uprovider.findUsersCount("ser2", true);
        Assert.assertEquals(1, c4);

        int c5 = uprovider.findUsersCount("Bum", true);
        Assert.assertEquals(1, c5);

        int c6 = uprovider.findUsersCount(null, null);
        Assert.assertEquals(5, c6);
    }
    
    @Test
    public void testFindRoles() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        // "part" matches all three roles, so offset 1 and count 2 return role2 and role3.
        Role[] roles1 = uprovider.findRoles("part", null, 1, 2).toArray(new Role[] {});
        AssertHelper.assertObjectArrayEquals(Role.class,
            new Role[] {
                role2, role3
            },
            roles1
        );
        
        // Only role2 carries false, so a count of 2 still returns a single role.
        Role[] roles2 = uprovider.findRoles("part", false, 0, 2).toArray(new Role[] {});
        AssertHelper.assertObjectArrayEquals(Role.class,
            new Role[] {
                role2
            },
            roles2
        );
        
        Role[] roles3 = uprovider.findRoles("part", true, 0, 5).toArray(new Role[] {});
        AssertHelper.assertObjectArrayEquals(Role.class,
            new Role[] {
                role1, role3
            },
            roles3
        );
        
        // A null text filter with true returns the same two roles as "part" with true.
        Role[] roles4 = uprovider.findRoles(null, true, 0, 5).toArray(new Role[] {});
        AssertHelper.assertObjectArrayEquals(Role.class,
            new Role[] {
                role1, role3
            },
            roles4
        );
        
        // "part1" narrows the match to role1 only.
        Role[] roles5 = uprovider.findRoles("part1", true, 0, 5).toArray(new Role[] {});
        AssertHelper.assertObjectArrayEquals(Role.class,
            new Role[] {
                role1
            },
            roles5
        );

        Role[] roles6 = uprovider.findRoles(null, null, 0, 5).toArray(new Role[] {});
        AssertHelper.assertObjectArrayEquals(Role.class,
            new Role[] {
                role1, role2, role3
            },
            roles6
        );
    }
    
    /**
     * Mirrors testFindRoles without paging: 3 for "part", 1 for false, 2 for true and 1 for
     * "part1".
     */
    @Test
    public void testFindRolesCount() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        int c1 = uprovider.findRolesCount("part", null);
        Assert.assertEquals(3, c1);

        int c2 = uprovider.findRolesCount("part", false);
        Assert.assertEquals(1, c2);
        
        int c3 = uprovider.findRolesCount("part", true);
        Assert.assertEquals(2, c3);

        int c4 = uprovider.findRolesCount(null, true);
        Assert.assertEquals(2, c4);

        int c5 = uprovider.findRolesCount("part1", true);
        Assert.assertEquals(1, c5);

        int c6 = uprovider.findRolesCount(null, null);
        Assert.assertEquals(3, c6);
    }
    
    /**
     * A null user gives an empty list rather than an error. user1 holds only role1, and user3
     * holds role2 and role3 in that order.
     */
    @Test
    public void testFindRolesByUser() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        String[] roles1 = uprovider.findRolesByUser(null).toArray(new String[] {});
        Assert.assertArrayEquals(
            new String[] {
                
            },
            roles1
        );
        
        String[] roles2 = uprovider.findRolesByUser(user1.getName()).toArray(new String[] {});
        Assert.assertArrayEquals(
            new String[] {
                role1.getName()
            },
            roles2
        );

        String[] roles3 = uprovider.findRolesByUser(user3.getName()).toArray(new String[] {});
        Assert.assertArrayEquals(
            new String[] {
                role2.getName(), role3.getName()
            },
            roles3
        );
    }
    
    /**
     * The same seeded links seen from the role side: role1 has user1 and user2, and role2 has
     * user2, user3 and user5. A null role gives an empty list.
     */
    @Test
    public void testFindUsersByRole() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        String[] users1 = uprovider.findUsersByRole(null).toArray(new String[] {});
        Assert.assertArrayEquals(
            new String[] {
                
            },
            users1
        );
        
        String[] users2 = uprovider.findUsersByRole(role1.getName()).toArray(new String[] {});
        Assert.assertArrayEquals(
            new String[] {
                user1.getName(), user2.getName()
            },
            users2
        );

        String[] users3 = uprovider.findUsersByRole(role2.getName()).toArray(new String[] {});
        Assert.assertArrayEquals(
            new String[] {
                user2.getName(), user3.getName(), user5.getName()
            },
            users3
        );
    }
    
    @Test
    public void testFindPermsByRole() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        // Converter.toLongArray turns each result into a long array. A null role gives an empty
        // array, role1 holds 10001 to 10003, and role2 holds 10002 and 10005, so 10002 is shared.
        long[] perms1 = Converter.toLongArray(uprovider.findPermsByRole(null));
        Assert.assertArrayEquals(
            new long[] {
                
            },
            perms1
        );
        
        long[] perms2 = Converter.toLongArray(uprovider.findPermsByRole(role1.getName()));
        Assert.assertArrayEquals(
            new long[] {
                10001L, 10002L, 10003L
            },
            perms2
        );
        
        long[] perms3 = Converter.toLongArray(uprovider.findPermsByRole(role2.getName()));
        Assert.assertArrayEquals(
            new long[] {
                10002L, 10005L
            },
            perms3
        );
    }
    
    /**
     * Null and empty user names yield false rather than failing. user3 is outside role1 but inside
     * role2.
     */
    @Test
    public void testIsUserInRole() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        Assert.assertFalse(uprovider.isUserInRole(null,     role1.getName()));
        Assert.assertFalse(uprovider.isUserInRole("",       role1.getName()));
        Assert.assertFalse(uprovider.isUserInRole(user3.getName(), role1.getName()));
        
        Assert.assertTrue (uprovider.isUserInRole(user1.getName(), role1.getName()));
        Assert.assertTrue (uprovider.isUserInRole(user2.getName(), role2.getName()));
        Assert.assertTrue (uprovider.isUserInRole(user3.getName(), role2.getName()));
    }
    
    @Test
    public void testIsPermitted() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        // A null or empty permission list passes even for the empty user name, while any non-empty
        // list fails for a null or empty user.
        Assert.assertTrue (uprovider.isPermitted("",       null));
        Assert.assertTrue (uprovider.isPermitted("",       new int[] {}));
        Assert.assertFalse(uprovider.isPermitted(null,     new int[] { 101 }));
        Assert.assertFalse(uprovider.isPermitted("",       new int[] { 101 }));
        // user3 holds 10005 through role2, so false here means every listed code must be granted;
        // the single code 20001 fails the whole check.
        Assert.assertFalse(uprovider.isPermitted(user3.getName(), new int[] { 10005, 20001 }));
        
        // user1 holds 10002 and 10003 through role1, and user2 gets 10003 the same way.
        Assert.assertTrue (uprovider.isPermitted(user1.getName(), new int[] { 10002, 10003 }));
        Assert.assertTrue (uprovider.isPermitted(user2.getName(), new int[] { 10003 }));
        Assert.assertTrue (uprovider.isPermitted(user3.getName(), new int[] { 10004 }));
    }
    
    /**
     * Null, empty and unknown names all report false. user4 exists despite its false flag.
     */
    @Test
    public void testIsUserExists() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        Assert.assertFalse(uprovider.isUserExists(null));
        Assert.assertFalse(uprovider.isUserExists(""));
        
        Assert.assertFalse(uprovider.isUserExists("Karf"));
        Assert.assertTrue (uprovider.isUserExists(user1.getName()));
        Assert.assertTrue (uprovider.isUserExists(user4.getName()));
    }
    
    /**
     * The same cases for roles: role2 exists despite its false flag.
     */
    @Test
    public void testIsRoleExists() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        Assert.assertFalse(uprovider.isRoleExists(null));
        Assert.assertFalse(uprovider.isRoleExists(""));
        
        Assert.assertFalse(uprovider.isRoleExists("Karf"));
        Assert.assertTrue (uprovider.isRoleExists(role1.getName()));
        Assert.assertTrue (uprovider.isRoleExists(role2.getName()));
    }
    
    @Test
    public void testValidateUser() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        // Null or empty names and empty passwords fail, while user1 to user3 pass with their
        // seeded passwords.
        Assert.assertFalse(uprovider.validateUser(null, ""));
        Assert.assertFalse(uprovider.validateUser("", ""));
        
        Assert.assertFalse(uprovider.validateUser(user1.getName(), ""));
        Assert.assertFalse(uprovider.validateUser(user2.getName(), ""));
        Assert.assertTrue (uprovider.validateUser(user1.getName(), "1234abcd"));
        Assert.assertTrue (uprovider.validateUser(user2.getName(), "def567"));
        Assert.assertTrue (uprovider.validateUser(user3.getName(), "111111"));
        
        // user4, the only user built with false, is expected to fail with the same password that
        // succeeds for user3.
        Assert.assertFalse(uprovider.validateUser(user4.getName(), "111111"));
    }
    
    @Test
    public void testAddUser() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        User user1 = new User("NewUser", true, null);
        user1.put("Name", "Ajikd");
        user1.put("Age",  BigDecimal.valueOf(78));
        
        // addUser returns a non-null password string that must validate at once. The stored
        // properties must read back equal, and the full listing must place NewUser ahead of User1.
        String password1 = uprovider.addUser(user1);
        Assert.assertNotNull(password1);
        Assert.assertTrue (uprovider.validateUser(user1.getName(), password1));
        AssertHelper.assertObjectEquals(User.class, user1, uprovider.loadUserByName("NewUser"));
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user1,
                this.user1,
                this.user2,
                this.user3,
                this.user4,
                this.user5
            },
            uprovider.findUsers(null, null, 0, 100).toArray(new User[] {})
        );
    }
    
    @Test
    public void testAddUserWithoutProps() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());

        // A user without properties is read back with none, alone or among the others.
        User user1 = new User("Bare", true, null);
        // The returned password is ignored here; only the stored record and its place in
        // findAllUsers are checked.
        uprovider.addUser(user1);
        AssertHelper.assertObjectEquals(User.class, user1, uprovider.loadUserByName("Bare"));
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user1, this.user1, this.user2, this.user3, this.user4, this.user5
            },
            uprovider.findAllUsers().toArray(new User[] {})
        );
    }

    @Test
    public void testAddRole() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());

        Role role1 = new Role("NewRole", "<Role>", "A new role", true);

        // addRole reports 1. The role must then load back unchanged and appear in findRoles before
        // Role1.
        int c1 = uprovider.addRole(role1);
        Assert.assertEquals(1, c1);
        AssertHelper.assertObjectEquals(Role.class, role1, uprovider.loadRoleByName("NewRole"));
        AssertHelper.assertObjectArrayEquals(Role.class,
            new Role[] {
                role1, this.role1, this.role2, this.role3
            },
            uprovider.findRoles(null, null, 0, 100).toArray(new Role[] {})
        );
    }
    
    @Test
    public void testUpdatePassword() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        // Changing user2's password returns 1 and must leave the seeded passwords of user1 and
        // user3 working.
        int c1 = uprovider.updatePassword(user2.getName(), "123456890");
        Assert.assertEquals(1, c1);
        Assert.assertTrue (uprovider.validateUser(user2.getName(), "123456890"));
        Assert.assertTrue (uprovider.validateUser(user1.getName(), "1234abcd"));
        Assert.assertTrue (uprovider.validateUser(user3.getName(), "111111"));
        
        Assert.assertFalse(uprovider.validateUser(user4.getName(), "111111"));
    }
    
    @Test
    public void testResetPassword() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());
        
        // resetPassword returns a password that must validate for user2, while the other users
        // keep their seeded passwords.
        String password1 = uprovider.resetPassword(user2.getName());
        Assert.assertTrue (uprovider.validateUser(user2.getName(), password1));
        Assert.assertTrue (uprovider.validateUser(user1.getName(), "1234abcd"));
        Assert.assertTrue (uprovider.validateUser(user3.getName(), "111111"));
        
        Assert.assertFalse(uprovider.validateUser(user4.getName(), "111111"));
    }
    
    @Test
    public void testUpdateUser() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());

        // Built from user1 with false, then overrides Name and adds a Balance property that the
        // expected user1 does not carry. After updateUser returns 1, the reload must equal this
        // object, so both the flag and the new property must persist, and user2 must stay
        // unchanged.
        User user1 = new User(this.user1.getName(), false, this.user1);
        user1.put("Name",    "Jerry Mode");
        user1.put("Balance", new BigDecimal("10034.92"));
        
        int c1 = uprovider.updateUser(user1);
        Assert.assertEquals(1, c1);
        AssertHelper.assertObjectEquals(User.class, user1, uprovider.loadUserByName(this.user1.getName()));
        AssertHelper.assertObjectEquals(User.class, this.user2, uprovider.loadUserByName(this.user2.getName()));
    }
    
    @Test
    public void testUpdateRole() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());

        // Every field except the name changes, including the flag. role2 and role3 must reload
        // unchanged.
        Role role1 = new Role(this.role1.getName(), "New title", "New description", false);
        
        int c1 = uprovider.updateRole(role1);
        Assert.assertEquals(1, c1);
        AssertHelper.assertObjectEquals(Role.class, role1, uprovider.loadRoleByName(this.role1.getName()));
        AssertHelper.assertObjectEquals(Role.class, this.role2, uprovider.loadRoleByName(this.role2.getName()));
        AssertHelper.assertObjectEquals(Role.class, this.role3, uprovider.loadRoleByName(this.role3.getName()));
    }
    
    @Test
    public void testeRemoveUser() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());

        // Removing user2 returns 1 and leaves four users in order.
        int c1 = uprovider.removeUser(user2.getName());
        Assert.assertEquals(1, c1);
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user1, user3, user4, user5
            },
            uprovider.findUsers(null, null, 0, 1000).toArray(new User[] {})
        );

        // role2 was linked to user2, user3 and user5. After both removals only user3 remains, so
        // removing a user also drops its role links.
        int c2 = uprovider.removeUser(user5.getName());
        Assert.assertEquals(1, c2);
        AssertHelper.assertObjectArrayEquals(User.class,
            new User[] {
                user1, user3, user4
            },
            uprovider.findUsers(null, null, 0, 1000).toArray(new User[] {})
        );
        Assert.assertArrayEquals(
            new String[] {
                user3.getName()
            },
            uprovider.findUsersByRole(role2.getName()).toArray(new String[] {})
        );
    }
    
    @Test
    public void testeRemoveRole() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());

        // Removing role3 returns 1, and user3's roles then shrink from role2 and role3 to role2
        // alone, so the role's user links go with it.
        int c1 = uprovider.removeRole(role3.getName());
        Assert.assertEquals(1, c1);
        AssertHelper.assertObjectArrayEquals(Role.class,
            new Role[] {
                role1, role2
            },
            uprovider.findRoles(null, null, 0, 1000).toArray(new Role[] {})
        );
        Assert.assertArrayEquals(
            new String[] {
                role2.getName()
            },
            uprovider.findRolesByUser(user3.getName()).toArray(new String[] {})
        );
    }
    
    @Test
    public void testAssignRoles() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());

        // Afterwards user1 no longer holds role1, so assignRoles replaces a user's roles instead
        // of adding to them. user2 keeps role1 and role2.
        uprovider.assignRoles(user1.getName(), role2.getName(), role3.getName());
        Assert.assertArrayEquals(
            new String[] {
                role2.getName(), role3.getName()
            },
            uprovider.findRolesByUser(user1.getName()).toArray(new String[] {})
        );
        Assert.assertArrayEquals(
            new String[] {
                role1.getName(), role2.getName()
            },
            uprovider.findRolesByUser(user2.getName()).toArray(new String[] {})
        );
    }
    
    @Test
    public void testAssignPerms() {
        OracleUserPermProvider uprovider = new OracleUserPermProvider();
        uprovider.setSessionFactory(getSessionFactory());

        // 104 and 105 replace role1's seeded 10001 to 10003, while role2's permissions stay
        // untouched.
        uprovider.assignPerms(role1.getName(), 104L, 105L);
        Assert.assertArrayEquals(
            new long[] {
                104L, 105L
            },
            Converter.toLongArray(uprovider.findPermsByRole(role1.getName()))
        );
        Assert.assertArrayEquals(
            new long[] {
                10002L, 10005L
            },
            Converter.toLongArray(uprovider.findPermsByRole(role2.getName()))
        );
    }
    
}
