/*
 * Checks Conditions.in and Conditions.notIn for an INTEGER parameter of value 6 against
 * comma-separated list strings. Each test builds its own parameter from a new BasicSessionFactory.
 */
package org.xx.armory.db.test;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.db.Conditions;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicSessionFactory;

/**
 * Tests for {@link Conditions}.
 */
public final class TestConditions {
    @Test
    public void testIn() {
        SessionFactory factory = BasicSessionFactory.newInstance();
        Parameter p = factory.newParameter("p1", ParameterType.INTEGER, 6).build();
        // Spaces around items are tolerated: " 6 " still matches 6.
        Assert.assertTrue(Conditions.in(p, "2,3,   4, 6 , 5"));
        Assert.assertFalse(Conditions.in(p, null));
        Assert.assertFalse(Conditions.in(p, ""));
        Assert.assertFalse(Conditions.in(p, "3,4,5"));
    }

    @Test
    public void testNotIn() {
        SessionFactory factory = BasicSessionFactory.newInstance();
        Parameter p = factory.newParameter("p1", ParameterType.INTEGER, 6).build();
        Assert.assertFalse(Conditions.notIn(p, "2,3,   4, 6 , 5"));
        // A null list gives false for both in and notIn, while an empty list gives false for in
        // and true for notIn.
        Assert.assertFalse(Conditions.notIn(p, null));
        Assert.assertTrue(Conditions.notIn(p, ""));
        Assert.assertTrue(Conditions.notIn(p, "3,4,5"));
    }
}
