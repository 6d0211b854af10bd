/*
 * Retrofit interface with two asynchronous calls: a GET of a device's reconfiguration count by
 * serial number, and a PUT of a registration-configuration request body.
 */
package ru.jalveza.rschip.server;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;

interface IRestClient
{
    @GET("/api/reconf-count/{serial_number}/")
    public void reconfCount(@Path("serial_number") String serialNumber, Callback<MResponseReconfCount> callback);

    @PUT("/api/registration-configuration/")
    public void decreaseReconfCount(@Body MRequestReconf request, Callback<Object> callback);
}
