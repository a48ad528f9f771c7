package org.xx.armory.security;

import java.util.List;

/**
 * 用户角色及权限数据提供。角色为权限集合，用户通过所属角色获得权限。
 * <p/>
 * UserPermProvider 接口获取用户和角色数据均基于名称进行。
 */
public interface UserPermProvider {

  /**
   * 验证用户口令正确性。
   *
   * @param userName 用户名，非 {@code null}。
   * @param password 口令，非 {@code null}。
   * @return 口令是否正确。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  boolean validateUser(String userName, String password);

  /**
   * 根据用户名获取用户实体。
   *
   * @param userName 用户名称，非 {@code null}。
   * @return 用户实体，若不存在则为 {@code null}。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  User loadUserByName(String userName);

  /**
   * 根据角色名获取角色实体。
   *
   * @param roleName 角色名称，非{@code null}。
   * @return 角色实体。若不存在则为 {@code null}。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  Role loadRoleByName(String roleName);

  /**
   * 指定查询条件分页查询用户信息。
   *
   * @param userName 用户名称，可以是部分字符串，{@code null} 表示不对用户名做约束。
   * @param enabled  用户状态，{@code null} 表示不对用户状态做约束。
   * @param skip     分页模式下跳过的记录数。
   * @param fetch    分页模式下每页提取记录数，小于等于 0 表示不使用分页模式，全部提取。
   * @return 符合查询条件的用户列表，非 {@code null}。
   * @throws IllegalArgumentException 入参出现负值。
   */
  List<User> findUsers(String userName, Boolean enabled, int skip, int fetch);

  /**
   * 获取指定查询条件用户总数。
   *
   * @param userName 用户名称，可以是部分字符串，{@code null} 表示不对用户名做约束。
   * @param enabled  用户状态，{@code null} 表示不对用户状态做约束。
   * @return 符合查询条件的用户总数。
   */
  int findUsersCount(String userName, Boolean enabled);

  /**
   * 获取全部用户列表。
   *
   * @return 全部用户列表，非 {@code null}。
   */
  List<User> findAllUsers();

  /**
   * 指定查询条件分页查询角色信息。
   *
   * @param roleName 角色名称，可以是部分字符串，{@code null} 表示不对角色名做约束。
   * @param enabled  角色状态，{@code null} 表示不对角色状态做约束。
   * @param skip     分页模式下跳过的记录数。
   * @param fetch    分页模式下每页提取记录数，小于等于 0 表示不使用分页模式，全部提取。
   * @return 符合查询条件的角色列表，非 {@code null}。
   * @throws IllegalArgumentException 入参出现负值。
   */
  List<Role> findRoles(String roleName, Boolean enabled, int skip, int fetch);

  /**
   * 获取指定查询条件角色总数。
   *
   * @param roleName 角色名称，可以是部分字符串，{@code null} 表示不对角色名做约束。
   * @param enabled  角色状态，{@code null} 表示不对角色状态做约束。
   * @return 符合查询条件的角色总数。
   */
  int findRolesCount(String roleName, Boolean enabled);

  /**
   * 根据用户名获取该用户所属的角色列表。
   *
   * @param userName 用户名称，非 {@code null}。
   * @return 该用户所属的角色列表，非 {@code null}。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  List<String> findRolesByUser(String userName);

  /**
   * 根据角色名获取含有该角色的用户列表。
   *
   * @param roleName 角色名称，非 {@code null}。
   * @return 含有该角色的用户列表，非 {@code null}。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  List<String> findUsersByRole(String roleName);

  /**
   * 获取指定角色所具有的权限代码列表。权限代码参见 {@link org.xx.armory.security.Perm}。
   *
   * @param roleName 角色名称，非 {@code null}。
   * @return 该角色所具有的权限代码列表，非 {@code null}。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  List<Long> findPermsByRole(String roleName);

  /**
   * 判断指定用户是否拥有某角色。
   *
   * @param userName 用户名称，非 {@code null}。
   * @param roleName 角色名称，非 {@code null}。
   * @return 该用户是否含有该角色。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  boolean isUserInRole(String userName, String roleName);

  /**
   * 判断指定用户是否拥有某一访问权限。
   *
   * @param userName 用户名称，非 {@code null}。
   * @param perms    权限值集合，非 {@code null}。
   * @return 该用户是否含有上述权限之一。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  boolean isPermitted(String userName, int[] perms);

  /**
   * 检查指定用户名在本系统中是否已经存在。
   *
   * @param userName 用户名称，非 {@code null}。
   * @return 本系统中是否已经存在该用户。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  boolean isUserExists(String userName);

  /**
   * 检查指定角色名在本系统中是否已经存在。
   *
   * @param roleName 角色名称，非 {@code null}。
   * @return 本系统中是否已经存在该角色。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  boolean isRoleExists(String roleName);

  /**
   * 添加用户。
   *
   * @param newUser 新建用户信息，非 {@code null}。
   * @return 新建用户的密码。
   * @throws IllegalArgumentException 相同 {@code userName} 的用户已经存在。
   * @throws NullPointerException     入参含有 {@code null}。
   */
  String addUser(User newUser);

  /**
   * 删除用户。
   *
   * @param userName 用户名称，非 {@code null}。
   * @return 删除的业务实体个数，0 或 1。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  int removeUser(String userName);

  /**
   * 更新用户信息。不处理密码，密码单独更新。
   *
   * @param updatingUser 需要更新的用户信息，非 {@code null}。
   * @return 更新的业务实体个数，0 或 1。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  int updateUser(User updatingUser);

  /**
   * 更新用户口令。
   *
   * @param userName    用户名称。非 {@code null}。
   * @param newPassword 用户新密码。非 {@code null}。
   * @return 更新的业务实体个数，0 或 1。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  int updatePassword(String userName, String newPassword);

  /**
   * 添加角色。
   *
   * @param role 需要创建的角色信息，非 {@code null}。
   * @return 新建的角色实体个数，0 或 1。
   * @throws IllegalArgumentException 相同 {@code roleName} 的角色已经存在。
   * @throws NullPointerException     入参含有 {@code null}。
   */
  int addRole(Role role);

  /**
   * 删除角色。
   *
   * @param roleName 角色名称。
   * @return 删除的业务实体个数，0 或 1。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  int removeRole(String roleName);

  /**
   * 更新角色信息。角色权限通过 {@link #assignPerms(String, long...)} 设置。
   *
   * @param role 角色信息。非 {@code null}。
   * @return 更新的业务实体个数，0 或 1。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  int updateRole(Role role);

  /**
   * 重置用户密码并返回新密码。
   *
   * @param userName 用户名称。非 {@code null}。
   * @return 新密码值，若该用户不存在则为 {@code null}。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  String resetPassword(String userName);

  /**
   * 设置用户的角色集合。
   *
   * @param userName  用户名称，非 {@code null}。
   * @param roleNames 用户对应角色名集合，非 {@code null}。
   * @return 更新的业务实体个数。0 表示该用户不存在；n &gt; 0 表示该用户角色被更新为该集合。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  int assignRoles(String userName, String... roleNames);

  /**
   * 设置角色的权限集合。
   *
   * @param roleName 角色名称，非 {@code null}。
   * @param perms    该角色在本系统中具有的权限集合。
   * @return 更新的业务实体个数。0 表示该角色不存在；n &gt; 0 表示该角色权限被更新为该集合。
   * @throws NullPointerException 入参含有 {@code null}。
   */
  int assignPerms(String roleName, long... perms);
}
