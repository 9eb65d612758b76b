// Stand-in for Google Play services' parcel helper.
package common;

public final class ParcelHelper {

    /** The value written before a payload that is present; 0 stands for a null payload. */
    public static final int marker = 1;
}
