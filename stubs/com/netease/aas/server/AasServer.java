/*
 * Stand-in for the game's anti-addiction server, which NtAasApi talks to. A JDK HttpServer on
 * 127.0.0.1 (a free port) that answers each GET from the parameters it received and from what it
 * counted for each role: the play time summed from its heartbeats, and its kicks. The reply is
 * those parameters and counts as JSON; msg=realname answers with a plain-text real-name page.
 */
package com.netease.aas.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;

public class AasServer {
	private final HttpServer server;
	private final HashMap<String, Integer> playTime = new HashMap<String, Integer>();
	private final HashMap<String, Integer> kicks = new HashMap<String, Integer>();

	public AasServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/aas";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String role = String.valueOf(params.get("role"));
		String msg = String.valueOf(params.get("msg"));
		int status = 200;
		String type = "application/json";
		String body;
		if (msg.equals("heartbeat")) {
			playTime.merge(role, Integer.parseInt(String.valueOf(params.get("time"))), Integer::sum);
			params.put("playTime", playTime.get(role));
			body = new JSONObject(params).toString();
		} else if (msg.equals("getinfo")) {
			params.put("playTime", playTime.getOrDefault(role, 0));
			params.put("kicks", kicks.getOrDefault(role, 0));
			body = new JSONObject(params).toString();
		} else if (msg.equals("kick")) {
			params.put("kicks", kicks.merge(role, 1, Integer::sum));
			body = new JSONObject(params).toString();
		} else if (msg.equals("realname")) {
			type = "text/plain; charset=utf-8";
			body = "Real-name check for role " + role + " of product " + params.get("product");
		} else {
			status = 400;
			type = "text/plain; charset=utf-8";
			body = "unknown msg " + msg;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
