/*
 * Holds device facts (build strings, counts, sizes, times, a root flag, an ID and a name), with
 * one bit in bitField per field marking which ones were set. The static setters each store a value
 * and raise its bit, and four of them read android.os.Build instead of taking an argument. One
 * default instance is built at class load and registered through k70.f, and j(int) returns that
 * instance, a fresh one, a builder seeded from it or a RawMessageInfo over it, depending on the
 * code passed.
 */
package unnamed;

import android.os.Build;

public final class DeviceInfo extends k70 {
    private static final DeviceInfo DEFAULT_INSTANCE;
    /**
     * Presence bits: id 1, name 2, androidId 4, bootCount 8, uptime 16, elapsed 32, rooted 64, ram
     * 128, storage 256, buildTime 512, brand 1024, model 2048, manufacturer 4096, fingerprint
     * 8192, cpuCores 16384.
     */
    private int bitField;
    private int bootCount;
    private int cpuCores;
    private int ramMb;
    private int storageMb;
    private long uptimeMillis;
    private boolean isRooted;
    private long buildTime;
    private long elapsedMillis;
    private String androidId = "";
    private String brand = "";
    private String fingerprint = "";
    private String id = "";
    private String manufacturer = "";
    private String model = "";
    private String name = "";

    static {
        DeviceInfo defaultInstance = new DeviceInfo();
        DEFAULT_INSTANCE = defaultInstance;
        k70.f(DeviceInfo.class, defaultInstance);
    }

    public static void setStorageMb(DeviceInfo info, int storageMb) {
        info.bitField |= 256;
        info.storageMb = storageMb;
    }

    public static void setBootCount(DeviceInfo info, int bootCount) {
        info.bitField |= 8;
        info.bootCount = bootCount;
    }

    public static void setUptimeMillis(DeviceInfo info, long uptimeMillis) {
        info.bitField |= 16;
        info.uptimeMillis = uptimeMillis;
    }

    public static void setElapsedMillis(DeviceInfo info, long elapsedMillis) {
        info.bitField |= 32;
        info.elapsedMillis = elapsedMillis;
    }

    /**
     * Stores a fixed value rather than a parameter, so every caller records the same build time.
     */
    public static void setBuildTime(DeviceInfo info) {
        info.bitField |= 512;
        info.buildTime = 926300087L;
    }

    public static void setAndroidId(DeviceInfo info, String androidId) {
        // The getClass() call throws NullPointerException for a null argument before any bit or
        // field changes; the Build-based setters below apply the same check.
        androidId.getClass();
        info.bitField |= 4;
        info.androidId = androidId;
    }

    public static void setBrand(DeviceInfo info) {
        String brand = Build.BRAND;
        brand.getClass();
        info.bitField |= 1024;
        info.brand = brand;
    }

    public static void setFingerprint(DeviceInfo info) {
        String fingerprint = Build.FINGERPRINT;
        fingerprint.getClass();
        info.bitField |= 8192;
        info.fingerprint = fingerprint;
    }

    public static void setManufacturer(DeviceInfo info) {
        String manufacturer = Build.MANUFACTURER;
        manufacturer.getClass();
        info.bitField |= 4096;
        info.manufacturer = manufacturer;
    }

    public static void setModel(DeviceInfo info) {
        String model = Build.MODEL;
        model.getClass();
        info.bitField |= 2048;
        info.model = model;
    }

    public static void setCpuCores(DeviceInfo info, int cpuCores) {
        info.bitField |= 16384;
        info.cpuCores = cpuCores;
    }

    public static void setRooted(DeviceInfo info, boolean rooted) {
        info.bitField |= 64;
        info.isRooted = rooted;
    }

    /**
     * Raises the id bit while storing an empty string, so the field counts as set with no content.
     */
    public static void clearId(DeviceInfo info) {
        info.bitField |= 1;
        info.id = "";
    }

    public static void setName(DeviceInfo info, String name) {
        info.bitField |= 2;
        info.name = name;
    }

    public static void setRamMb(DeviceInfo info, int ramMb) {
        info.bitField |= 128;
        info.ramMb = ramMb;
    }

    @Override
    public final Object j(int method) {
        switch (method) {
            case 1:
                return (byte) 1;
            case 3:
                // Sixteen empty strings are passed as the field list of the RawMessageInfo built
                // over the default instance.
                Object[] fields = {"", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", ""};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", fields);
            case 4:
                return new DeviceInfo();
            case 5:
                return new DeviceInfoBuilder(DEFAULT_INSTANCE);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

    public static DeviceInfoBuilder newBuilder() {
        return (DeviceInfoBuilder) DEFAULT_INSTANCE.k();
    }
}
