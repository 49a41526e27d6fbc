/*
 * Wraps HTTPS GET, POST and multipart file upload in retrying calls that return an HttpResponse
 * holding status code, body, message and an OK/FAILED result. Each public entry point builds one
 * HttpsCommand and hands it to a retry loop (execute, or the upload loop), which runs that same
 * command object on an executor once per attempt and reads the code and message it left behind.
 * Every command turns its URL into an https form when it is built. Failures are logged, recorded
 * as service error events, and turned into a readable message for the caller. It also builds the
 * client query string and gzips a stored log file for upload.
 */
package com.soltenix.mobilemonitor.common;

import android.content.Context;

import com.soltenix.mobilemonitor.applet.utils.DownloadProgressHandler;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.ServiceEvent;
import com.soltenix.mobilemonitor.tasks.ConnectionTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpUtils {

	/**
	 * Fully qualified class name, used as the tag for every LeoLog call here.
	 */
	public static final String LOG_TAG = HttpUtils.class.getName();
	/**
	 * Timeouts are in milliseconds; this one is the connect timeout for the HttpsURLConnection
	 * commands and the socket timeout for GetCommand.
	 */
	public static final int CONNECTION_TIMEOUT = 20000;
	/**
	 * Connection-establishment timeout used only by GetCommand's HttpClient parameters.
	 */
	public static final int CONNECTION_TIMEOUT_ESTABLISHED = 10000;
	public static final int CONNECTION_READ_TIMEOUT = 10000;

	private HttpUtils() {
	}

	/**
	 * Base for the request commands: a Callable whose call() does one attempt and records status
	 * code and message in the object, so the retry loop reads them after each run. Because one
	 * instance is reused for all attempts, those fields always show the latest attempt.
	 */
	public static abstract class HttpsCommand<T> implements Callable<T> {

		public static String HTTPS_PREFIX = "https://";

		public static String HTTP_PREFIX = "http://";

		private String url;

		/**
		 * Starts at 0 and keeps that value until an attempt records a status.
		 */
		private int code;

		private String message;

		public HttpsCommand(String url) throws MalformedURLException {
			this.url = url;
			this.code = 0;
			if (this.url.startsWith(HTTP_PREFIX)) {
				this.url = transformURLIntoHTTPSUrlWithoutPort(this.url);
			} else if (!this.url.startsWith(HTTPS_PREFIX)) {
				this.url = transformURLIntoHTTPSUrlWithoutPort(HTTPS_PREFIX + this.url);
			}

			// Parsing again makes a malformed result fail here with MalformedURLException, before
			// any request is attempted.
			this.url = new URL(this.url).toExternalForm();
		}

		private String transformURLIntoHTTPSUrlWithoutPort(String url) throws MalformedURLException {
			URL httpUrl = new URL(url);
			String newUrl = HTTPS_PREFIX + httpUrl.getHost() + httpUrl.getPath();

			// The query is appended only when present, so no stray "?" is added.
			if (httpUrl.getQuery() != null) {
				newUrl += "?" + httpUrl.getQuery();
			}

			return newUrl;
		}

		public final int getCode() {
			return code;
		}

		protected final void setCode(int code) {
			this.code = code;
		}

		public final String getUrl() {
			return url;
		}

		public final String getMessage() {
			return message;
		}

		public final void setMessage(String message) {
			this.message = message;
		}

	}

	/**
	 * Sends one gzipped log file as a multipart/form-data POST and returns the HTTP status, or 500
	 * when the file cannot be prepared or the request throws.
	 */
	private static final class UploadFileCommand extends HttpsCommand<Integer> {

		private static final String DOUBLE_HYPHEN = "--";

		/**
		 * Separator between multipart parts; each delimiter line written in call() is two hyphens
		 * followed by this value.
		 */
		private static final String FORM_BOUNDARY = "---------------------------89421926422648";

		private final String fileName;

		private final Context context;

		public UploadFileCommand(String url, Context context, String fileName) throws MalformedURLException {
			super(url);
			this.context = context;
			this.fileName = fileName;
		}

		public String getFileName() {
			return this.fileName;
		}

		@Override
		public Integer call() throws Exception {
			HttpsURLConnection connection = null;
			// Reads, decrypts and gzips the file; a null result skips the request entirely and the
			// method falls through to return 500.
			byte[] buffer = prepareLogFileToUpload(this.fileName, this.context);
			
			StringBuffer errorMsgSB = new StringBuffer();
			if (buffer != null) {
				try {
	
					URL url = new URL(getUrl());
	
					connection = (HttpsURLConnection) url.openConnection();
	
					connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
					connection.setConnectTimeout(CONNECTION_TIMEOUT);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
	
					connection.setRequestProperty("Charset", "UTF-8");
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + FORM_BOUNDARY);
					connection.setRequestProperty("Accept", "*/*");
	
					DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
	
					// Every "leolog" substring is removed from the stored name and ".gz" added, so
					// "leolog123" is sent as "123.gz".
					String uploadFilename = this.fileName.replace("leolog", "") + ".gz";
	
					// Opening delimiter, part headers and an empty line must come in this order
					// before the raw bytes; the closing delimiter carries a trailing "--" to end
					// the body.
					outputStream.writeBytes(DOUBLE_HYPHEN + FORM_BOUNDARY + "\r\n");
					outputStream.writeBytes("Content-Disposition: form-data; " + "name=\"filename\";filename=\"" + uploadFilename + "\"" + "\r\n");
					outputStream.writeBytes("Content-Type: application/x-gzip" + "\r\n");
					outputStream.writeBytes("\r\n");
	
					outputStream.write(buffer, 0, buffer.length);
	
					outputStream.writeBytes("\r\n");
					outputStream.writeBytes(DOUBLE_HYPHEN + FORM_BOUNDARY + DOUBLE_HYPHEN + "\r\n");
					outputStream.flush();
	
					outputStream.close();
	
					// Reading the response code completes the request; it is recorded on the
					// command and also returned, and the upload loop tests the recorded copy.
					int responseCode = connection.getResponseCode();
	
					setCode(responseCode);
					setMessage(connection.getResponseMessage());
	
					return responseCode;
	
				} catch (IOException exception) {
	
					errorMsgSB.append("Failed to execute UploadFileCommand with error '");
					errorMsgSB.append(CommonUtils.getErrorMessage(exception));
					errorMsgSB.append("'");
	
					if (connection != null) {
						// Asking for the response code after a failure can itself throw
						// IOException, which leaves call() and surfaces in the caller's
						// futureTask.get() as an ExecutionException.
						setCode(connection.getResponseCode());
					}
	
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
	
					// This runs on every path, after the return value is fixed, so the message
					// ends as the collected error text, which is empty when no IOException was
					// caught.
					setMessage(errorMsgSB.toString());
				}
			}

			return HttpURLConnection.HTTP_INTERNAL_ERROR;

		}

	}

	/**
	 * Sends an optional text as the form field "message" and returns the response body as bytes,
	 * or null when the status is not 200 or an IOException occurs.
	 */
	private static final class PostCommand extends HttpsCommand<byte[]> {

		private final String postMessage;

		public PostCommand(String url, String postMessage) throws MalformedURLException {
			super(url);
			this.postMessage = postMessage;
		}

		@Override
		public byte[] call() throws Exception {

			HttpsURLConnection connection = null;
			InputStreamReader in = null;
			BufferedReader br = null;

			StringBuffer errorMsgSB = new StringBuffer();
			
			try {
                
				URL url = new URL(getUrl());

				connection = (HttpsURLConnection) url.openConnection();

				connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// Redirects are not followed, so a 3xx answer lands in the non-200 branch and
				// counts as a failed attempt.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("POST");

				String parameters = null;
				// With a null or empty message no body or form headers are written and the POST
				// goes out empty.
				if (this.postMessage != null && this.postMessage.length() > 0) {
					parameters = "message=" + URLEncoder.encode(this.postMessage, "UTF-8");
				}

				if (null != parameters) {

					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

					connection.setRequestProperty("Charset", "UTF-8");

					// URL-encoded text is pure ASCII, so its character count equals the byte count
					// sent.
					connection.setRequestProperty("Content-Length", "" + parameters.length());

					DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

					wr.writeBytes(parameters);
					wr.flush();
					wr.close();

				}

				// Non-200 statuses return null without reading the body; the retry loop treats
				// null as failure.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					setCode(connection.getResponseCode());
					setMessage(connection.getResponseMessage());
					return null;
				}

				in = new InputStreamReader((InputStream) connection.getContent());

				br = new BufferedReader(in);

				StringBuilder sb = new StringBuilder();

				String line = null;

				// readLine strips line breaks, so body lines are joined with no separator between
				// them.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				setCode(connection.getResponseCode());
				setMessage(connection.getResponseMessage());

				// Encoded with the platform default charset.
				return sb.toString().getBytes();

			} catch (IOException exception) {

				errorMsgSB.append("Failed to execute PostCommand with error '");
				errorMsgSB.append(CommonUtils.getErrorMessage(exception));
				errorMsgSB.append("'");

				if (connection != null) {
					setCode(connection.getResponseCode());
				}

				return null;

			} finally {

				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(br);

				if (connection != null) {
					connection.disconnect();
				}

				// Runs on every exit, so the message left on the command is the error text or an
				// empty string.
				setMessage(errorMsgSB.toString());
			}

		}

	}

	/**
	 * Downloads a body in 1024-byte chunks and reports percent progress to the handler as it goes.
	 */
	private static final class ProgressGetCommand extends HttpsCommand<byte[]> {

		private final DownloadProgressHandler progressHandler;

		public ProgressGetCommand(String url, DownloadProgressHandler progressHandler) throws MalformedURLException {
			super(url);
			this.progressHandler = progressHandler;
		}

		@Override
		public byte[] call() throws Exception {

			HttpsURLConnection connection = null;
			
			StringBuffer errorMsgSB = new StringBuffer();
			
			try {

				URL url = new URL(getUrl());

				connection = (HttpsURLConnection) url.openConnection();

				connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.connect();
				// Content length from the response header, the divisor for the percentage below.
				int lengthOfFile = connection.getContentLength();

				// The body is read from the connection opened above, so its timeouts apply and
				// disconnect closes it.
				InputStream input = new BufferedInputStream(connection.getInputStream());

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				// A long keeps total * 100 from overflowing int on large bodies; with 512 of 2048
				// bytes read, progress is 512 * 100 / 2048 = 25.
				long total = 0;
				this.progressHandler.setProgress(0);

				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {

					total += count;
					this.progressHandler.setProgress((int) (total * 100 / lengthOfFile));

					outputStream.write(data, 0, count);

				}

				input.close();
				outputStream.flush();

				byte[] bytes = outputStream.toByteArray();
				outputStream.close();

				// Called only after the whole body is buffered; on an IOException the handler is
				// not told the download ended.
				this.progressHandler.downloadFinished();
				
				setCode(connection.getResponseCode());
				setMessage(connection.getResponseMessage());

				return bytes;

			} catch (IOException exception) {
				
				errorMsgSB.append("Failed to execute ProgressGetCommand with error '");
				errorMsgSB.append(CommonUtils.getErrorMessage(exception));
				errorMsgSB.append("'");

				if (connection != null) {
					setCode(connection.getResponseCode());
				}
				
				return null;
				
			} finally {
				
				setMessage(errorMsgSB.toString());

				if (connection != null) {
					connection.disconnect();
				}

			}
		}

	}

	/**
	 * Default Strategy that copies a stream fully into a byte array, returning null after logging
	 * if reading fails.
	 */
	public static final class DefaultSerialization implements Strategy {

		@Override
		public byte[] get(InputStream instream) {

			byte[] bytes = null;

			try {

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				InputStream input = new BufferedInputStream(instream);

				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					outputStream.write(data, 0, count);
				}

				outputStream.flush();

				bytes = outputStream.toByteArray();
				outputStream.close();

				// The source stream is closed only after a complete read; on an exception the
				// catch logs and null is returned.
				instream.close();
			} catch (IOException exception) {
				LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(exception));
			}

			return bytes;
		}
	}

	/**
	 * Converts a response entity stream into the bytes a GetCommand returns.
	 */
	interface Strategy {
		byte[] get(InputStream instream);
	}

	/**
	 * GET through Apache HttpClient whose returned body format is chosen by the Strategy passed
	 * in.
	 */
	private static final class GetCommand extends HttpsCommand<byte[]> {
		private final Strategy strategy;

		public GetCommand(String url, Strategy strategy) throws MalformedURLException {
			super(url);
			this.strategy = strategy;
		}

		@Override
		public byte[] call() throws Exception {

			final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_ESTABLISHED);
			HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(getUrl());

			org.apache.http.HttpResponse response = null;

			try {

				response = httpclient.execute(httpget);

				HttpEntity entity = response.getEntity();

				// Status is recorded before the body is read, so a 200 with no entity returns null
				// with code 200, which the retry loop still counts as failure.
				setCode(response.getStatusLine().getStatusCode());
				setMessage(response.getStatusLine().getReasonPhrase());

				if (entity != null) {

					InputStream instream = entity.getContent();

					return strategy.get(instream);
				}

			} catch (IOException exception) {

				// A non-null response here means the request was answered and the failure came
				// while reading the body.
				if (response != null) {
					setCode(response.getStatusLine().getStatusCode());
					setMessage("Failed to execute GetCommand with error " + response.getStatusLine().getReasonPhrase());
				} else {
					setMessage("Failed to execute GetCommand with error " + CommonUtils.getErrorMessage(exception));
				}
			} finally {
				// The body has been read by now; the client's connections are released.
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}

	}

	/**
	 * Result handed to callers; until set it holds code 0, null content, an empty message and
	 * FAILED.
	 */
	public static class HttpResponse {
		private int code;

		private byte[] content;

		private String message = "";

		private ConnectionTask.ConnectionResult result = ConnectionTask.ConnectionResult.FAILED;

		public final int getCode() {
			return code;
		}

		public final void setCode(int code) {
			this.code = code;
		}

		public final byte[] getContent() {
			return content;
		}

		public final void setContent(byte[] content) {
			this.content = content;
		}

		public final String getMessage() {
			return message;
		}

		public final void setMessage(String message) {
			this.message = message;
		}

		public final ConnectionTask.ConnectionResult getResult() {
			return result;
		}

		public final void setResult(ConnectionTask.ConnectionResult result) {
			this.result = result;
		}

	}

	/**
	 * Runs the command up to RETRYCOUNTER times (default 6) and sleeps RETRYINTERVAL seconds
	 * (default 10) between attempts. With the defaults that is five pauses of 10000 ms, 50 s in
	 * all, before giving up. Only status 200 with a body counts as success.
	 */
	private static HttpResponse execute(HttpsCommand<byte[]> command, Context context) {

		// RETRYCOUNTER must be at least 1, because newFixedThreadPool rejects a pool size below 1.
		int retryCounter = Configuration.getIntSetting("RETRYCOUNTER", CommonValues.DEFAULT_RETRY_COUNTER);
		long retryInterval = Configuration.getIntSetting("RETRYINTERVAL", CommonValues.DEFAULT_RETRY_INTERVAL) * 1000;

		ExecutorService executor = Executors.newFixedThreadPool(retryCounter);

		HttpResponse response = new HttpResponse();

		for (int i = 0; i < retryCounter; i++) {

			try {

				// A new FutureTask wraps the same command each time; get() blocks until the
				// attempt ends, so attempts never overlap even though the pool has several
				// threads.
				FutureTask<byte[]> futureTask = new FutureTask<byte[]>(command);
				executor.execute(futureTask);
				byte[] result = futureTask.get();
				// The code is copied from the command after every attempt, so after all retries it
				// holds the last attempt's status.
				response.setCode(command.getCode());
				if (command.getCode() == HttpURLConnection.HTTP_OK && result != null) {
					response.setContent(result);
					response.setResult(ConnectionTask.ConnectionResult.OK);
					executor.shutdown();
					return response;
				}
			} catch (Exception exception) {
				// Only exceptions thrown out of call(), delivered by get() as ExecutionException,
				// set a message; a plain null or non-200 result leaves it untouched.
				response.setMessage("Http get failed. Error " + CommonUtils.getErrorMessage(exception));
				response.setResult(ConnectionTask.ConnectionResult.FAILED);
			}

			// no pause after the last attempt
			if (i + 1 < retryCounter) {
				try {
					Thread.sleep(retryInterval);
				} catch (InterruptedException exception) {
					String errorMessage = "InterruptedException. Error " + CommonUtils.getErrorMessage(exception);
					LeoLog.e(LOG_TAG, errorMessage);
					// Besides the log entry, the interruption is stored as a service error event
					// for the current user.
					EventManagerImpl.getInstance(context).add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMessage, CommonUtils.getCurrentUser().getId()));
					// Cancelled: no further attempts.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		executor.shutdown();

		// Reached after all attempts fail or after an interrupted pause; the report uses the
		// command's last code and message.
		reportError(command, context, retryCounter, retryInterval);

		response.setResult(ConnectionTask.ConnectionResult.FAILED);

		// When no exception text was captured, the caller gets the command-based summary instead
		// of an empty message.
		if (response.getMessage() == null || response.getMessage().length() <= 0) {
			String errorMessage = generateUiError(command);
			response.setMessage(errorMessage);
		}

		return response;
	}

	/**
	 * Builds a diagnostic line with URL, retry count, interval in milliseconds, file name for
	 * uploads, last message and status code, and sends it to both the event manager and the log.
	 */
	private static void reportError(HttpsCommand<?> failedCommand, Context context, int retryCounter, long retryInterval) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("Connection failed. ");
		stringBuffer.append("Url '").append(failedCommand.getUrl()).append("'. ");
		stringBuffer.append("Retry counter '").append(retryCounter).append("'. ");
		stringBuffer.append("Retry interval '").append(retryInterval).append("' ms. ");
		
		if (failedCommand instanceof UploadFileCommand) {
			UploadFileCommand uploadFileCommand = (UploadFileCommand)failedCommand;
			stringBuffer.append("Failed to upload file '").append(uploadFileCommand.getFileName()).append("'. ");
		}
		
		stringBuffer.append("Error message '").append(failedCommand.getMessage()).append("'. ");
		stringBuffer.append("Request status code '").append(failedCommand.getCode()).append("'. ");

		String errorMessage = stringBuffer.toString();
		EventManagerImpl.getInstance(context).add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMessage, CommonUtils.getCurrentUser().getId()));
		LeoLog.e(LOG_TAG, errorMessage);
	}
	
	/**
	 * Shorter text for the user: same as the report but without URL and retry settings.
	 */
	private static String generateUiError(HttpsCommand<?> failedCommand) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("Connection failed. ");
		if (failedCommand instanceof UploadFileCommand) {
			UploadFileCommand uploadFileCommand = (UploadFileCommand)failedCommand;
			stringBuffer.append("Failed to upload file '").append(uploadFileCommand.getFileName()).append("'. ");
		}
		stringBuffer.append("Error message '").append(failedCommand.getMessage()).append("'. ");
		stringBuffer.append("Request status code '").append(failedCommand.getCode()).append("'. ");

		return stringBuffer.toString();
	}

	/**
	 * The handler receives progress updates from each download attempt, and each successful
	 * attempt ends with a downloadFinished call.
	 */
	public static HttpResponse get(String url, DownloadProgressHandler progressHandler, Context context) throws MalformedURLException {
		return execute(new ProgressGetCommand(url, progressHandler), context);
	}

	public static HttpResponse get(String url, Context context) throws MalformedURLException {
		return execute(new GetCommand(url, new DefaultSerialization()), context);
	}

	public static HttpResponse post(String url, String message, Context context) throws MalformedURLException {
		return execute(new PostCommand(url, message), context);
	}

	/**
	 * Same retry scheme as execute, but for an Integer-returning upload command, with no content
	 * copied into the response.
	 */
	public static HttpResponse upload(String url, Context context, String fileName) throws MalformedURLException {

		int retryCounter = Configuration.getIntSetting("RETRYCOUNTER", CommonValues.DEFAULT_RETRY_COUNTER);
		long retryInterval = Configuration.getIntSetting("RETRYINTERVAL", CommonValues.DEFAULT_RETRY_INTERVAL) * 1000;

		ExecutorService executor = Executors.newFixedThreadPool(retryCounter);
		
		HttpResponse response = new HttpResponse();

		UploadFileCommand command = new UploadFileCommand(url, context, fileName);

		for (int i = 0; i < retryCounter; i++) {

			try {

				FutureTask<Integer> futureTask = new FutureTask<Integer>(command);
				executor.execute(futureTask);

				Integer result = futureTask.get();

				// The code comes from call()'s return value, which is 500 when preparation or the
				// request failed.
				response.setCode(result);

				// Success is judged by the code recorded on the command, not the returned value.
				if (command.getCode() == HttpURLConnection.HTTP_OK) {
					response.setResult(ConnectionTask.ConnectionResult.OK);
					executor.shutdown();
					return response;
				}

			} catch (Exception exception) {
				
				response.setMessage("Upload failed. Error " + CommonUtils.getErrorMessage(exception));
				response.setResult(ConnectionTask.ConnectionResult.FAILED);
				
			}

			// no pause after the last attempt
			if (i + 1 < retryCounter) {
				try {
					// An interruption here is logged and reported, and the loop then goes on to
					// the next attempt.
					Thread.sleep(retryInterval);
				} catch (InterruptedException exception) {
					String errorMessage = "InterruptedException. Error " + CommonUtils.getErrorMessage(exception);
					LeoLog.e(LOG_TAG, errorMessage);
					EventManagerImpl.getInstance(context).add(new ServiceEvent(ServiceEvent.ServiceEventType.ERROR, errorMessage, CommonUtils.getCurrentUser().getId()));
				}
			}

		}

		executor.shutdown();

		reportError(command, context, retryCounter, retryInterval);
		
		response.setResult(ConnectionTask.ConnectionResult.FAILED);

		if (response.getMessage() == null || response.getMessage().length() <= 0) {
			String errorMessage = generateUiError(command);
			response.setMessage(errorMessage);
		}
		
		return response;

	}

	/**
	 * Builds a query string starting with "?" holding client type, software version and the device
	 * id from getFmsId; values are appended as is, without URL encoding.
	 */
	public static String getUrlParameter(Context context) {

		StringBuilder params = new StringBuilder("");
		params.append("?client=");
		params.append("ANDROID");

		String modifiedSoftwareVersion = Configuration.getSetting("SOFTWARE_VERSION");
		
		// Counts underscore-separated parts after the fixed prefix; the setting must be at least
		// as long as that prefix or substring throws.
		int countTokens = modifiedSoftwareVersion.substring("Android_Gacela_v_".length()).split("_").length;
		
		modifiedSoftwareVersion = Configuration.getSetting("SOFTWARE_VERSION");
		
		// With exactly four parts the last one is dropped: "Android_Gacela_v_1_2_3_4" becomes
		// "Android_Gacela_v_1_2_3". Other counts keep the full value.
		if (countTokens == 4) {
			modifiedSoftwareVersion = modifiedSoftwareVersion.substring(0, modifiedSoftwareVersion.lastIndexOf("_"));
		}
		
		params.append("&sw_version=");
		params.append(modifiedSoftwareVersion);
		params.append("&imei=").append(CommonUtils.getFmsId(context));

		return params.toString();
	}

	/**
	 * Reads an app-private file, decrypts it, fills header placeholders and gzips the text,
	 * returning null if any step throws.
	 */
	public static byte[] prepareLogFileToUpload(String fileName, Context context) {

		byte[] gzippedContent = null;
		FileInputStream inputStream = null;

		try {

			inputStream = context.openFileInput(fileName);

			long fileLength = context.getFileStreamPath(fileName).length();

			// The buffer is sized from the file length on disk, cast to int.
			byte[] buffer = new byte[(int) fileLength];
			inputStream.read(buffer);
			inputStream.close();

			// Decryption works in place on the buffer before it is decoded as text with the
			// platform charset.
			IOUtils.decryptBuffer(buffer);

			String content = new String(buffer);

			content = CommonUtils.replacePlaceholderInHeader(context, fileName, content);

			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			GZIPOutputStream outputStream = new GZIPOutputStream(arrayOutputStream);
			outputStream.write(content.getBytes());
			outputStream.flush();
			// Closing the GZIP stream writes the gzip trailer, so the byte array is taken only
			// afterwards.
			outputStream.close();

			gzippedContent = arrayOutputStream.toByteArray();
		} catch (Exception exception) {
			LeoLog.e(LOG_TAG, "Error while try preparing logfile '" + fileName + "' to upload. " + CommonUtils.getErrorMessage(exception));
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		return gzippedContent;
	}

	/**
	 * Plain holder for a parsed registration reply; fields are public and status stays null until
	 * something sets it.
	 */
	public static class RegistrationResponse {

		public enum Status {

			SUCCESSFULLY_REGISTERED, // The device was successfully registered

			PARAMETERS_MISSING, // Some (mandatory) parameters are missing

			INVALID_PARAMETER, // An invalid value for a parameter was passed

			TOKEN_UNKNOWN, // The TOKEN is unknown

			DEVICE_ALREADY_REGISTERED,

			UNDEFINED_ERROR;

		}

		public String token;

		/**
		 * Names of parameters reported by the server; paired by index with parameterDescription.
		 */
		public String[] parameterNames;

		public String[] parameterDescription;

		public Status status = null;

	}
	
	/**
	 * Holder for the answer to whether the device is already registered; status has no default.
	 */
	public static class AlreadyRegisteredResponse {
		
		public enum Status {
			
			ALREADY_REGISTERED, // Device is already registered
			
			NOT_REGISTERED, // Device is not registerd
			
			UNDEFINED_ERROR; // Something unexpected happened
		
		}
		
		public Status status;
		
	}

}
