/*
 * Keeps an ordered list of script strings without duplicates, and iteration returns them in
 * first-added order.
 */
package org.xx.armory.web.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xx.armory.commons.Validators;

final class ScriptArray implements Iterable<String> {

    private List<String> data = new ArrayList<>();

    public void add(final String script) {
        Validators.notBlank(script, "script");

        // The linear contains check keeps only the first occurrence, so adding a, b, a yields a,
        // b.
        if(!this.data.contains(script)) {
            this.data.add(script);
        }
    }

    @Override
    public Iterator<String> iterator() {
        return this.data.iterator();
    }
}
