// Stand-in for a Google Play services API client: each request builds a connection through the
// API's ClientBuilder, runs its call once connected, and disconnects.
package clientapi;

import android.content.Context;
import android.os.Looper;

import apicore.TaskCall;

import com.google.android.gms.common.internal.b_2;

import tasks.PendingTask;

/**
 * Settings and the type given to doRequest are ignored in this stub, while the library client
 * shares one managed connection per API rather than connecting for each request.
 */
public class ApiClient<O extends ApiDescriptor.Options> {

    public static final class Settings {
        public static final Settings DEFAULT = new Settings();
    }

    private final Context context;

    private final ApiDescriptor<O> api;

    private final O options;

    public ApiClient(Context context, ApiDescriptor<O> api, O options, Settings settings) {
        this.context = context.getApplicationContext();
        this.api = api;
        this.options = options;
    }

    protected PendingTask doRequest(int type, TaskCall request) {
        PendingTask task = new PendingTask();
        ApiDescriptor.Client[] connection = new ApiDescriptor.Client[1];
        connection[0] = api.builder.buildClient(context, Looper.getMainLooper(), new b_2("com.google.android.gms"), options,
                () -> {
                    try {
                        request.call.run(connection[0], task);
                    } catch (Exception e) {
                        task.setException(e);
                    } finally {
                        connection[0].disconnect();
                    }
                },
                reason -> task.setException(new IllegalStateException(api.name + " unavailable: " + reason)));
        connection[0].connect();
        return task;
    }
}
