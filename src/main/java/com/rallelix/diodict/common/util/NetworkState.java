/*
 * Tracks whether a Wi-Fi or cellular link with internet capability is up, and whether the device's
 * public IP is placed in Korea. init registers two ConnectivityManager callbacks that set or clear
 * boolean flags on the singleton. Each time either transport becomes available, a background task
 * fetches a JSON geolocation reply and stores a country result in a static field. getNetworkState
 * and isKoreanIP only read these cached values, so they report "not connected" and "not Korean"
 * until init has run and a callback or lookup has completed.
 */
package com.rallelix.diodict.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkState {
	private static final String TAG = "NetworkState";

	private static NetworkState  instance;

	/**
	 * getNetworkState returns one of these three values.
	 */
	public static final int NETWORK_STATE_NOT_CONNECTED    = 0;
	public static final int NETWORK_STATE_3G_4G_CONNECTED  = 1;
	public static final int NETWORK_STATE_WIFI_CONNECTED   = 2;

	private boolean wifiConnected = false;
    private boolean cellularConnected = false;
	/**
	 * Written by IpCountryTask on a background thread and read by isKoreanIP; -1 until a lookup
	 * reads a response body, and set back to -1 whenever a later lookup fails.
	 */
	private static int ipCountryState = -1; // 1: KR, 2: other countries

	/**
	 * Creates the one shared instance on first call and returns it afterwards.
	 */
	public static NetworkState getInstance() {
		if(instance==null){
			instance = new NetworkState();
		}
		return instance;
	}

	private NetworkState(){}

    public int getNetworkState(){

        // Wi-Fi is tested first, so with both transports up the result is
        // NETWORK_STATE_WIFI_CONNECTED (2).
        if(wifiConnected){
            Log.i(TAG,"NETWORK_STATE_WIFI_CONNECTED");
	        return NETWORK_STATE_WIFI_CONNECTED;

        }else if(cellularConnected){

            Log.i(TAG,"NETWORK_STATE_3G_4G_CONNECTED");

	        return NETWORK_STATE_3G_4G_CONNECTED;
        }

        Log.i(TAG,"NETWORK_STATE_NOT_CONNECTED");
	    return NETWORK_STATE_NOT_CONNECTED;
    }

	/**
	 * Must run before the flags change at all; if the connectivity service is null, neither
	 * callback is registered and the state stays "not connected".
	 */
	public void init(Context context){
		ConnectivityManager cm = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));

		// 셀룰라 네트워크 이벤트를 위한 리스너 등록
		NetworkRequest cellularRequest = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) // 3G & 4G only
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.build();

		if(cm != null)
		cm.registerNetworkCallback(cellularRequest, cellularNetworkCallback);
		// WiFi 네트워크 이벤트를 위한 리스너 등록
		NetworkRequest wifiRequest = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.build();
		if(cm != null)
		cm.registerNetworkCallback(wifiRequest, wifiNetworkCallback);
	}

	/**
	 * 한국 IP인지를 검사한다.
	 * @return	한국=true, 한국이 아닐경우=false
	 */
	public boolean isKoreanIP() {
		boolean isKoreanIP = false;
		try {
			// Reads only the cached lookup result and does no network work, so it returns false
			// until a lookup has reported KR.
			if (ipCountryState == 1) {
				isKoreanIP = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isKoreanIP;
	}

	private final ConnectivityManager.NetworkCallback cellularNetworkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network) {
            cellularConnected = true;
			Log.i(TAG, "onAvailable" + " Cellular:" + network);

			// Every time a cellular network becomes available a fresh country lookup starts; the
			// public IP can differ per transport.
			new IpCountryTask().execute();
			super.onAvailable(network);
		}

		@Override
		public void onLost(Network network) {
            // Clears only the transport flag; ipCountryState keeps the last lookup result.
            cellularConnected = false;
			Log.i(TAG, "onLost" + " Cellular:" + network);
			super.onLost(network);
		}
	};

	private final ConnectivityManager.NetworkCallback wifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network) {
			wifiConnected = true;
			Log.i(TAG, "onAvailable" + " WIFI:" + network);
			// Same lookup on Wi-Fi; if both transports come up, two tasks can run and whichever
			// finishes last sets the stored value.
			new IpCountryTask().execute();
			super.onAvailable(network);
		}

		@Override
		public void onLost(Network network) {
			wifiConnected = false;
			Log.i(TAG, "onLost" + " WIFI:" + network);
			super.onLost(network);
		}
	};

	static class IpCountryTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Returns the country-code field of the reply; malformed JSON or a missing key makes
		 * getString throw JSONException, which is caught, so null comes back.
		 */
		private String parseCountryCode(String jsonString) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				String countryCode = jsonObject.getString("geoplugin_countryCode");
				if (countryCode != null)
					return countryCode;		//return KR or other
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Returns 1 when the reply's country code is KR in any letter case, 2 for any other or
		 * unparsable code once body bytes were read, and -1 when the connection, status or first
		 * read fails.
		 */
		private int fetchCountryCode() {
			int countryState = -1; 		// -1: unknown
			// At most 2048 bytes of the reply are read; the rest of a longer body is ignored.
			int bufferSize = 1024 * 2;
			byte[] byteBuffer = new byte[bufferSize];
			HttpURLConnection connection = null;

			try {
				URL url = new URL("http://www.geoplugin.net/json.gp");
				connection = (HttpURLConnection) url.openConnection();

				if (connection != null) {
					connection.setConnectTimeout(7000);
					connection.setReadTimeout(7000);

					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream entityIS = connection.getInputStream();

						if (entityIS != null) {
							// The loop keeps reading until the buffer is full or read returns -1;
							// a first read of 0 or less leaves countryState at -1.
							int totalReadBytes = entityIS.read(byteBuffer, 0, bufferSize);

							if (totalReadBytes > 0) {
								while (totalReadBytes < bufferSize) {
									int readBytes = entityIS.read(byteBuffer, totalReadBytes, bufferSize - totalReadBytes);

									if (readBytes < 0) {
										break;
									}

									totalReadBytes += readBytes;
								}

								String jsonString = new String(byteBuffer, StandardCharsets.UTF_8);
								String countryCode = parseCountryCode(jsonString);
								// A null code from a failed parse falls into the else branch and
								// counts as another country (2).
								if ((countryCode != null && countryCode.equalsIgnoreCase("kr"))) {
									countryState = 1;
								} else {
									countryState = 2;
								}
							}
						}

						connection.disconnect();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (countryState == 1) {
				Log.i(TAG, "IP countryCode : KR");
			}
			return countryState;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs off the main thread and overwrites the static field that isKoreanIP reads.
			ipCountryState = fetchCountryCode();
			Log.i(TAG, "networkCountry = " + ipCountryState);
			return null;
		}
	}
}
