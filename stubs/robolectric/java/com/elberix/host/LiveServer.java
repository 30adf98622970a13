package com.elberix.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs example/live-server.js, the live room's socket.io server, on 127.0.0.1 and drives it.
 */
public class LiveServer {
    private final Process process;
    private final int port;

    public LiveServer() throws IOException {
        process = new ProcessBuilder("node", "example/live-server.js").redirectErrorStream(true).start();
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().trim());
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Sends every connected client an ecEvent with this payload. */
    public void emit(String json) throws IOException {
        post("emit", json);
    }

    /** What liveDataSign answers from now on: true, false, error (a 500) or drop (no answer). */
    public void sign(Object answer) throws IOException {
        post("sign", String.valueOf(answer));
    }

    /** Drops every client and refuses new ones. */
    public void refuse() throws IOException {
        post("refuse", "");
    }

    /** Takes clients again. */
    public void accept() throws IOException {
        post("refuse", "false");
    }

    /** What the server received: connections with their cookies, wsPUTs, liveDataSign requests. */
    public JSONArray log() throws IOException, JSONException {
        return new JSONArray(new String(request("GET", "log", null), StandardCharsets.UTF_8));
    }

    public void stop() {
        process.destroy();
    }

    private void post(String what, String body) throws IOException {
        request("POST", what, body);
    }

    private byte[] request(String method, String what, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + "/control/" + what).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
