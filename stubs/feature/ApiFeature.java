// Stand-in for a Google Play services API feature: a named feature of a service, at a version.
package feature;

public final class ApiFeature {

    public final String name;

    public final long version;

    public ApiFeature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
