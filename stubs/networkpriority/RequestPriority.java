// Stand-in for the HTTP library's request priorities (a renamed library, not served).
package networkpriority;

public enum RequestPriority {
    LOW, HIGH
}
