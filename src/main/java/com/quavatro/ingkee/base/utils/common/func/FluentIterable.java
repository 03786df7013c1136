/*
 * Wraps any Iterable in a chainable form. map and filter return new lazy views built by Functions,
 * so nothing runs until one of toList, toSet, max or foreach walks the chain. Each step pulls
 * elements from the one before it while iterating.
 */
package com.quavatro.ingkee.base.utils.common.func;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.functions.Action1;
import rx.functions.Func1;

public abstract class FluentIterable<T> implements Iterable<T>{
    @SafeVarargs
    public static <T> FluentIterable from(T... src){
        return of(src);
    }

    public static <T> FluentIterable<T> of(T[] src) {
        return of(Arrays.asList(src));
    }

    /**
     * The source is kept by reference, so later changes to it show up in each new iteration. The
     * cast only widens the element type from "? extends T" to T.
     */
    public static <T> FluentIterable<T> of(final Iterable<? extends T> source) {
        return new FluentIterable<T>() {
            public Iterator<T> iterator() {
                return (Iterator) source.iterator();
            }
        };
    }

    /**
     * The transform runs again on every iteration of the result, once for each element reached.
     */
    public <R> FluentIterable<R> map(Func1<T, R> map){
        return of(Functions.map(this, map));
    }

    public FluentIterable<T> filter(Func1<T, Boolean> filter){
        return of(Functions.filter(this, filter));
    }

    public List<T> toList(){
        return Functions.toList(this);
    }

    public Set<T> toSet(){
        return Functions.toSet(this);
    }

    public T max(Comparator<T> comparator){
        return Functions.max(this, comparator);
    }

    public void foreach(Action1<T> action1){
        Functions.foreach(this, action1);
    }

    @Override
    public String toString() {
        return "FluentIterable{}";
    }
}
