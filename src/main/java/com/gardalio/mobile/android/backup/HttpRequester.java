package com.gardalio.mobile.android.backup;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * JSON requests to the web service. HTTPS uses the JVM's default trust settings. The response
 * body is read into memory before the response is returned, so the connection is free again
 * whatever the caller does with it.
 */
public class HttpRequester
{
	private static CloseableHttpClient client;

	public HttpResponse get(String url) throws HttpRequestException
	{
		HttpGet request = new HttpGet(url);
		request.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
		return execute(request);
	}

	public HttpResponse post(String url, String body) throws HttpRequestException
	{
		HttpPost request = new HttpPost(url);
		request.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
		request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		return execute(request);
	}

	private HttpResponse execute(HttpUriRequest request) throws HttpRequestException
	{
		try
		{
			CloseableHttpResponse response = getClient().execute(request);
			try
			{
				if (response.getEntity() != null)
				{
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
				return response;
			}
			finally
			{
				response.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			throw new HttpRequestException(request.getMethod() + " " + request.getURI() + " failed", e);
		}
	}

	/**
	 * Built on first use, so the trust settings in force by then are the ones it keeps.
	 */
	private static synchronized CloseableHttpClient getClient()
	{
		if (client == null)
		{
			client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new TlsSocketFactory())
							.build()))
					.build();
		}
		return client;
	}

	/**
	 * TLS with the JVM's default trust settings and a host name check. It stands in for the
	 * library's SSLConnectionSocketFactory, whose older namesakes in the Android framework
	 * (org.apache.http.conn.ssl) shadow the classes it is built on.
	 */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory
	{
		private final SSLSocketFactory factory = SSLContexts.createSystemDefault().getSocketFactory();
		private final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

		@Override
		public Socket createSocket(HttpContext context) throws IOException
		{
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException
		{
			Socket plain = socket != null ? socket : createSocket(context);
			if (localAddress != null)
			{
				plain.bind(localAddress);
			}
			plain.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException
		{
			SSLSocket tls = (SSLSocket) factory.createSocket(socket, target, port, true);
			tls.startHandshake();
			if (!hostnameVerifier.verify(target, tls.getSession()))
			{
				tls.close();
				throw new SSLPeerUnverifiedException("The certificate of " + target + " does not name it");
			}
			return tls;
		}
	}
}
