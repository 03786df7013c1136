/*
 * Static helpers for Rx-style functions and for Iterables and Sets. safe wraps an action so that
 * its errors go to a handler. map, filter and flatMap return lazy Iterables built on
 * AbstractIterator, whose computeNext gives the next element or endOfData. toList, toSet, max,
 * foreach, any and all consume an Iterable at once, and the set helpers always return new
 * HashSets.
 */
package com.quavatro.ingkee.base.utils.common.func;

import android.util.Log;

import com.quavatro.ingkee.base.utils.Objects;
import com.quavatro.ingkee.base.utils.guava.AbstractIterator;
import com.quavatro.ingkee.base.utils.mechanism.helper.Contract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.functions.Action1;
import rx.functions.Func1;

public class Functions {

    public static <T> Action1<T> safe(final Action1<T> action) {
        Contract.require(action != null);
        return safe(action, logError());
    }

    /**
     * Any Throwable from the action, Errors included, is passed to the error handler instead of
     * being thrown, so callers never see the failure.
     */
    public static <T> Action1<T> safe(final Action1<T> action, final Action1<Throwable> error) {
        Contract.require(action != null);
        Contract.require(error != null);
        return t -> {
            try {
                action.call(t);
            } catch (Throwable e) {
                error.call(e);
            }
        };
    }

    public static <T> Func1<T, Boolean> nonNull() {
        return object -> object != null;
    }

    /**
     * A single shared no-op instance is handed out for every element type, which is why
     * emptyAction1 needs an unchecked return.
     */
    private static final Action1 EMPTY_ACTION1 = o -> {

    };

    public static <T> Action1<T> emptyAction1() {
        //noinspection unchecked
        return EMPTY_ACTION1;
    }

    public static Action1<Throwable> report2Bugly(final String tag) {
        Contract.require(tag != null);
        return e -> Log.e("%s, %s", tag, e);
    }

    private static final Action1<Throwable> LOG_ERROR = Throwable::printStackTrace;

    public static Action1<Throwable> logError() {
        return LOG_ERROR;
    }

    public static <T, R> Iterable<R> map(final Iterable<T> fromIterable,
                                         final Func1<T, R> transform) {
        Contract.require(fromIterable != null);
        Contract.require(transform != null);
        // Each call to iterator() opens a new source iterator, so the mapped Iterable can be
        // walked more than once, and the transform runs again each time.
        return () -> {
            final Iterator<T> fromIterator = fromIterable.iterator();
            return new AbstractIterator<R>() {
                @Override
                protected R computeNext() {
                    if (fromIterator.hasNext()) {
                        T from = fromIterator.next();
                        return transform.call(from);
                    }
                    return endOfData();
                }
            };
        };
    }

    public static <T> Iterable<T> filter(final Iterable<? extends T> unfiltered,
                                         final Func1<T, Boolean> predicate) {
        return () -> {
            final Iterator<? extends T> unfilteredIterator = unfiltered.iterator();
            return new AbstractIterator<T>() {
                @Override
                protected T computeNext() {
                    // Non-matching items are skipped inside one computeNext call, so a long run of
                    // rejects is consumed before the next match is returned. A null Boolean from
                    // the predicate throws on unboxing.
                    while (unfilteredIterator.hasNext()) {
                        T unfilteredItem = unfilteredIterator.next();
                        if ((boolean) predicate.call(unfilteredItem)) {
                            return unfilteredItem;
                        }
                    }
                    return endOfData();
                }
            };
        };
    }

    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        // A List argument is returned itself, not copied, so changes to the result change the
        // source. Other Collections are copied into a new ArrayList.
        if (iterable instanceof List) {
            //noinspection unchecked
            return (List<T>) iterable;
        } else if (iterable instanceof Collection) {
            //noinspection unchecked
            return new ArrayList<>((Collection) iterable);
        } else {
            List<T> list = new ArrayList<>();
            for (T item : iterable) {
                list.add(item);
            }
            return list;
        }
    }

    public static <T> T max(final Iterable<? extends T> iterable,
                            Comparator<T> comparator) {
        final Iterator<? extends T> iterator = iterable.iterator();
        // An empty iterable gives null. Because only a strictly greater element replaces the
        // current one, the first of several equal maxima is kept: for 3, 5, 5 the first 5 is
        // returned.
        if (!iterator.hasNext())
            return null;
        T maxT = iterator.next();
        while (iterator.hasNext()) {
            T element = iterator.next();
            if (comparator.compare(element, maxT) > 0) {
                maxT = element;
            }
        }
        return maxT;
    }

    public static <T> Func1<T, Boolean> equal(T y) {
        return x -> Objects.equals(y, x);
    }

    public static <T> Func1<T, Boolean> not(Func1<T, Boolean> predicate) {
        return t -> !predicate.call(t);
    }

    public static <T> void foreach(Iterable<? extends T> iterable, Action1<T> action1) {
        Contract.require(iterable != null);
        Contract.require(action1 != null);
        for (T t : iterable) {
            action1.call(t);
        }
    }

    /**
     * Stops at the first match. An empty iterable gives false here and true in all.
     */
    public static <T> boolean any(Iterable<? extends T> iterable, Func1<T, Boolean> predicate) {
        for (T t : iterable) {
            if (predicate.call(t)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean all(Iterable<? extends T> iterable, Func1<T, Boolean> predicate) {
        for (T t : iterable) {
            if (!predicate.call(t)) {
                return false;
            }
        }
        return true;
    }

    public static <T extends Iterable<R>, R> Iterable<R> flatMap(Iterable<T> iterable) {
        return flatMap(iterable, inner -> inner);
    }

    public static <T extends Iterable, R> Iterable<R> flatMap(Iterable<T> iterable, final Func1<T, Iterable<R>> transform) {
        // The outer iterator is taken once, when flatMap is called, and curFlatIter is a field of
        // the returned Iterable. Every iterator() call therefore reads from the same position, and
        // the elements can be walked only once.
        final Iterator<T> outIter = iterable.iterator();
        return new Iterable<R>() {
            private Iterator<R> curFlatIter;

            @Override
            public Iterator<R> iterator() {
                return new AbstractIterator<R>() {
                    @Override
                    protected R computeNext() {
                        if (curFlatIter != null && curFlatIter.hasNext()) {
                            return curFlatIter.next();
                        } else {
                            T next;
                            while (outIter.hasNext()) {
                                next = outIter.next();
                                Iterable flatIterable = transform.call(next);
                                // A null inner Iterable is skipped, and an empty one moves on to
                                // the next outer element, so for [[1], null, [], [2]] the output
                                // is 1, 2.
                                if (flatIterable == null) {
                                    continue;
                                }
                                //noinspection unchecked
                                curFlatIter = flatIterable.iterator();
                                if (curFlatIter.hasNext()) {
                                    return curFlatIter.next();
                                }
                            }
                        }
                        return endOfData();
                    }
                };
            }
        };
    }

    public static <T> Set<T> toSet(Iterable<T> iterable) {
        // A Set argument is returned as is, and any other Collection is copied into a HashSet,
        // which drops duplicates and does not keep order.
        if (iterable instanceof Set) {
            //noinspection unchecked
            return (Set<T>) iterable;
        } else if (iterable instanceof Collection) {
            //noinspection unchecked
            return new HashSet<>((Collection) iterable);
        } else {
            Set<T> set = new HashSet<>();
            for (T item : iterable) {
                set.add(item);
            }
            return set;
        }
    }

    /**
     * Gives the symmetric difference, the union minus the intersection: {1, 2} and {2, 3} give {1,
     * 3}. Neither input is changed.
     */
    public static <T> Set<T> difference(Set<T> setA, Set<T> setB) {
        Set<T> tmp = aggregate(setA, setB);
        tmp.removeAll(intersection(setA, setB));
        return tmp;
    }

    public static <T> Set<T> intersection(Set<T> setA, Set<T> setB) {
        Set<T> tmp = new HashSet<>(setA);
        tmp.retainAll(setB);
        return tmp;
    }

    public static <T> Set<T> aggregate(Set<T> setA, Set<T> setB) {
        Set<T> tmp = new HashSet<>(setA);
        tmp.addAll(setB);
        return tmp;
    }

}
