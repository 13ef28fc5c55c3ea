// Stand-in for the ad service's show error (ads are not rebuilt).
package adcore;

public class AdShowError {
}
