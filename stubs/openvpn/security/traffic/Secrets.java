// Stand-in for a native secret store whose values are hidden: each getter returns the system
// property of its own name (the hex part after "get"), empty when unset. The key argument is unused.
package openvpn.security.traffic;

/**
 * Each getter ignores its key argument and returns the system property named by the hex after get,
 * or an empty string when unset; AppServer reads the same property names, so setting them once
 * configures both sides.
 */
public class Secrets {

    private static String value(String name) {
        return System.getProperty(name, "");
    }

    public String get6bc7738a0c8132416105ddef25ae2a62(String key) {
        return value("6bc7738a0c8132416105ddef25ae2a62");
    }

    public String get16498eb79686a2dc2c552b15c2c1f7a0(String key) {
        return value("16498eb79686a2dc2c552b15c2c1f7a0");
    }

    public String getc5c3b6f1606c45e7462a4fb4babec5f1(String key) {
        return value("c5c3b6f1606c45e7462a4fb4babec5f1");
    }

    public String getfc96fdf7c6c6fa130dfdbc406b26e68a(String key) {
        return value("fc96fdf7c6c6fa130dfdbc406b26e68a");
    }

    public String get294ef20e05970de0c3cecab7e7456f65(String key) {
        return value("294ef20e05970de0c3cecab7e7456f65");
    }

    public String getfb39e04e45558c0481b428be4277f04c(String key) {
        return value("fb39e04e45558c0481b428be4277f04c");
    }

    public String getf592b0b72720d22def62f7f174831e74(String key) {
        return value("f592b0b72720d22def62f7f174831e74");
    }

    public String get0907a9e8d3d05cafbb0ed6e92b26a932(String key) {
        return value("0907a9e8d3d05cafbb0ed6e92b26a932");
    }

    public String get4c0a51c7cda8932593d21e274efd1dff(String key) {
        return value("4c0a51c7cda8932593d21e274efd1dff");
    }

    public String get0cd0ec5955f325c7587f7bda4554bcd6(String key) {
        return value("0cd0ec5955f325c7587f7bda4554bcd6");
    }

    public String get5c61c34891ec5879f6d658a16cf14e99(String key) {
        return value("5c61c34891ec5879f6d658a16cf14e99");
    }

    public String get92a03cf1fe62000e7ec664610003135c(String key) {
        return value("92a03cf1fe62000e7ec664610003135c");
    }

    public String getfe85113606297a309881305f512359e7(String key) {
        return value("fe85113606297a309881305f512359e7");
    }

    public String get6cf9409a3d91e55057d28a9114b6747a(String key) {
        return value("6cf9409a3d91e55057d28a9114b6747a");
    }

    public String getb65b9f0ca59ce4652474c1aa7e0f15ba(String key) {
        return value("b65b9f0ca59ce4652474c1aa7e0f15ba");
    }

    public String get4b01a51dee9e3a205824aea188bb4a02(String key) {
        return value("4b01a51dee9e3a205824aea188bb4a02");
    }
}
