package app.ble;

/**
 * The SDK's HTTP client for the key server and the statistics server.
 */
public interface HttpClient {

    enum Method {
        FETCH("GET"),
        UPDATE("PUT"),
        OPEN("POST"),
        SEND("POST");

        private final String verb;

        Method(String verb) {
            this.verb = verb;
        }

        public String verb() {
            return verb;
        }
    }

    ApiResponse send(String url, String json, Method method) throws NetworkException;

    ApiResponse request(String url, String contentType, String body, Method method) throws NetworkException;
}
