// Stand-in for a Google Play services API descriptor, under the shrunk name the SDK uses, with its
// options type (c_2) and the no-options type (c_2.c_3).
package z;

public final class a_2<O extends a_2.c_2> {

    public interface c_2 {
        final class c_3 implements c_2 {
        }
    }

    public final String name;

    public a_2(String name) {
        this.name = name;
    }
}
