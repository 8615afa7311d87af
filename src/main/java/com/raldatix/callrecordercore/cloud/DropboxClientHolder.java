/*
 * Holds one process-wide Dropbox API client built on OkHttp. initIfNeeded builds it only once from
 * an access key, and createClient rebuilds it every time. One of the two must run before
 * getClient, which throws IllegalStateException otherwise.
 */
package com.raldatix.callrecordercore.cloud;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientHolder {
	private static DbxClientV2 client;

	public static void initIfNeeded(String key) {
		// A later call with a different key keeps the existing client; use createClient to replace
		// it.
		if (client == null) createClient(key);
	}

	public static void createClient(String key) {
		okhttp3.OkHttpClient http = OkHttp3Requestor.defaultOkHttpClient();
		// The setting cloud.server.url sends every request to that server instead of Dropbox's.
		final String server = System.getProperty("cloud.server.url");
		if (server != null) {
			final okhttp3.HttpUrl target = okhttp3.HttpUrl.get(server);
			// The interceptor swaps only scheme, host and port, keeping each request's path, query
			// and headers.
			http = http.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
					.url(chain.request().url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build())
					.build())).build();
		}
		DbxRequestConfig cfg = DbxRequestConfig.newBuilder("callrecorder-v2")
				.withHttpRequestor(new OkHttp3Requestor(http)).build();
		client = new DbxClientV2(cfg, key);
	}

	public static DbxClientV2 getClient() {
		if (client == null) throw new IllegalStateException("Client not initialized.");
		return client;
	}
}
