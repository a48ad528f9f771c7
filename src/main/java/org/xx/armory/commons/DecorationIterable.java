/*
 * Wraps an Iterable so that each element passes through a UnaryOperator as it is read, and the
 * source is not changed. Each iterator() call asks the wrapped Iterable for a new iterator, and
 * decoration happens lazily in next(), once for each element returned.
 */
package org.xx.armory.commons;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * 可以“装饰”指定类型元素的{@code Iterable}实现类。
 *
 * <P>用来给已经存在的{@code Iterable}类在迭代器输出时，实现对{@code Iterable}所含元素的“装饰”操作。
 *
 * @param <E> 元素类型
 */
public final class DecorationIterable<E> implements Iterable<E> {

    private static class MyIterator<E> implements Iterator<E> {
        private final Iterator<E>   iterator;
        private final UnaryOperator<E>  decorator;

        MyIterator(Iterable<E> iterable, UnaryOperator<E> decorator) {
            this.iterator = iterable.iterator();
            this.decorator = decorator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public E next() {
            // The decorator runs on every call, so two iterators reading the same element decorate
            // it twice; remove() is not overridden and uses Iterator's default, which throws
            // UnsupportedOperationException.
            return decorator.apply(iterator.next());
        }

    }

    /**
     * 构造函数。
     *
     * @param iterable Iterable接口对象, 不能为null。
     * @param decorator 对Iterable的装饰处理方法, 不能为null。
     */
    public DecorationIterable(Iterable<E> iterable, UnaryOperator<E> decorator) {
        this.iterable   = Objects.requireNonNull(iterable);
        this.decorator  = Objects.requireNonNull(decorator);
    }

    private final   Iterable<E>         iterable;
    private final   UnaryOperator<E>    decorator;

    @Override
    public Iterator<E> iterator() {
        return new MyIterator<>(this.iterable, this.decorator);
    }

}
