/*
 * One condition inside a dynamic text: a parameter name, the test to apply (DynamicTextType), an
 * optional comparison value, and the text tied to the condition. Identity is the pair of test type
 * and parameter name; value and text take no part in hashing or equality.
 */
package org.xx.armory.db.tools.autodb;

import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

public final class DbDynamicTextItem extends ParsedObject {
    private final String parameterName;
    private final String value;
    private final DynamicTextType dynamicType;
    private final String text;


    /**
     * parameterName, dynamicType and text must be non-null, otherwise NullPointerException; value
     * is the only argument allowed to be null.
     */
    public DbDynamicTextItem(final LineInfo lineInfo, final String parameterName, final String value,
            final DynamicTextType dynamicType, final String text) {
        super(lineInfo);
        if (parameterName == null) {
            throw new NullPointerException("parameterName");
        }
        if (dynamicType == null) {
            throw new NullPointerException("dynamicType");
        }
        if (text == null) {
            throw new NullPointerException("text");
        }

        this.parameterName = parameterName;
        this.dynamicType = dynamicType;
        this.text = text;

        this.value = value;
    }


    public String getParameterName() {
        return parameterName;
    }


    /** This value may be null. */
    public String getValue() {
        return value;
    }


    public DynamicTextType getDynamicType() {
        return dynamicType;
    }


    public String getText() {
        return text;
    }


    /**
     * Hashes the same two fields that equals compares, so equal items land in the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dynamicType == null) ? 0 : dynamicType.hashCode());
        result = prime * result + ((parameterName == null) ? 0 : parameterName.hashCode());
        return result;
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Items that differ only in value or text compare equal, e.g. two EQUALS tests on
        // parameter "id" with values "1" and "2".
        DbDynamicTextItem other = (DbDynamicTextItem) obj;
        if (dynamicType != other.dynamicType) {
            return false;
        }
        if (parameterName == null) {
            if (other.parameterName != null) {
                return false;
            }
        } else if (!parameterName.equals(other.parameterName)) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        // The value is left out of this text.
        return "DbDynamicTextItem [parameterName=" + parameterName + ", dynamicType=" + dynamicType + ", text=" + text
                + "]";
    }
}
