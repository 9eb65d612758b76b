/*
 * Model with final fields: a Summary holds a name, type and text plus one Detail, which holds
 * named ItemGroups of string values. ItemGroup exposes its values through an unmodifiable view, so
 * later changes to the passed list still show through. Detail keeps its groups list as given.
 */
package app.geofence.model;

import java.util.Collections;
import java.util.List;

public final class Summary {

    public final String name;

    public final String type;

    public final String text;

    public final Summary.Detail details;

    public Summary(String name, String type, String text, Summary.Detail details) {
        this.name = name;
        this.type = type;
        this.text = text;
        this.details = details;
    }

    public static class Detail {

        public final String name;

        public final String kind;

        public final List<Summary.ItemGroup> groups;

        public Detail(String name, String kind, List<Summary.ItemGroup> groups) {
            this.name = name;
            this.kind = kind;
            this.groups = groups;
        }

    }

    public static final class ItemGroup {

        public final String name;

        public final List<String> values;

        public ItemGroup(String name, List<String> values) {
            this.name = name;
            // A null values list makes this constructor throw NullPointerException.
            this.values = Collections.unmodifiableList(values);
        }

    }

}
