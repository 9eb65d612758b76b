// Stand-in for a Google Play services API descriptor: the API's name, the builder of its
// connections and its client key.
package clientapi;

import android.content.Context;
import android.os.Looper;

import apicore.ConnectionCallbacks;
import apicore.ConnectionFailedListener;

import com.google.android.gms.common.internal.b_2;

public final class ApiDescriptor<O extends ApiDescriptor.Options> {

    public interface Options {
        NoOptions NO_OPTIONS = new NoOptions();

        final class NoOptions implements Options {
            private NoOptions() {
            }
        }
    }

    /** A connection to the API's service. */
    public interface Client {
        void connect();

        void disconnect();
    }

    public static final class ClientKey<C extends Client> {
    }

    public abstract static class ClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, b_2 clientSettings, Object options,
                                           ConnectionCallbacks connectionCallbacks,
                                           ConnectionFailedListener connectionFailedListener);
    }

    public final String name;

    public final ClientBuilder builder;

    public final ClientKey<?> key;

    public ApiDescriptor(String name, ClientBuilder builder, ClientKey<?> key) {
        this.name = name;
        this.builder = builder;
        this.key = key;
    }
}
