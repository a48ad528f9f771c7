/*
 * Builds the program's module wrappers from the "armory.wrappers" configuration section when this
 * class is initialized. Keys of the form "<wrapper>.<property>" are grouped by wrapper name. Each
 * group must name a className, which is instantiated by reflection; the wrapper then gets its name
 * and its remaining properties set through ReflectUtils. A group that fails is logged and skipped,
 * so INSTANCE holds only wrappers that loaded, ordered by name.
 */
package org.xx.armory.wrappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.ReflectUtils;
import org.xx.armory.config.ConfigurationProviders;

/**
 * wrappers loader.
 */
public final class ModuleWrappers {

    /**
     * Runs once, during static initialization of the class; an absent or empty section yields an
     * empty array, never null.
     */
    public static ModuleWrapper[] INSTANCE = load(ConfigurationProviders.getInstance().getSection("armory.wrappers"));

    private ModuleWrappers() {
        // A private constructor prevents instances; the class only offers the static INSTANCE.
        assert false;
    }

    private static ModuleWrapper[] load(final Map<String, String> config) {
        if (config == null || config.size() == 0) {
            return new ModuleWrapper[0];
        }

        final List<ModuleWrapper> ret = new ArrayList<>();
        // The TreeMap sorts wrapper names, so INSTANCE is in alphabetical order by name, not file
        // order: "auth" loads before "db".
        final Map<String, Map<String, String>> values = new TreeMap<>();

        for (final Map.Entry<String, String> entry : config.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            final String key = entry.getKey().trim();
            // Only the first dot separates the wrapper name. "db.url" gives name "db" and property
            // part "url"; "db.pool.size" gives name "db" and property part "pool.size". Keys with
            // no dot or ending in a dot are skipped.
            final int dp = key.indexOf('.');
            if (dp == -1 || dp == key.length() - 1) {
                continue;
            }
            final String name = key.substring(0, dp).trim();
            if (name.length() == 0) {
                continue;
            }
            // The property part goes through Converter.camel, and the result is the name that
            // ReflectUtils.setProperty receives.
            final String pname = Converter.camel(key.substring(dp + 1));
            // A null value becomes "" and other values are trimmed before being applied.
            final String pvalue = entry.getValue() == null ? "" : entry.getValue().trim();
            logDebug("module wrapper " + name + "." + pname + " = " + pvalue);
            Map<String, String> props = values.get(name);
            if (props == null) {
                props = new HashMap<>();
                values.put(name, props);
            }
            // Two keys that map to the same wrapper and property name overwrite each other; the
            // later entry in the map's iteration wins.
            props.put(pname, pvalue);
        }

        for (final Map.Entry<String, Map<String, String>> entry : values.entrySet()) {
            final String name = entry.getKey();
            final Map<String, String> props = entry.getValue();
            logDebug("loading module wrapper: " + name + " ...");
            try {
                final String className = props.get("className");
                if (className == null || className.length() == 0) {
                    // A missing or empty className is raised as an exception so the catch below
                    // logs it and skips only this wrapper.
                    throw new NullPointerException("className cannot be null or empty");
                }
                // Class.newInstance needs an accessible no-argument constructor. A class that does
                // not implement ModuleWrapper fails the cast; both failures land in the catch.
                final ModuleWrapper wrapper = (ModuleWrapper) Class.forName(className).newInstance();
                // The wrappers key their context entries by this name.
                ReflectUtils.setProperty(wrapper, "name", name);
                for (final Map.Entry<String, String> pentry : props.entrySet()) {
                    if ("className".equals(pentry.getKey())) {
                        continue;
                    }
                    ReflectUtils.setProperty(wrapper, pentry.getKey(), pentry.getValue());
                }
                logDebug("loaded module wrapper: " + name);
                ret.add(wrapper);
            } catch (final Exception ex) {
                logError("failed to load module wrapper: " + name, ex);
            }
        }
        return ret.toArray(new ModuleWrapper[0]);
    }

    /**
     * The logger is fetched on every call instead of being held in a static field.
     */
    private static Log getLog() {
        return LogFactory.getLog(ModuleWrappers.class);
    }

    private static void logDebug(final String message) {
        if (getLog().isDebugEnabled()) {
            getLog().debug(message);
        }
    }

    @SuppressWarnings("unused")
    private static void logWarn(final String message, final Throwable cause) {
        if (getLog().isWarnEnabled()) {
            getLog().warn(message, cause);
        }
    }

    @SuppressWarnings("unused")
    private static void logError(final String message) {
        if (getLog().isErrorEnabled()) {
            getLog().error(message);
        }
    }

    private static void logError(final String message, final Throwable cause) {
        if (getLog().isErrorEnabled()) {
            getLog().error(message, cause);
        }
    }

}
