/*
 * Keeps an ordered list of routes without duplicates and finds the first route that matches a URL
 * and HTTP method. Duplicates are judged by Route.equals, which compares HTTP method and pattern.
 * The add methods skip a route that is already present, and set refuses one equal to a different
 * entry. The remaining list operations pass straight to the backing ArrayList.
 */
package org.xx.armory.web.dispatchers.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.xx.armory.commons.Validators;
import org.xx.armory.http.HttpMethod;

public final class RouteTable implements List<Route> {
    /**
     * Pairs the matched route with the placeholder values taken from the URL; only find creates
     * one, and both parts are non-null.
     */
    public static final class MatchResult {
        private MatchResult(Route route, RouteData routeData) {
            Validators.notNull(route, "route");
            Validators.notNull(routeData, "routeData");

            this.route = route;
            this.routeData = routeData;
        }

        public final Route getRoute() {
            return this.route;
        }

        public final RouteData getRouteData() {
            return this.routeData;
        }

        public final String getTemplate() {
            return this.getRoute().getTemplate();
        }

        private final Route route;
        private final RouteData routeData;
    }

    public RouteTable() { }

    /**
     * Routes are tried in list order and the first non-null RouteData wins, so an earlier route
     * shadows a later overlapping one. Returns null when no route matches.
     */
    public MatchResult find(String url, HttpMethod httpMethod) {
        url = Validators.checkString(url, "url");
        Validators.notNull(httpMethod, "httpMethod");

        for (Route route : this.innerData) {
            RouteData routeData = route.match(url, httpMethod);
            if (routeData != null) {
                return new MatchResult(route, routeData);
            }
        }

        return null;
    }

    private List<Route> innerData = new ArrayList<Route>();

    @Override
    public boolean add(Route route) {
        if (!innerData.contains(route)) {
            return innerData.add(route);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean addAll(Collection<? extends Route> c) {
        // Returns true if at least one route was added. Routes already present, or repeated within
        // c, are skipped.
        boolean ret = false;

        for (Route route : c) {
            if (this.add(route)) {
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public void clear() {
        innerData.clear();
    }

    @Override
    public boolean contains(Object o) {
        return innerData.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return innerData.containsAll(c);
    }

    @Override
    public boolean isEmpty() {
        return innerData.isEmpty();
    }

    @Override
    public Iterator<Route> iterator() {
        return innerData.iterator();
    }

    @Override
    public boolean remove(Object o) {
        return innerData.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return innerData.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return innerData.retainAll(c);
    }

    @Override
    public int size() {
        return innerData.size();
    }

    @Override
    public Object[] toArray() {
        return innerData.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return innerData.toArray(a);
    }

    /**
     * A duplicate is silently ignored here, whereas set throws.
     */
    public void add(int index, Route route) {
        if (!innerData.contains(route)) {
            innerData.add(index, route);
        }
    }

    public boolean addAll(int index, Collection<? extends Route> c) {
        boolean ret = false;

        for (Route route : c) {
            if (!innerData.contains(route)) {
                // index advances only when a route is inserted, so added routes keep the order of
                // c. For example, inserting [A, B, A] at 0 into [X] gives [A, B, X].
                innerData.add(index++, route);
                ret = true;
            }
        }

        return ret;
    }

    public Route get(int index) {
        return innerData.get(index);
    }

    @Override
    public int indexOf(Object route) {
        return innerData.indexOf(route);
    }

    @Override
    public int lastIndexOf(Object route) {
        return innerData.lastIndexOf(route);
    }

    @Override
    public ListIterator<Route> listIterator() {
        return innerData.listIterator();
    }

    @Override
    public ListIterator<Route> listIterator(int index) {
        return innerData.listIterator(index);
    }

    @Override
    public Route remove(int index) {
        return innerData.remove(index);
    }

    @Override
    public Route set(int index, Route route) {
        // A route equal to another entry is refused, as the table holds no duplicates.
        final int i = innerData.indexOf(route);
        // An equal route may replace the entry at its own index. With [A, B], set(0, B2) where B2
        // equals B throws, while set(1, B2) succeeds.
        if (i >= 0 && i != index) {
            throw new IllegalArgumentException("route");
        }
        return innerData.set(index, route);
    }

    @Override
    public List<Route> subList(int fromIndex, int toIndex) {
        return innerData.subList(fromIndex, toIndex);
    }

}
