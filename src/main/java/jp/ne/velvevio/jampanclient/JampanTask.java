/*
 * Sends an application request to the contract-specific "jampan/func" endpoint on a background
 * thread and routes the XML reply to a listener by its root element. The constructor derives the
 * base URL from the contract ID in default shared preferences and creates a random boundary, which
 * callers fetch with getBoundary to build a multipart body. execute takes two strings: the value
 * for the x-app header, then the request body. onPostExecute sends a root named "default" down the
 * error path, message by message, and passes any other root name with the full text to
 * onNormalResponse.
 */
package jp.ne.velvevio.jampanclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class JampanTask extends AsyncTask<String, Void, JampanTask.JampanResponse> {

	private static final String TAG = "JampanTask";
	
	private String baseUrl;
	
	/**
	 * Zero means the defaults applied in doInBackground: 400 ms connect and 1000 ms read.
	 */
	private int connectTimeout = 0;
	private int readTimeout = 0;
	
	private String boundary;
	private boolean multipart;
	
	public interface Listener {
		void onNormalResponse(String rootNodeName, String xmlResponse);
		void onDefaultResponse(String message);
	}
	
	ProgressDialog progressDialog;
	
	private Context context;
	
	private Listener listener = null;
	
	public JampanTask(Listener listener) {
		this(listener, false);		
	}

	public JampanTask(Listener listener, boolean multipart) {
		this.listener = listener;

		// A listener that is not a Context, or a missing contract ID, leaves baseUrl and boundary
		// null and multipart false. A null baseUrl makes the URL "nulljampan/func", which fails
		// with MalformedURLException.
		if(listener instanceof Context){
			this.context = (Context) listener;
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String contractId = sp.getString("contractId", null);
			if(contractId == null || contractId.equals("")) {
				listener.onDefaultResponse("契約IDが取得できません");
			} else {
				baseUrl = SmapUtil.getUserSiteURL(contractId);
				this.multipart = multipart;
				// The boundary is five asterisks, a 36-character UUID and five more asterisks, 46
				// characters in all.
				boundary =  "*****" + UUID.randomUUID().toString() + "*****";
			}
		}
	}	
	
	public String getBoundary(){
		return this.boundary;
	}
	
	/**
	 * タイムアウト時間を設定します。0の場合は既定値（接続400ミリ秒、読込1000ミリ秒）になります。
	 * @param connectionTimeout 接続タイムアウト
	 * @param readTimeOut 読込タイムアウト
	 */
	public void setTimeOut(int connectionTimeout, int readTimeOut){
		this.connectTimeout = connectionTimeout;
		this.readTimeout = readTimeOut;
	}
	
	@Override
	protected void onPreExecute() {		
		progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("実行中");
        progressDialog.show();		
	}
	
	
	@Override
	protected JampanResponse doInBackground(String... params) {

		// Unlike the session task, this installs the process-wide authenticator on every run,
		// whether or not a proxy is used.
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(
						SmapUtil.getPhoneNo(), SmapUtil.getPhoneNo().toCharArray());
			}
		});
				
		HttpURLConnection connection = null;
		try {
			// params must hold at least two entries; with fewer, an ArrayIndexOutOfBoundsException
			// is thrown, which none of the handlers below catch.
			String smapXmlStr = params[0];
			String smapSessionStr = params[1];
			final URL authUrl = new URL(baseUrl + "jampan/func");
			connection = (SmapUtil.getUseProxy(context)) ? (HttpURLConnection) authUrl.openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress("proxy.example",3128)))
					: (HttpURLConnection) authUrl.openConnection();
		
			// Nonzero values are set before the connection opens. Zero values leave the platform
			// defaults in place until the fallbacks further down.
			if(this.connectTimeout != 0){ connection.setConnectTimeout(this.connectTimeout); }
			if(this.readTimeout != 0){ connection.setReadTimeout(this.readTimeout); }
			
			connection.setRequestMethod("POST");
			connection.setDoOutput(true); // the request body below is written through getOutputStream
			
			if(this.multipart){
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
			} else {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			connection.setRequestProperty("x-app", smapXmlStr);
			connection.setRequestProperty("x-api-level", "2");
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(smapSessionStr);
			out.close();		
			
			connection.setInstanceFollowRedirects(false);
			// These fallbacks are set only after getOutputStream has opened the connection while
			// the body was written.
			if(this.readTimeout == 0){ connection.setReadTimeout(1000); }
			if(this.connectTimeout == 0){ connection.setConnectTimeout(400); }
			connection.connect();
		
			StringBuilder sb = new StringBuilder();
			try {
				// getInputStream throws for error statuses such as 404, so the catch returns that
				// exception. The status check below then only sees codes whose body was readable,
				// for example 201, and that body is later parsed like a normal reply.
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while((line = reader.readLine()) != null) {
					sb.append(line);
				}
			
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return new JampanResponse(connection.getResponseCode(), sb.toString(), null);
				}
							
			} catch (IOException  e) {
				return new JampanResponse(e);
			}

			return new JampanResponse(sb.toString());
			
		} catch(MalformedURLException e) {
			return new JampanResponse(e);
		} catch(IOException e) {
			return new JampanResponse(e);	
		} finally {
			if (connection != null) {
				connection.disconnect(); //  リクエスト完了後は必ず接続を切断する
			}
		}
      
	}
	
	/**
	 * The HTTP response.
	 */
	class JampanResponse {
		/**
		 * statusCode is 200 for a plain body and -1 with an exception, or it holds the actual code
		 * together with the body.
		 */
		private int statusCode;
		private String result;
		private Exception internalException;

		JampanResponse(String response) {
			this(HttpURLConnection.HTTP_OK, response, null);
		}

		JampanResponse(Exception e) {
			this(-1, null, e);
		}
		
		JampanResponse(int statusCode, String result,
				Exception internalException) {
			this.statusCode = statusCode;
			this.result = result;
			this.internalException = internalException;
		}
		
		public int getStatusCode() {
			return statusCode;
		}

		public String getResult() {
			return result;
		}

		public Exception getException() {
			return internalException;
		}
	}
    
	@Override
    protected void onPostExecute(JampanResponse jampanResponse) {
		progressDialog.dismiss();

		String result = jampanResponse.getResult();
		
		if(jampanResponse.getException() != null){
			// 変なところでエラー発生
			listener.onDefaultResponse(jampanResponse.getException().getLocalizedMessage());
			return;
		}
		
		
		// PULLパーサーで解析する
		XmlPullParser pullParser;
		try {
			pullParser = Xml.newPullParser();
			pullParser.setInput(new StringReader(result));
			// After this single next() call, the parser sits on the root element when the body
			// starts with one.
			pullParser.next();
			if(    (pullParser.getEventType() == XmlPullParser.START_TAG)
				&& (pullParser.getName().equals("default"))){
				// ルートノードが"default"エラーメッセージ取得処理
				// 	"default"直下のメッセージノードを取得
				while (true) {
					// The loop reads to the end of the document and calls onDefaultResponse once
					// for each message element whose first child is text. A reply with several
					// messages makes several calls, and one with none makes no call.
					int tag = pullParser.next();
					if(tag == XmlPullParser.END_DOCUMENT) {
						break;
					} else if(tag == XmlPullParser.START_TAG){
						if("message".equals(pullParser.getName())){
							int tagContext = pullParser.next();
							if(tagContext == XmlPullParser.TEXT){
								String message = pullParser.getText();
								listener.onDefaultResponse(message);
							}
						}
					}
				}
			}else{
				// getName is null when the first event is not a tag, such as text or END_DOCUMENT
				// for an empty body. Otherwise the root name and the whole unparsed text go to
				// onNormalResponse, and each caller parses it again.
				if(pullParser.getName() == null){
					// decriptorのないデータは解析不能ですの処理
					listener.onDefaultResponse("データの形式が不正です。");					
				} else {
					// それ以外は全て各アクティビティに処理を投げる
					listener.onNormalResponse(pullParser.getName(), result);
				}
			}			
		} catch (XmlPullParserException e) {
			listener.onDefaultResponse("XMLの解析に失敗");
			e.printStackTrace();
		} catch (IOException e) {
			listener.onDefaultResponse(e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

}
