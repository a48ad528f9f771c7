package org.xx.armory.wrappers;

/**
 * Base of the module wrappers: holds the name the wrapper is configured under and its description.
 */
public abstract class AbstractModuleWrapper implements ModuleWrapper {

    /**
     * Both start as "", so the getters return "" until set; the setters store whatever they are
     * given, null included.
     */
    private String name = "";
    private String description = "";

    @Override
    public String getName() {
        return name;
    }

    /**
     * set the name of this wrapper, the key of its configuration section.
     *
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * set the description of this wrapper.
     *
     * @param description the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }
}
