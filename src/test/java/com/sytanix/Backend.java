package com.sytanix;

import com.sytanix.dataservices.Servers;
import com.sytanix.stubserver.StubServer;

import java.io.IOException;
import java.net.URI;

/**
 * The stand-in expense server for the tests: one per test JVM, on the loopback port that the
 * build reserved and handed to the app's default server (system property
 * sytanix.server.local). Each test makes its own user, so tests don't see each other's data.
 */
public final class Backend {
    public static final String PASSWORD = "secret";
    private static StubServer server;
    private static int users;

    private Backend() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(URI.create(System.getProperty(Servers.LOCAL_URL_PROPERTY)).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * A receipt photo the user uploaded from elsewhere (another device): a new expense in the
     * analysing state on the server, sent over the server's own API (the V3 multipart upload the
     * app makes) with a real image, so the app can show it. Returns its id.
     */
    public static long receipt(String user) {
        try {
            String base = server().baseUrl();
            java.net.HttpURLConnection auth = (java.net.HttpURLConnection) new java.net.URL(base
                    + "/v2/access_token?is_user_credentials=1").openConnection();
            auth.setRequestProperty("X-Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                    (user + ":" + PASSWORD).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            String token = mapper.readTree(auth.getInputStream()).path("accessToken").path("token").asText();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"metadata\"\r\n"
                    + "Content-Type: application/json\r\n\r\n{\"images\":[{\"part_name\":\"image\"}]}\r\n"
                    + "--b0undary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"r.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            body.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/default_receipt_thumbnail.png")));
            body.write("\r\n--b0undary--\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            java.net.HttpURLConnection upload = (java.net.HttpURLConnection) new java.net.URL(base
                    + "/v3/ocr_expenses").openConnection();
            upload.setDoOutput(true);
            upload.setRequestMethod("POST");
            upload.setRequestProperty("Authorization", "OAuth " + token);
            upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
            upload.getOutputStream().write(body.toByteArray());
            return mapper.readTree(upload.getInputStream()).path("expense_id").asLong();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new user the server knows, with the password PASSWORD. */
    public static synchronized String newUser() {
        String name = "user" + (++users) + "." + System.nanoTime() + "@example.com";
        server().addUser(name, PASSWORD);
        return name;
    }
}
