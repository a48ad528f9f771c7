/*
 * Tests the MiscUtils helpers one call at a time: string joining, stream reading, merging sets and
 * beans, hashing arguments, copying fields by reflection, first and last element lookup, indexed
 * enumeration, and finding the root message of a cause chain. Several tests also pin the null or
 * empty case, which the helpers answer with an empty or null value rather than an exception. Log4j
 * gets a basic console setup once before any test runs.
 */
package org.xx.armory.commons.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.IndexedElement;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.ObjectDumper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/**
 * 测试 {@link MiscUtils} 所包括的各种功能。
 */
@SuppressWarnings("JavaDoc")
public final class TestMiscUtils {

    @BeforeClass
    public static void initOnce() {
        // BasicConfigurator adds a console appender to the root logger, so any logging done by the
        // helpers under test is printed.
        BasicConfigurator.configure();
    }

    @Test
    public void testConcat() {
        // Empty pieces add nothing, and no separator is inserted: "a", "", "b", "", "c" joins to
        // "abc".
        assertEquals("abc", MiscUtils.concat("a", "", "b", "", "c"));
    }

    @Test
    public void testReadAll() throws IOException {
        String s1 = "一段测ab试32用def的文字";

        // The cast picks the InputStream overload for a null argument; a null stream must read as
        // "" rather than fail.
        assertEquals("", MiscUtils.readString((InputStream) null));
        // The bytes are encoded as UTF-8 and the same charset name is passed back, so the mixed
        // Chinese and ASCII text must round-trip exactly.
        assertEquals("一段测ab试32用def的文字", MiscUtils.readString(
                new ByteArrayInputStream("一段测ab试32用def的文字".getBytes("utf-8")), "utf-8"));
    }

    @Test
    public void testMerge() {
        Set<String> s1 = new HashSet<>();
        Set<String> s2 = new HashSet<>();
        Set<String> s3 = new HashSet<>();
        Set<String> s4 = new HashSet<>();
        s1.add("i1");
        s1.add("i2");
        s1.add(null);
        s1.add("i3");
        s2.add("i3");
        s2.add("i4");
        s2.add("i5");
        // Adding null a second time leaves s1 unchanged, because a HashSet holds at most one null.
        s1.add(null);
        s3.add("i1");
        s3.add("i2");
        s3.add("i3");
        s3.add("i4");
        s3.add("i5");
        s3.add(null);

        // A null operand acts as an empty set: merging with null returns the other set's contents,
        // and two nulls give the empty s4. Merging s1 and s2 gives their union, with the null
        // member included and the shared "i3" appearing once.
        assertEquals(s1, MiscUtils.merge(s1, null));
        assertEquals(s2, MiscUtils.merge(null, s2));
        assertEquals(s4, MiscUtils.merge(null, null));
        assertEquals(s3, MiscUtils.merge(s1, s2));
    }

    @SuppressWarnings("unused")
    private class MergeBean1 {
        private int p1;
        private String p2;

        public MergeBean1(int p1, String p2) {
            this.p1 = p1;
            this.p2 = p2;
        }

        public int getP1() {
            return p1;
        }

        public String getP2() {
            return p2;
        }
    }

    @SuppressWarnings("unused")
    private class MergeBean2 {
        private String p1;
        private String p3;

        public MergeBean2(String p1, String p3) {
            this.p1 = p1;
            this.p3 = p3;
        }

        public String getP1() {
            return p1;
        }

        public String getP3() {
            return p3;
        }
    }

    @Test
    public void testMerge2() {
        MergeBean1 bean1 = new MergeBean1(25, "abc");
        MergeBean2 bean2 = new MergeBean2("def", "--X");

        // The result is keyed by property name; p1 is present in both beans, and the second
        // argument's "def" replaces 25, giving three keys in all.
        Map<String, Object> m1 = MiscUtils.merge(bean1, bean2);

        assertEquals(3, m1.size());
        assertEquals("def", m1.get("p1"));
        assertEquals("abc", m1.get("p2"));
        assertEquals("--X", m1.get("p3"));
    }

    @Test
    public void testUniqueHash() {
        String hash1 = MiscUtils.uniqueHash(7, 6, "abc");
        String hash2 = MiscUtils.uniqueHash();
        String hash3 = MiscUtils.uniqueHash("abc", 6, 7);
        System.out.println("Hash1: " + hash1);

        // Different argument lists, including the same values in reverse order and no values at
        // all, must hash to different strings.
        assertNotEquals(hash1, hash2);
        assertNotEquals(hash1, hash3);
        assertNotEquals(hash2, hash3);
    }

    @Test
    public void testUniqueHashBytes() {
        byte[] hash1 = MiscUtils.uniqueHashBytes(7, 6, "abc");
        byte[] hash2 = MiscUtils.uniqueHashBytes();
        byte[] hash3 = MiscUtils.uniqueHashBytes("abc", 6, 7);

        // These lines only print the arrays for inspection; the assertions below compare them by
        // content with Arrays.equals.
        System.out.println(ObjectDumper.dump(hash1));
        System.out.println(ObjectDumper.dump(hash2));
        System.out.println(ObjectDumper.dump(hash3));

        assertFalse(Arrays.equals(hash1, hash2));
        assertFalse(Arrays.equals(hash1, hash3));
        assertFalse(Arrays.equals(hash2, hash3));
    }

    @SuppressWarnings("unused")
    private static class CopyBean {
        private static final String KIND = "copy";
        private int p1;
        private String p2;
    }

    /**
     * Static fields belong to the class, so a constant declared by it does not stop the copy.
     */
    @Test
    public void testCopyTo() {
        CopyBean src = new CopyBean();
        src.p1 = 25;
        src.p2 = "abc";
        CopyBean dst = new CopyBean();

        // dst starts with the defaults 0 and null, so the assertions below pass only if both
        // values were copied from src.
        MiscUtils.copyTo(CopyBean.class, src, dst);

        assertEquals(25, dst.p1);
        assertEquals("abc", dst.p2);
    }

    @Test
    public void testFirstOrNull() {
        Collection<String> c1 = new ArrayList<>();
        // An empty collection yields null, not an exception; once items are added, the first in
        // iteration order is returned.
        assertEquals(null, MiscUtils.firstOrNull(c1));
        c1.add("abc");
        c1.add("def");
        assertEquals("abc", MiscUtils.firstOrNull(c1));
    }

    @Test
    public void testFirstOrNullOfStream() {
        Collection<String> c1 = new ArrayList<>();
        // The stream form must agree with the collection form: null for an empty stream, otherwise
        // "abc".
        assertEquals(null, MiscUtils.firstOrNull(c1.stream()));
        c1.add("abc");
        c1.add("def");
        assertEquals("abc", MiscUtils.firstOrNull(c1.stream()));
    }

    @Test
    public void testLastOrNull() {
        Collection<String> c1 = new ArrayList<>();
        // An empty collection gives null; otherwise the result is the last element in iteration
        // order, "def" here.
        assertEquals(null, MiscUtils.lastOrNull(c1));
        c1.add("abc");
        c1.add("def");
        assertEquals("def", MiscUtils.lastOrNull(c1));
    }

    @Test
    public void testEnumerate() {
        Collection<String> c1 = new ArrayList<>();
        c1.add("abc");
        c1.add("def");
        c1.add("ghi");
        c1.add("jkl");
        c1.add("mno");

        // Indices start at 0 and follow iteration order; assertArrayEquals compares elements with
        // equals, so IndexedElement's equality decides the match.
        assertArrayEquals(
                new IndexedElement[]{new IndexedElement<>(0, "abc"), new IndexedElement<>(1, "def"), new IndexedElement<>(2, "ghi"), new IndexedElement<>(3, "jkl"), new IndexedElement<>(4, "mno")},
                Converter.toList(MiscUtils.enumerate(c1)).toArray());
    }

    @Test
    public void testGetRootLocalizedMessage() {
        try {
            throw new Throwable("Message1", new Throwable("Message2"));
        } catch (Throwable t) {
            // The deepest cause supplies the message: "Message1" wraps "Message2", so "Message2"
            // is expected.
            assertEquals("Message2", MiscUtils.getRootLocalizedMessage(t));

            try {
                throw new Throwable("Message1");
            } catch (Throwable t1) {
                // With no cause, the throwable itself is the root and its own message is returned.
                assertEquals("Message1", MiscUtils.getRootLocalizedMessage(t1));

                try {
                    throw new Throwable("Message1", new NullPointerException());
                } catch (Throwable t2) {
                    // The root here is a NullPointerException with no message, and the result must
                    // be "", not null and not the outer "Message1".
                    assertEquals("", MiscUtils.getRootLocalizedMessage(t2));
                }
            }
        }
    }

}
