// Stand-in for Google Play services' API request: the call to run against a connected client,
// which completes the task it is handed, and the features the call needs.
package apicore;

import clientapi.ApiDescriptor;

import feature.ApiFeature;

import tasks.PendingTask;

public final class TaskCall {

    public interface Call {
        void run(ApiDescriptor.Client client, PendingTask task) throws Exception;
    }

    public final ApiFeature[] features;

    public final boolean autoResolve;

    public final Call call;

    private TaskCall(Builder builder) {
        this.features = builder.features;
        this.autoResolve = builder.autoResolve;
        this.call = builder.call;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public ApiFeature[] features;
        public boolean autoResolve = true;
        public Call call;

        public TaskCall build() {
            return new TaskCall(this);
        }
    }
}
