// Stand-in for the ad service's event type (ads are not rebuilt).
package adevents;

public class AdEvent {
}
