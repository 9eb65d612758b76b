/*
 * Holds a reply's status code, message and text body; defaults are 200 and empty strings.
 */
package app.net;

public class HttpResponse {

    public int statusCode = 200;
    public String message = "";
    public String body = "";

    public HttpResponse() {
    }

    public HttpResponse(int code, String message) {
        this.statusCode = code;
        this.message = message;
    }
}
