/*
 * Runs a loopback HTTP relay on its own thread: init binds the server socket, getPort tells the
 * caller where to point the player, start launches run, and stop closes the socket to end it. run
 * serves one client at a time, so a second request waits until the current stream ends.
 */
package fm.tuba.core.service;

import com.garlaro.android.commons.HttpClient;
import com.garlaro.android.commons.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Local relay for stream playback on Android before 2.2, whose MediaPlayer cannot open the
 * stations' streams itself: the player asks http://127.0.0.1:port/ followed by the stream URL, and
 * the relay answers with the stream fetched from that URL.
 */
public class StreamProxy implements Runnable {

	private ServerSocket socket;
	private Thread thread;
	/**
	 * Written by stop on the caller's thread and read by the relay thread, hence volatile.
	 */
	private volatile boolean running;

	/**
	 * Binds the relay to a free local port.
	 */
	public void init() throws IOException {
		// Port 0 lets the system pick a free port and backlog 0 takes the default queue length.
		// init must run before getPort, start or stop.
		socket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		running = true;
		thread = new Thread(this, "StreamProxy");
		thread.start();
	}

	/**
	 * Closing the socket ends the relay thread and the stream it is relaying.
	 */
	public void stop() {
		running = false;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				// Blocks here between streams; closing the socket in stop makes accept throw, and
				// the false flag then skips the trace and ends the loop.
				Socket client = socket.accept();
				try {
					relay(client);
				} finally {
					client.close();
				}
			} catch (IOException e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	private void relay(Socket client) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
		// "GET /http://host/stream HTTP/1.1": the stream URL is the path without its first slash.
		String[] requestLine = reader.readLine().split(" ");
		String url = requestLine[1].substring(1);
		HttpResponse response = HttpClient.execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		OutputStream out = client.getOutputStream();
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.getStatusLine().getStatusCode())
				.append(' ').append(response.getStatusLine().getReasonPhrase()).append("\r\n");
		Header type = response.getFirstHeader("Content-Type");
		if (type != null) {
			head.append("Content-Type: ").append(type.getValue()).append("\r\n");
		}
		// Only the status line, Content-Type and this header are passed on; with no
		// Content-Length, the player reads the body until the socket closes.
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes("ISO-8859-1"));
		if (entity != null) {
			try {
				Utils.copy(entity.getContent(), out);
			} finally {
				// Runs even when the player hangs up mid-copy, releasing the upstream connection.
				entity.consumeContent();
			}
		}
		out.flush();
	}
}
