package net.brilazo.yottaincident.api;

public class APIUtils {

    private APIUtils() {
    }

    public static APIService getAPIService() {
        return RetrofitClient.getClient(getBaseUrl()).create(APIService.class);
    }

    static String getBaseUrl() {
        // Relative endpoint paths in APIService resolve against this root. The system property
        // yotta.backend.url, when set, points the app at another server (such as stubs/stubserver).
        return System.getProperty("yotta.backend.url", "https://webapi.example");
    }
}
