// Stand-in for Google Play services' geofencing request, under the shrunk name the SDK uses: the
// geofences, the initial trigger, a tag and the client's attribution tag.
package n0;

import java.util.List;

import l0.r_2;

public final class e_2 {

    public final List<r_2> a;
    public final int b;
    public final String c;
    public final String d;

    public e_2(List<r_2> geofences, int initialTrigger, String tag, String attributionTag) {
        this.a = geofences;
        this.b = initialTrigger;
        this.c = tag;
        this.d = attributionTag;
    }
}
