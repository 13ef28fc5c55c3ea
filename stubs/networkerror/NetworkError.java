// Stand-in for the HTTP library's error (a renamed library, not served): what went wrong, and the
// body of a non-2xx answer.
package networkerror;

public class NetworkError extends Exception {
    private final String errorDetail;
    private final String errorBody;

    public NetworkError(String errorDetail, String errorBody) {
        super(errorDetail);
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
