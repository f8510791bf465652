/*
 * Performs a phone-number login against a contract-specific server on a background thread and
 * hands the result to a listener. The constructor reads the contract ID from default shared
 * preferences to build the base URL. onPreExecute shows a progress dialog, and doInBackground
 * POSTs the login form to "jampan/sess" and wraps either the body text or an exception in a
 * TaskResult. onPostExecute dismisses the dialog, parses the body as XML and calls either
 * onSessionNormalResponse with a UserInfo or onSessionDefaultResponse with a message. The listener
 * is expected to be the Context, because the dialog and the proxy setting use it.
 */
package jp.ne.velvevio.jampanclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class JampanSessionTask extends AsyncTask<String, Void, JampanSessionTask.TaskResult> {

	private static final String TAG = "JampanSessionTask";
	
	private static String ipAddress = "";
	private String baseUrl = "";
		
	public interface Listener {
		void onSessionNormalResponse(UserInfo userInfo);
		void onSessionDefaultResponse(String message);
	}
	
	ProgressDialog progressDialog;
	
	private Context context;
	
	private Listener listener = null;
	private DeviceInfo deviceInfo;
	
	public JampanSessionTask(Listener listener, DeviceInfo deviceInfo) {
		this.listener = listener;

		// Only a listener that is a Context gets a context and a base URL. When the contract ID is
		// missing, the listener is told at once and the constructor returns before deviceInfo is
		// stored, so doInBackground later stops with the deviceInfo message.
		if(listener instanceof Context){
			this.context = (Context) listener;
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String contractId = sp.getString("contractId", null);		
			if(contractId == null || contractId.equals("")) {
				listener.onSessionDefaultResponse("契約IDが取得できません");
				return;
			} else {
				baseUrl = SmapUtil.getUserSiteURL(contractId);
			}
		}

		this.deviceInfo = deviceInfo;
		
	}
	
	@Override
	protected void onPreExecute() {		
		progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("ログインしています");
        progressDialog.show();		
	}
	
	
	@Override
	protected TaskResult doInBackground(String... params) {
		
		
		// With an empty baseUrl the URL is just "jampan/sess", which has no protocol. new URL then
		// throws MalformedURLException, which the IOException handler below reports as the "(I)"
		// send failure.
		String httpJampanUrl = baseUrl + "jampan/sess";
				
		if(this.deviceInfo == null){ return new TaskResult(new Exception("deviceInfoが取得できません")); }
		if(this.deviceInfo.getPhoneNo() == null){ return new TaskResult(new Exception("電話番号が取得できません")); }
		
		// The default Authenticator is process-wide, so it also answers credential requests from
		// other connections. It supplies SmapUtil.getPhoneNo() as both the user name and the
		// password.
		if(SmapUtil.getUseProxy(context)){
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(
						SmapUtil.getPhoneNo(), SmapUtil.getPhoneNo().toCharArray());
			}
		});
		}

		HttpURLConnection connection = null;
		try {
			final URL authUrl = new URL(httpJampanUrl);
			connection = ((SmapUtil.getUseProxy(context)) ? (HttpURLConnection) authUrl.openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress("proxy.example",3128)))
					: (HttpURLConnection) authUrl.openConnection());
			// getOutputStream opens the connection, so these 3000 ms connect and 5000 ms read
			// values are the ones set when it is made. The later connect() call is ignored because
			// the connection is already open.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true); // the request body below is written through getOutputStream
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The header carries the encoded device string from DeviceInfo.toString, and the body
			// names the login command with the URL-encoded phone number as userId.
			connection.setRequestProperty("x-device-info", this.deviceInfo.toString());
			connection.setRequestProperty("x-api-level", "2");
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print("command=phoneLogin&userId=" + URLEncoder.encode(this.deviceInfo.getPhoneNo(), "UTF-8"));
			out.close();
			
			connection.setInstanceFollowRedirects(false);
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(4000);
			connection.connect();
			
			StringBuilder sb = new StringBuilder();
			try {
				// For any status other than 200 the body is not read, so an empty string comes
				// back as a normal result. onPostExecute then fails to parse it and reports
				// "解析に失敗しました". An IOException from getResponseCode becomes the receive failure
				// instead.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					// Lines are joined without their line breaks, and the reader uses the platform
					// default charset.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = null;
					
					while((line = reader.readLine()) != null) {
							sb.append(line);
					}

				}
			} catch (IOException  e) {
				return new TaskResult(new Exception("受信に失敗しました", e));
			}
			
			return new TaskResult(sb.toString());
			
		} catch (SSLHandshakeException e) {
			// SSLのハンドシェイクで例外発生＝証明書のトラスト検証に失敗時
			return new TaskResult(new Exception("SSLのハンドシェイクに失敗しました", e));
		} catch (SocketTimeoutException e) {
			// A timeout whose message mentions port 3128, the proxy port used above, is reported
			// as a proxy connection failure. Any other timeout gets the generic send failure.
			if(e.getMessage() != null && e.getMessage().contains("port 3128")){
				return new TaskResult(new Exception("プロキシへの接続に失敗しました(S)", e));
			}			
			return new TaskResult(new Exception("送信に失敗しました", e));
		} catch (IOException e) {
			// Only this exact message text is taken as a sign of failed proxy authentication. Any
			// other I/O error becomes the "(I)" send failure.
			if("unexpected end of stream on null".equals(e.getMessage())){
				return new TaskResult(new Exception("プロキシの認証に失敗した可能性があります", e));
			}
			return new TaskResult(new Exception("送信に失敗しました(I)", e));
		} finally {
			if (connection != null) {
				connection.disconnect(); //  リクエスト完了後は必ず接続を切断する
			}
		}
    }
	
	/**
	 * The HTTP response.
	 */
	class TaskResult {
		/**
		 * statusCode is 200 when a body is stored and -1 when an exception is stored. Each short
		 * constructor sets exactly one of response and internalException.
		 */
		private int statusCode;
		private String response;
		private Exception internalException;

		TaskResult(String response) {
			this(HttpURLConnection.HTTP_OK, response, null);
		}

		TaskResult(Exception e) {
			this(-1, null, e);
		}
		
		TaskResult(int statusCode, String response,
				Exception internalException) {
			this.statusCode = statusCode;
			this.response = response;
			this.internalException = internalException;
		}
		
		public int getStatusCode() {
			return statusCode;
		}

		public String getResponse() {
			return response;
		}

		public Exception getException() {
			return internalException;
		}
	}
    
	@Override
    protected void onPostExecute(TaskResult result) {
		// Dismissing first closes the dialog on every path below.
		progressDialog.dismiss();

		if (listener == null) {
			// エラー処理
			listener.onSessionDefaultResponse("初期化されていません[X001]");
			return;
		}
		
		if(result.getException() != null){
			// 変なところでエラー発生
			listener.onSessionDefaultResponse(result.getException().getMessage());
			return;
		}
		
		Document doc = null;
		
		// 解析準備
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();		
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			listener.onSessionDefaultResponse(result.getResponse());
		}
		
		try {
			// The body is turned back into bytes with the default charset for the DOM parser.
			doc = db.parse(new ByteArrayInputStream(result.getResponse().getBytes()));
		} catch (IOException e) {
			listener.onSessionDefaultResponse("解析に失敗しました");
			return;
		} catch (SAXException e) {
			listener.onSessionDefaultResponse("解析に失敗しました");
			return;
		}


		/** 最外殻要素を取得します */
		Element smapEvent = doc.getDocumentElement();
	
		// <result>要素の子要素を取得              
		String tmpresult = smapEvent.getChildNodes().item(0).getTextContent();		
		
		// "0" means success. The loop then scans every root child and keeps the text of userId,
		// userName, option and ipAddress, leaving "" for a missing one and the last value for a
		// repeated one.
		if(tmpresult.equals("0")){
		
			String userId = "";
			String userName = "";
			String option = "";
			String sessionIpAddress = "";
			
			// <result>以外の要素を取得
			for(int i =0 ; i < smapEvent.getChildNodes().getLength(); i++){
				Node userInfoData = smapEvent.getChildNodes().item(i);
				String nodeName = userInfoData.getNodeName();
				
				if(nodeName.equals("userId")) { userId = userInfoData.getTextContent(); }
				else if(nodeName.equals("userName")) { userName = userInfoData.getTextContent(); }
				else if(nodeName.equals("option")) { option = userInfoData.getTextContent(); }
				else if(nodeName.equals("ipAddress")) { sessionIpAddress = userInfoData.getTextContent(); }		
			}
		
			listener.onSessionNormalResponse(new UserInfo(userId, userName, option, sessionIpAddress));
		} else {
			// エラー時
			String message = smapEvent.getChildNodes().item(1).getTextContent();
			listener.onSessionDefaultResponse(message);			
			return;
		}		
	}

}
