package org.xx.armory.commons;

/**
 * Common transformer utilities. <br>
 */
public final class Transformers {

    /**
     * No instance. <br>
     */
    private Transformers() {

        // This only fires when assertions are enabled. The private constructor already blocks
        // outside instantiation.
        assert false;
    }

}
