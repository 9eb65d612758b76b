// Stand-in for Google Play services' task failure listener, under the shrunk name the SDK uses.
package q0;

public interface c_2 {
    void a(Exception exception);
}
