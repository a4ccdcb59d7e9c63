/*
 * Retrofit endpoint whose three path segments come from the arguments; the leading slash resolves
 * against the base URL's host, dropping any path it has.
 */
package net.obdanor.wiz.interfaces;

import net.obdanor.wiz.models.AdImage;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ApiInterface {

    @GET("/{xmlFeed}/{kathimeriniCy}/{generateXml}/splash_ads.php")
    Call<AdImage> getSingleAdImageResponse(@Path("xmlFeed") String xmlFeed,
                                           @Path("kathimeriniCy") String kathimeriniCy,
                                           @Path("generateXml") String generateXml);
}
