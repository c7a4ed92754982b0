/*
 * Sends requests to the server and turns its JSON replies into listener callbacks and Gson beans.
 * httpUpload runs a multipart POST on a new thread and posts the outcome back through a Handler
 * bound to the caller's thread, while doPost sends through AQuery with a usertoken header. Both
 * treat code "1001" as success (onComplete), any other code as onFail(code, result), and transport
 * or parse errors as onFail("-10000", fixed network-error message). The getReponse* helpers then
 * read the "result" or "body" field of the object passed to onComplete.
 */
package net.taldatec.wet.zenitour.util.net;

import android.content.Context;
import android.os.Handler;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import internal.org.apache.http.entity.mime.MultipartEntity;
import internal.org.apache.http.entity.mime.content.InputStreamBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.LogUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpTool {

	private static LogUtil log = new LogUtil("HttpTool");

	public static void httpUpload(final String url, final File file, final HttpListener listener) {
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the main thread; the listener then runs there.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				httpPost.addHeader("charset", "UTF-8");
				MultipartEntity me = new MultipartEntity();
				
				try {
					// A missing or unreadable file throws here, and the outer catch reports the
					// network-error failure.
					me.addPart("upfile", new InputStreamBody(new FileInputStream(file), "image/pjpeg", file.getName()));
					httpPost.setEntity(me);
					HttpResponse httpResponse = httpclient.execute(httpPost);
					
					// Any status other than 200 is reported the same way as a transport error,
					// without reading the body.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = getResponseString(httpResponse);
						// A body that is not a JSON object makes the constructor throw, which also
						// ends in the network-error callback.
						final JSONObject jsonObject = new JSONObject(result);
						final String code = jsonObject.optString("code");
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Listener exceptions are caught so that they cannot escape the
								// posted Runnable on the handler's thread.
								try {
									if ("1001".equals(code)) {
										listener.onComplete(jsonObject);
									} else {
										listener.onFail(code, jsonObject.optString("result"));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									listener.onFail("-10000", "网络异常，请稍后重试");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								listener.onFail("-10000", "网络异常，请稍后重试");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} finally {
					// Runs on every path; handler.post only queues the callbacks, so closing the
					// client here does not wait for the listener.
					httpclient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	/**
	 * Joins the body lines with their line breaks removed, decoding with the platform default
	 * charset. Returns null for a null response or when the content cannot be opened, "" for an
	 * empty body, and the text read so far if reading fails midway.
	 */
	public static String getResponseString(HttpResponse httpResponse) {
		String result = null;
		if (httpResponse != null) {
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream inputStream = null;
			try {
				inputStream = httpEntity.getContent();
				BufferedReader bReader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line = "";
				result = "";
				while ((line = bReader.readLine()) != null) {
					result += line;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} 
		return result;
	}
	
	
	public static void doPost(Context context, final String url, Map<String, Object> params, final HttpListener listener) {
		AQuery aq = new AQuery(context);
		try {
			// onStart runs synchronously on the caller's thread, before the request is sent.
			listener.onStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AjaxCallback<JSONObject> aj = new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					log.v("status.getCode()=" +status.getCode() + ", jsonObject=" + (json == null ? "null" : json.toString()));
					// onResult gets the response first; returning true means the listener handled
					// it and the default code dispatch below is skipped.
					if(!listener.onResult(url, json, status)) {
						// A 200 status with an unparseable body arrives with a null json and is
						// reported as a network error.
						if (status.getCode() == HttpStatus.SC_OK && json != null) {
							String code = json.optString("code");
							if ("1001".equals(code)) {
								listener.onComplete(json);
							} else {
								listener.onFail(code, json.optString("result"));
							}
						} else {
							listener.onFail("-10000", "网络异常，请稍后重试");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// With no logged-in user, an empty usertoken header is still sent.
		String userToken = CommonData.user == null ? "" : (CommonData.user.token + "");
		aq.ajax(url, params, JSONObject.class, aj.header("usertoken", userToken));
	}
	
	/**
	 * 获取json里result字段，并将其解析成bean
	 * @param json
	 * @param classz
	 * @return 解析出错或json为空时返回null
	 */
	public static<T> T getReponseBean(JSONObject json, Class<T> classz) {
		T t = null;
		if (json != null && json.length() != 0) {
			try {
				Gson gson = new Gson();
				// optString turns a nested object into its JSON text for Gson; a missing "result"
				// gives "", which Gson reads as null.
				t = gson.fromJson(json.optString("result"), classz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return t;
	}
	
	public static<T> ArrayList<T> getReponseBeanList(JSONObject json, Class<T> classz) {
		// Uses the "list" array inside "result", e.g. {"result":{"list":[{...},{...}]}} yields two
		// beans.
		return getReponseBeanList(json, "list", classz);
	}
	
	/**
	 * 获取json中result字段里的fildName数组, 并将其解析成bean的list
	 * @param json
	 * @param classz
	 * @return
	 */
	public static<T> ArrayList<T> getReponseBeanList(JSONObject json, String fildName, Class<T> classz) {
		ArrayList<T> list = null;
		if (json != null && json.length() != 0) {
			// The list is created before parsing, so a missing "result" object or array throws
			// inside the try and an empty list, not null, is returned.
			list = new ArrayList<T>();
			try {
				JSONObject jsonResult = json.optJSONObject("result");
				JSONArray jsonArray = jsonResult.optJSONArray(fildName);
				for (int i = 0; i < jsonArray.length(); i++) {
					Gson gson = new Gson();
					// An element that is not an object gives null from optJSONObject and stops
					// parsing; the beans added so far are kept.
					T t = gson.fromJson(jsonArray.optJSONObject(i).toString(), classz);
					list.add(t);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * 将json里result字段的数组解析成bean的list
	 * @return 数组为空或解析出错时返回null
	 */
	public static<T> ArrayList<T> getReponseBeanArray(JSONObject json, Class<T> classz) {
		ArrayList<T> list = null;
		if (json != null && json.length() != 0) {
			try {
				// Unlike the method above, "result" itself must be the array.
				JSONArray jsonArray = json.optJSONArray("result");
				list = new ArrayList<T>();
				for (int i = 0; i < jsonArray.length(); i++) {
					Gson gson = new Gson();
					T t = gson.fromJson(jsonArray.optJSONObject(i).toString(), classz);
					list.add(t);
				}
				// An empty array yields null, matching the error case, so callers only need a null
				// check.
				if (list.size() <= 0) {
					list = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}
	
	/**
	 * 得到响应中body字段
	 * @param json
	 * @return
	 */
	public static Object getReponseBody(JSONObject json) {
		Object object = null;
		if (json != null && json.length() != 0) {
			try {
				// opt returns the raw value (object, array, string or number) or null when "body"
				// is absent.
				object = json.opt("body");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return object;
	}
}
