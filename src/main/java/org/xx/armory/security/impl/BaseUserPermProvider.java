/*
 * Supplies user-permission providers with a salted password hash and a default password for new
 * accounts, both taken from the "armory.security" configuration section. The section is read once,
 * on first use, through a nested holder class and kept as an unmodifiable map. hash and
 * newPassword both read from that map, so the configuration provider must be set up before either
 * is first called.
 */
package org.xx.armory.security.impl;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.BasicConfigurator;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationProviders;
import org.xx.armory.config.PropertiesConfigurationProvider;
import org.xx.armory.security.UserPermProvider;
import org.xx.armory.services.AbstractService;

/**
 * 用户权限提供器基类。
 *
 */
public abstract class BaseUserPermProvider extends AbstractService implements UserPermProvider {
    protected static final int PROP_STRING_TYPE = 0;
    protected static final int PROP_NUMBER_TYPE = 1;

    /**
     * 默认构造器。
     */
    public BaseUserPermProvider() {
        super();
    }

    /**
     * Holder idiom: the JVM initializes INSTANCE only when ConfigHolder is first touched by
     * getConfig, not when BaseUserPermProvider loads, and class-initialization rules make that
     * single read thread-safe.
     */
    private static class ConfigHolder {
        public static final Map<String, String> INSTANCE = Collections.unmodifiableMap(
                ConfigurationProviders.getInstance().getSection("armory.security"));
    }

    protected String newPassword() {
        return defaultPassword();
    }

    private static Map<String, String> getConfig() {
        return ConfigHolder.INSTANCE;
    }

    /**
     * Validates the input with Validators.checkString, mixes it with the configured "hash-salt"
     * value through disturb, hashes the result and returns the bytes as a Base64 string.
     */
    protected static String hash(String s) {
        String salt = getConfig().get("hash-salt");
        return Base64.encodeBase64String(CryptographicUtils.hash(
                CryptographicUtils.disturb(Validators.checkString(s), salt)));
    }

    private static String defaultPassword() {
        return getConfig().get("default-password");
    }

    /**
     * Sets up log4j console logging and the properties configuration provider first, because the
     * first call to hash triggers the ConfigHolder read.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();
        PropertiesConfigurationProvider.configure(null);
        System.out.println(hash("507878"));
    }
}
