// Stand-in for a Google Play services API failure, under the shrunk name the SDK uses: the
// failure's status, whose b is the status code.
package z;

public class b_2 extends Exception {

    public final Status a;

    public b_2(Status status) {
        super("API failure " + status.b);
        this.a = status;
    }

    public static final class Status {
        public final int b;

        public Status(int code) {
            this.b = code;
        }
    }
}
