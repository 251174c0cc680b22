/*
 * Holds an HTTP-style status code and response body; success means exactly 200, 201, 202 or 204,
 * so any other 2xx code counts as failure.
 */
package app.ble;

public class ApiResponse {
    private final int statusCode;
    private final String body;

    public ApiResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public static boolean isSuccessCode(int code) {
        return code == 200 || code == 201 || code == 202 || code == 204;
    }

    public boolean hasBody() {
        // A null body and an empty string both count as having no body.
        return body != null && !body.isEmpty();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccess() {
        return isSuccessCode(statusCode);
    }
}
