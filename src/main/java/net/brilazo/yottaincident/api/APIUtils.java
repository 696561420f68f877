package net.brilazo.yottaincident.api;

public class APIUtils {

    private APIUtils() {
    }

    public static APIService getAPIService() {
        return RetrofitClient.getClient(getBaseUrl()).create(APIService.class);
    }

    static String getBaseUrl() {
        // Relative endpoint paths in APIService resolve against this root.
        return "https://webapi.example";
    }
}
