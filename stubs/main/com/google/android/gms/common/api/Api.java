// Stand-in for Google Play services' com.google.android.gms.common.api.Api.
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * A Play services API that a GoogleApiClient can add, with options of type O. Each client that
 * adds it gets its own Api.Client, made by the API's builder.
 */
public final class Api<O> {

    /**
     * The API's side of one GoogleApiClient: it is told when the client connects and disconnects.
     */
    public interface Client {
        void connect();

        void disconnect();
    }

    public interface ClientBuilder<O> {
        Client build(Context context, O options);
    }

    private final String name;
    private final ClientBuilder<O> builder;

    public Api(String name, ClientBuilder<O> builder) {
        this.name = name;
        this.builder = builder;
    }

    Client buildClient(Context context, O options) {
        return builder.build(context, options);
    }

    @Override
    public String toString() {
        return name;
    }
}
