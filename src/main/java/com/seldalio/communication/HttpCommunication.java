/*
 * Posts a JSON string to a single URL on an AsyncTask background thread and hands back the
 * response body as text. The constructor builds an Apache HTTP client with connection and read
 * timeouts and registers http on port 80 and https on port 443, the latter through an inner socket
 * factory whose trust manager checks the leaf certificate's dates and then the system trust store.
 * setUrl must be called before the task runs; sendPost records the kind of failure in
 * exception_id, which callers read through getExceptionId once the task completes.
 */
package com.seldalio.communication;

import android.os.AsyncTask;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.BaseUrlDecider;
import com.seldalio.utils.LOG;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpCommunication extends AsyncTask<String, Void, String> {
	public static int EXCEPTION_NONE     = 0;
	public static int EXCEPTION_CONNECTION = 1;
	public static int EXCEPTION_PROTOCOL = 2;
	public static int EXCEPTION_SSL_CERT  = 3;
	/**
	 * Reset to EXCEPTION_NONE at the start of each send, so it reflects only the latest attempt.
	 */
	public int exception_id = EXCEPTION_NONE;

	HttpResponse response = null;
	HttpPost httpPost = null;
	HttpGet httpGet = null;
	private String url = "";
	DefaultHttpClient httpClient;
	HttpContext localContext;
	
	public class CustomSSLSocketFactory extends SSLSocketFactory {
		/**
		 * Field initializers run after super(truststore) returns, so this context exists before
		 * the constructor body calls init on it.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
	    KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			// system trust store used to verify the server's certificate chain
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing null loads the platform's default trusted certificates.
			tmf.init((KeyStore) null);
			X509TrustManager systemTm = null;
			for (TrustManager candidate : tmf.getTrustManagers()) {
				if (candidate instanceof X509TrustManager) {
					systemTm = (X509TrustManager) candidate;
					break;
				}
			}
			final X509TrustManager defaultTm = systemTm;
			X509TrustManager tm = new X509TrustManager() {
				public void checkServerTrusted(X509Certificate[] chain, String authType)
	                       throws java.security.cert.CertificateException {
	                   try{
	                       // Only the first certificate, the server's own, has its dates checked
	                       // here; building and verifying the chain is left to the system manager.
	                       chain[0].checkValidity();
	                       if (defaultTm == null)
	                           throw new CertificateException("No system trust manager.");
	                       defaultTm.checkServerTrusted(chain, authType);
	                   }catch(Exception e){
	                       // Every failure, including the missing-manager case, surfaces as this
	                       // one exception type and the original cause is dropped.
	                       throw new java.security.cert.CertificateException("Certificate not valid or trusted.");
	                   }
	               }

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}
			};

			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket() throws IOException {
			// Both overrides take their sockets from sslContext, so connections use the custom
			// trust manager rather than one the superclass would set up from the truststore.
			return sslContext.getSocketFactory().createSocket();
		}
	
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}
	}

	protected void setUrl(String u) {
		url = u;
	}

	public HttpCommunication(boolean longTimeout) {
   		BasicHttpParams httpParameters = new BasicHttpParams();
	    // Set the timeout in milliseconds until a connection is established.
   		HttpConnectionParams.setConnectionTimeout(httpParameters, SeldalioDefs.CONN_TIMEOUT_MILLISECS);
   		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
   		HttpConnectionParams.setSoTimeout(httpParameters, (longTimeout ? SeldalioDefs.LONG_SO_TIMEOUT_MILLISECS : SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS));

		SchemeRegistry schemeRegistry = new SchemeRegistry();
  		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
  		SSLSocketFactory sf;
  		try {
  			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
  			// Loading with null input creates an empty store; the trust decision itself comes from
  			// the custom manager.
  			trustStore.load(null, null);
  			sf = new CustomSSLSocketFactory(trustStore);
  			// Any value other than STRICT, including BROWSER_COMPAT, gets the browser-compatible
  			// verifier.
  			if (SeldalioSharedApplication.getInstance().getSSLHostVerifier() == SeldalioSharedApplication.HOST_VERIFIER.BROWSER_COMPAT)
  				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
  			else if (SeldalioSharedApplication.getInstance().getSSLHostVerifier() == SeldalioSharedApplication.HOST_VERIFIER.STRICT)
  				sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
  			else
  				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
  			schemeRegistry.register(new Scheme("https", sf, 443));
  		} 
  		catch (Exception e) {}

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

		httpClient = new DefaultHttpClient(ccm, httpParameters);
		localContext = new BasicHttpContext();
	}

	private String sendPost(String request) {
		String str = "";
		// Returns null for an unset URL, an empty string if the body cannot be wrapped, and
		// otherwise the response text, or an empty string when the send fails.
		if (url.length() == 0) return null;

		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
		httpPost = new HttpPost(url);
		response = null;
		httpPost.setHeader("User-Agent", "Seldalio Android Booking System");
		httpPost.setHeader("Accept", "text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setHeader("Connection", "close");

		//Attach parameters to request
		StringEntity sEntity;
		try {
			sEntity = new StringEntity(request, "UTF-8");
		}
		catch (Exception e) {
			LOG.e("Booker", "HttpUtils Exception1: " + e);
			return "";
		}
		
		httpPost.setEntity(sEntity);

		exception_id = EXCEPTION_NONE;
		try {
        	// A reply with an error status such as 500 does not throw here; its body is still read
        	// and returned.
        	response = httpClient.execute(httpPost, localContext);
        	if (response != null)
        		str = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
        	// Shutting the manager down closes its connections, so this client cannot serve a
        	// second request; each instance sends once.
        	httpClient.getConnectionManager().shutdown();
		} catch (SSLException e) {
			LOG.e("Booker", "SSL Exception " + e);
			exception_id = EXCEPTION_SSL_CERT;
		} catch (ClientProtocolException e) {
			LOG.e("Booker", "ClientProtocolException " + e);
			exception_id = EXCEPTION_PROTOCOL;
        } catch (Exception e) {
        	// Only generic failures such as timeouts or unreachable hosts advance the base URL
        	// decider, so SSL and protocol errors keep the current server.
        	BaseUrlDecider deciderUrl = BaseUrlDecider.getInstance();
        	deciderUrl.moveNext();
        	LOG.e("Booker", "HttpUtils Exception2: " + e);
        	exception_id = EXCEPTION_CONNECTION;
		}
        return str;
	}
	
	public int getExceptionId() {
		return exception_id;
	}

	/**
	 * params[0] must be present; the returned string is delivered to onPostExecute on the UI
	 * thread.
	 */
	@Override
	protected String doInBackground(String... params) {
		//params[0] should be the http request in a json format
		return sendPost(params[0]);
	}
	
	@Override
    protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	}
}
