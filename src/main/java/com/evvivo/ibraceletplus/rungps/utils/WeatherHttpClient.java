/*
 * Fetches weather data and weather icons over HTTP GET, blocking the calling thread until the body
 * is read. getWeatherData appends the caller's query text to a fixed endpoint and returns the body
 * as lines joined with CRLF. getImage appends an icon code to a fixed image path and returns the
 * raw bytes. Both return null when any exception occurs, and each closes its stream and
 * disconnects in finally, ignoring any errors there.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeatherHttpClient {
 private static String BASE_URL = "http://api.openweathermap.org/data/2.5/weather?";

 private static  String appid = "&appid="+ "YOUR_OPENWEATHERMAP_APPID";

 private static String IMG_URL = "http://openweathermap.org/img/w/";

 public String getWeatherData(String location) {
  HttpURLConnection con = null;
  InputStream is = null;

  try {
   // location is appended unchanged after the question mark, so it must already be formatted and
   // encoded as query parameters.
   con = (HttpURLConnection) (new URL(BASE_URL + location)).openConnection();
    Log.i("hm bl","  URL= "+BASE_URL + location);
   con.setRequestMethod("GET");
   con.setDoInput(true);
   con.setDoOutput(false);
   con.connect();

   // Let's read the response
   StringBuffer buffer = new StringBuffer();
   is = con.getInputStream();
   BufferedReader br = new BufferedReader(new InputStreamReader(is));
   String line = null;
   while ((line = br.readLine()) != null)
    buffer.append(line + "\r\n");

   is.close();
   con.disconnect();
   return buffer.toString();
  }
  catch (Exception e) {
   e.printStackTrace();
  }

  finally {
   try {
    is.close();
   }
   catch (Throwable t) {
   }
   try {
    con.disconnect();
   }
   catch (Throwable t) {
   }
  }

  return null;

 }

 public byte[] getImage(String code) {
  HttpURLConnection con = null;
  InputStream is = null;
  try {
   con = (HttpURLConnection) (new URL(IMG_URL + code)).openConnection();
   con.setRequestMethod("GET");
   con.setDoInput(true);
   con.setDoOutput(false);
   con.connect();

   // Let's read the response
   is = con.getInputStream();
   // Reads in 1024-byte chunks until read returns -1, writing only the bytes actually read each
   // time.
   byte[] buffer = new byte[1024];
   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   int read;
   while ((read = is.read(buffer)) != -1)
    baos.write(buffer, 0, read);

   return baos.toByteArray();
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  finally {
   try {
    is.close();
   }
   catch (Throwable t) {
   }
   try {
    con.disconnect();
   }
   catch (Throwable t) {
   }
  }

  return null;

 }

}
