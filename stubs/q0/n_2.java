// Stand-in for a Google Play services task constant, under the shrunk name the SDK uses.
package q0;

public final class n_2 {
    public static final int a = 0;
}
