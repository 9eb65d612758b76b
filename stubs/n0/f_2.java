// Stand-in for Google Play services' location services entry, under the shrunk name the SDK uses.
package n0;

public final class f_2 {
    public static final z.a_2<z.a_2.c_2.c_3> a = new z.a_2<>("LocationServices.API");
}
