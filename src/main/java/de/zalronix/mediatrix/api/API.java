package de.zalronix.mediatrix.api;

import de.zalronix.mediatrix.api.client.IClientAPI;
import de.zalronix.mediatrix.api.factories.MediatrixServerAPI;

/** Entry point to the server API (server side) and to the client API (set by the client program at start). */
public final class API {

    private static volatile IClientAPI clientAPI;

    private API() {
    }

    public static MediatrixServerAPI getServerAPI() {
        return MediatrixServerAPI.getServerAPI();
    }

    public static IClientAPI getClientAPI() {
        return clientAPI;
    }

    /** Called once by the client program after it has built its connection to the server. */
    public static void setClientAPI(IClientAPI api) {
        clientAPI = api;
    }

    /** true inside the client program, i.e. once the client API has been set. */
    public static boolean isClient() {
        return clientAPI != null;
    }

    /** The unit (mandant) the client is connected to, or null. */
    public static String getMandant() {
        IClientAPI api = clientAPI;
        return api == null ? null : api.getConnectionAPI().getMandant();
    }
}
