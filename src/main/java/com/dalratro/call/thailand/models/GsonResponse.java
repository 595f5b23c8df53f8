package com.dalratro.call.thailand.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * Maps a server reply: restResponse gives the success flag, restMessage the raw JSON payload.
 */
public class GsonResponse {


  @SerializedName("restResponse")
  public boolean isSuccess;

  @SerializedName("restMessage")
  public JsonElement result;

}
