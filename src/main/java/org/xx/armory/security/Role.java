package org.xx.armory.security;

/**
 * 角色实体。角色为权限集合，用户通过所属角色获得权限。
 */
public final class Role {
    private final String name;
    private final String title;
    private final String description;
    private final boolean enabled;

    /**
     * 构造角色实体。
     *
     * @param name        角色名称。
     * @param title       角色标题。
     * @param description 角色说明。
     * @param enabled     角色是否可用。
     */
    public Role(String name, String title, String description, boolean enabled) {
        // Values are stored as given, with no null checks or trimming. No equals is defined, so
        // roles compare by identity.
        this.name = name;
        this.title = title;
        this.description = description;
        this.enabled = enabled;
    }

    /**
     * 获取角色名称。
     *
     * @return 角色名称。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 获取角色标题。
     *
     * @return 角色标题。
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * 获取角色说明。
     *
     * @return 角色说明。
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * 判断角色是否可用。
     *
     * @return 角色是否可用。
     */
    public boolean isEnabled() {
        return this.enabled;
    }
}
