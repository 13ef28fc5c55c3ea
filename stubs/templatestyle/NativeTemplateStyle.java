// Stand-in for the ad service's native template style (ads are not rebuilt).
package templatestyle;

public class NativeTemplateStyle {

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
