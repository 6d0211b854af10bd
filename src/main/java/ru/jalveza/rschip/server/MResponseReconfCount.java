/*
 * Gson maps the reply's reconf_count key into reconfCount.
 */
package ru.jalveza.rschip.server;

import com.google.gson.annotations.SerializedName;

public class MResponseReconfCount
{
    @SerializedName("reconf_count")
    public int reconfCount;

}
