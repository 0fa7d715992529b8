/*
 * Runs HTTP GET and form POST requests through Apache HttpClient and returns the reply body as a
 * string, or a marker string when the request fails. Blocking variants run on the calling thread.
 * The AsyncTask variants run the same request in the background while a ProgressDialog is shown,
 * then pass the string to an HttpCallBack on the UI thread. Every request goes through patchUrl
 * and then a fresh client from getHttpClient, whose connection manager is shut down after that one
 * request. isNetworkAvailable is a separate check that shows a toast when there is no usable
 * network.
 */
package com.elrator.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpConnect {
	/**
	 * These fields hold what the last call was given. The variants without a title and body show
	 * the ones stored last; each request keeps its own url, charset and dialog.
	 */
	private static Context mContext = null;
	/**
	 * Defaults used until an overload that takes a title and body is called, after which those
	 * values persist for all later dialogs.
	 */
	private static String mProgressDialogTitle = "联网中...";
	private static String mProgressDialogBody = "读取中...";
	/**
	 * Returned in place of a body, so callers must compare the result against these markers and
	 * "error" before parsing it.
	 */
	private static final String NET_EXCEPTION_NET_ERROR = "errorNetwork";// 网络异常
	private static final String NET_EXCEPTION_PROTOCOL_ERROR = "errorProtocol";// 协议异常

	/**
	 * 
	 * @param url
	 * @param pCharset
	 * @return 连接网络后返回的内容
	 * @see 进行http get请求
	 */
	public static String apacheConGet(String url, String pCharset) {
		// Blocks the calling thread until the reply arrives or a timeout fires, which is at most 5
		// s to connect and 5 s per stalled read.
		String s = patchUrl(url);
		return apacheGet(s, pCharset);
	}

	/**
	 * 
	 * @param url
	 * @param list
	 * @param pCharset
	 * @return 连接网络后返回的内容
	 * @see 进行http post请求
	 */
	public static String apacheConPost(String url, List<NameValuePair> list, String pCharset) {
		String s = patchUrl(url);
		return apachePost(s, list, pCharset);
	}

	/**
	 * 
	 * @param url
	 * @param context
	 * @param pProgressDialogTitle
	 * @param hcb
	 * @param pProgressDialogBody
	 * @param pCharset
	 * @see 使用HttpGet和ProgressDialog进行网络联接、等待和回调返回结果
	 */
	public static void apacheConGet(final String url, Context context, String pProgressDialogTitle, final HttpCallBack hcb, String pProgressDialogBody, final String pCharset) {
		// The static fields are overwritten here, so a call made later with no title or body shows
		// this call's texts.
		mContext = context;
		mProgressDialogTitle = pProgressDialogTitle;
		mProgressDialogBody = pProgressDialogBody;
		new AsyncTask<Object, Object, Object>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(mContext, mProgressDialogTitle, mProgressDialogBody);
				// Only this overload makes the dialog cancelable. Cancelling only hides the
				// dialog: the task is not cancelled and hcb is still called.
				dialog.setCancelable(true);
			}

			@Override
			protected Object doInBackground(Object... arg0) {
				Object obj = "error";
				// URL patching happens on the background thread, together with the request.
				obj = apacheGet(patchUrl(url), pCharset);
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// Runs on the UI thread. result is never the initial "error" from doInBackground,
				// because apacheGet's own return value always replaces it.
				hcb.result(result.toString());
			}
		}.execute();
	}

	/**
	 * 
	 * @param url
	 * @param context
	 * @param hcb
	 * @param pCharset
	 * @see 使用HttpGet和ProgressDialog进行网络联接、等待和回调返回结果
	 */
	public static void apacheConGet(final String url, Context context, final HttpCallBack hcb, final String pCharset) {
		// Leaves the stored title and body untouched, so the dialog shows whatever an earlier call
		// stored, or the defaults.
		mContext = context;
		new AsyncTask<Object, Object, Object>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(mContext, mProgressDialogTitle, mProgressDialogBody);
			}

			@Override
			protected Object doInBackground(Object... arg0) {
				Object obj = "error";
				obj = apacheGet(patchUrl(url), pCharset);
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				dialog.dismiss();
				hcb.result(result.toString());
			}
		}.execute();
	}

	/**
	 * 
	 * @param url
	 * @param context
	 * @param list
	 * @param hcb
	 * @param pCharset
	 * @see 使用HttpPost和ProgressDialog进行网络连接、等待和回调返回结果
	 */
	public static void apacheConPost(final String url, Context context, final List<NameValuePair> list, final HttpCallBack hcb, final String pCharset) {
		// Same flow as the GET variant above, but it posts list as a form. The form is encoded
		// with the library default charset, and pCharset only decodes the reply.
		mContext = context;
		new AsyncTask<Object, Object, Object>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(mContext, mProgressDialogTitle, mProgressDialogBody);
			}

			@Override
			protected Object doInBackground(Object... arg0) {
				Object obj = "error";
				obj = apachePost(patchUrl(url), list, pCharset);
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				dialog.dismiss();
				hcb.result(result.toString());
			}
		}.execute();
	}

	/**
	 * 
	 * @param url
	 * @param context
	 * @param list
	 * @param hcb
	 * @param pCharset
	 * @see 使用HttpPost和ProgressDialog进行网络连接、等待和回调返回结果，pCharset（如gb2312）指定上传数据和返回内容的编码
	 */
	public static void apacheConPostCharset(final String url, Context context, final List<NameValuePair> list, final HttpCallBack hcb, final String pCharset) {
		// Use this variant when the server expects form data in a specific charset such as gb2312.
		// The same charset is also used to decode the reply.
		mContext = context;
		new AsyncTask<Object, Object, Object>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(mContext, mProgressDialogTitle, mProgressDialogBody);
			}

			@Override
			protected Object doInBackground(Object... arg0) {
				Object obj = "error";
				obj = apachePostCharset(patchUrl(url), list, pCharset);
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				dialog.dismiss();
				hcb.result(result.toString());
			}
		}.execute();
	}

	/**
	 * 
	 * @param url
	 * @param context
	 * @param list
	 * @param pProgressDialogTitle
	 * @param pProgressDialogBody
	 * @param hcb
	 * @param pCharset
	 * @see 使用HttpPost和ProgressDialog进行网络连接、等待和回调返回结果
	 */
	public static void apacheConPost(final String url, Context context, final List<NameValuePair> list, String pProgressDialogTitle, String pProgressDialogBody, final HttpCallBack hcb, final String pCharset) {
		mContext = context;
		// Like the GET overload with texts, this replaces the shared dialog texts for every later
		// call as well.
		mProgressDialogTitle = pProgressDialogTitle;
		mProgressDialogBody = pProgressDialogBody;
		new AsyncTask<Object, Object, Object>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(mContext, mProgressDialogTitle, mProgressDialogBody);
			}

			@Override
			protected Object doInBackground(Object... arg0) {
				Object obj = "error";
				obj = apachePost(patchUrl(url), list, pCharset);
				return obj;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				dialog.dismiss();
				hcb.result(result.toString());
			}
		}.execute();
	}

	/**
	 * Builds a new client for each call. No connection or cookie state carries over between
	 * requests.
	 */
	private static String apacheGet(String url, String charset) {
		String result = "error";
		HttpClient mHttpClient = getHttpClient();
		HttpGet mHttpRequest = new HttpGet(url);
		try {
			// The exceptions are caught most specific first. ConnectionPoolTimeoutException
			// extends ConnectTimeoutException, and all of them are IOExceptions, so reordering the
			// catches would make one unreachable and fail to compile. Only ClientProtocolException
			// yields "errorProtocol"; every other I/O failure yields "errorNetwork".
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpRequest);// 取得HttpResponse
			// Any other status, such as 404 or 500, leaves result as "error" and the body is never
			// read.
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(mHttpResponse.getEntity(), charset);// 取得返回的字符串
			}
		} catch (ClientProtocolException e) {
			Log.v("*******log*****", "协议出错");
			result = NET_EXCEPTION_PROTOCOL_ERROR;
			e.printStackTrace();
		} catch (ConnectionPoolTimeoutException e) {
			Log.v("*******log*****", "连接池中取出连接的超时时间");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.v("*******log*****", "Socket读数据的超时");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.v("*******log*****", "网络与服务器建立连接的超时");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("*******log*****", "IO出错");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, releasing the sockets of this single-use client. A
			// runtime exception still propagates after the shutdown.
			mHttpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Shares apacheGet's result rules: the body on 200, "error" on any other status, and a marker
	 * on an exception.
	 */
	private static String apachePost(String strurl, List<NameValuePair> list, String charset) {
		String result = "error";
		HttpClient mHttpClient = getHttpClient();
		HttpPost mHttpPost = new HttpPost(strurl);
		try {
			// This constructor encodes the form with the library default charset, while the reply
			// is decoded with charset. apachePostCharset uses one charset for both.
			mHttpPost.setEntity(new UrlEncodedFormEntity(list));// 设置表单的post数据
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);// 取得HttpResponse
			// The status is logged before the check, so non-200 replies that become "error" can
			// still be diagnosed.
			Log.v("http", "http StatusCode=" + mHttpResponse.getStatusLine().getStatusCode());
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(mHttpResponse.getEntity(), charset);
			}
		} catch (ClientProtocolException e) {
			Log.v("*******log*****", "协议出错");
			result = NET_EXCEPTION_PROTOCOL_ERROR;
			e.printStackTrace();
		} catch (ConnectionPoolTimeoutException e) {
			Log.v("*******log*****", "连接池中取出连接的超时时间");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.v("*******log*****", "Socket读数据的超时");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.v("*******log*****", "网络与服务器建立连接的超时");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("*******log*****", "IO出错");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	private static String apachePostCharset(String strurl, List<NameValuePair> list, String charset) {
		String result = "error";
		HttpClient mHttpClient = getHttpClient();
		HttpPost mHttpPost = new HttpPost(strurl);
		try {
			// If charset names an unsupported encoding, UnsupportedEncodingException is an
			// IOException and the method returns "errorNetwork", not a protocol error.
			mHttpPost.setEntity(new UrlEncodedFormEntity(list, charset));// 设置表单的post数据，使用charset编码
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);// 取得HttpResponse
			Log.v("http", "http StatusCode=" + mHttpResponse.getStatusLine().getStatusCode());
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(mHttpResponse.getEntity(), charset);
			}
		} catch (ClientProtocolException e) {
			Log.v("*******log*****", "协议出错");
			result = NET_EXCEPTION_PROTOCOL_ERROR;
			e.printStackTrace();
		} catch (ConnectionPoolTimeoutException e) {
			Log.v("*******log*****", "连接池中取出连接的超时时间");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.v("*******log*****", "Socket读数据的超时");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.v("*******log*****", "网络与服务器建立连接的超时");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("*******log*****", "IO出错");
			result = NET_EXCEPTION_NET_ERROR;
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * A new client is built on every call, so the lock only serializes construction; no client
	 * instance is shared between threads.
	 */
	private synchronized static HttpClient getHttpClient() {
		// 同步访问
		HttpParams pHttpParams = new BasicHttpParams();
		// For example, a server that accepts the connection but stays silent for more than 5000 ms
		// ends in SocketTimeoutException, which becomes "errorNetwork".
		HttpConnectionParams.setConnectionTimeout(pHttpParams, 5 * 1000);// 连接超时 (ms)
		HttpConnectionParams.setSoTimeout(pHttpParams, 5 * 1000);// Socket超时，读取数据流时超时 (ms)
		HttpConnectionParams.setSocketBufferSize(pHttpParams, 8192);// Buffer缓存大小 (byte)
		HttpClientParams.setRedirecting(pHttpParams, true);// 是否自动跳转
		// Sets the user agent explicitly to null rather than leaving it unset.
		HttpProtocolParams.setUserAgent(pHttpParams, null);// userAgent = null
		SchemeRegistry pSchemeRegistry = new SchemeRegistry();
		// Only the http and https schemes are registered, on their default ports 80 and 443.
		pSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		pSchemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// This thread-safe pool serves the single request of the client built here, and is
		// discarded afterwards.
		ClientConnectionManager pClientConnectionManager = new ThreadSafeClientConnManager(pHttpParams, pSchemeRegistry);
		HttpClient mHttpClient = new DefaultHttpClient(pClientConnectionManager, pHttpParams);
		return mHttpClient;
	}

	private static String patchUrl(String url) {
		String s = url;
		s = s.replaceAll(" ", "%20");
		s = s.replaceAll("\\|", "%7C");
		return s;
	}

	/**
	 * 
	 * @return 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context c) {
		// getActiveNetworkInfo returns null when no network is connected, which the check below
		// treats as unavailable.
		ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable()) {
			// The toast is a side effect, so call this from a thread with a Looper, such as the UI
			// thread.
			Toast.makeText(c, "你的网络好像不给力,请重新设置网络！", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Receives either the reply body or one of "error", "errorNetwork" or "errorProtocol", always
	 * on the UI thread.
	 */
	public interface HttpCallBack {
		public void result(String result);
	}
}
