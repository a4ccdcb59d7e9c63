/*
 * Lazily builds one shared Retrofit instance with a Simple XML converter; only the first call's
 * base URL is used, and later arguments are ignored.
 */
package net.obdanor.wiz.components;

import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class ApiClient {

    private static Retrofit retrofit = null;

    public static Retrofit getClientXml(String baseUrl) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
