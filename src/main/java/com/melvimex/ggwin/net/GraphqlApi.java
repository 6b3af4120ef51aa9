/*
 * Declares Retrofit endpoints for a GraphQL server: a root GET, two POSTs to /graphql (one adding
 * an authorization header) and a POST to /APIV2/GraphQL, each returning the raw response body.
 */
package com.melvimex.ggwin.net;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface GraphqlApi {

    @GET("/")
    Call<ResponseBody> get();

    @POST("/graphql")
    Call<ResponseBody> postGraphql(@Body RequestBody body);

    @POST("/graphql")
    Call<ResponseBody> postGraphqlWithAuth(@Body RequestBody body, @Header("authorization") String auth);

    @POST("/APIV2/GraphQL")
    Call<ResponseBody> postGraphqlV2(@Body RequestBody body);

}
