package app.gkc.terminal.Api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIClient {
    /**
     * Retrofit rejects a base URL that does not end in "/", and the relative endpoint paths
     * resolve against it. The setting terminal.api.url (a system property) points it elsewhere.
     */
    public static final String BASE_URL = System.getProperty("terminal.api.url", "https://terminal-api.example/");
    private static Retrofit retrofit = null;

    /**
     * Builds one shared Retrofit instance on the first call and returns that same instance
     * afterwards.
     */
    public static Retrofit getClient() {
        if (retrofit == null) {

            // Connect, read and write timeouts are each 120 seconds.
            OkHttpClient okClient = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

}
