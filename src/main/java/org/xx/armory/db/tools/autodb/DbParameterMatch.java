package org.xx.armory.db.tools.autodb;

public enum DbParameterMatch {
    /** Exactly matches, like 'AAAA', then only 'AAAA'. */
    EXACT,
    /** Means starts with the given string, like 'AAAA', then 'AAAAxxxx'. */
    STARTS_WITH,
    /** Means ends with the given string, like 'AAAA', then 'xxxxAAAA'. */
    ENDS_WITH,
    /** Means contains the given string, like 'AAAA', then 'xxAAAAxx'. */
    CONTAINS,
}
