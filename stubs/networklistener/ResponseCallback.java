// Stand-in for the HTTP library's answer callback (a renamed library, not served); called on the
// main thread.
package networklistener;

import networkerror.NetworkError;

public interface ResponseCallback {
    void onResponse(String response);

    void onError(NetworkError error);
}
