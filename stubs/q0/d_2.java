// Stand-in for Google Play services' task success listener, under the shrunk name the SDK uses.
package q0;

public interface d_2 {
    void a(Object result);
}
