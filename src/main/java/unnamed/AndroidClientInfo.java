/*
 * Immutable value holding twelve device, locale, network and application build fields, compared
 * field by field. hashCode folds in every field in declaration order, so instances that are equal
 * under equals hash alike. toString prints each field by name.
 */
package unnamed;

public final class AndroidClientInfo extends BaseInfo {
    /**
     * Boxed Integer, so equals and hashCode go through Integer.equals and Integer.hashCode rather
     * than identity.
     */
    public final Integer sdkVersion;
    public final String model;

    public final String hardware;
    public final String device;

    public final String product;
    public final String osBuild;

    public final String manufacturer;
    public final String fingerprint;

    public final String locale;
    public final String country;

    public final String mccMnc;
    public final String applicationBuild;

    /**
     * Arguments are stored as given, with no copying or validation.
     */
    public AndroidClientInfo(Integer sdkVersion, String model, String hardware,
                      String device, String product, String osBuild,
                      String manufacturer, String fingerprint, String locale,
                      String country, String mccMnc, String applicationBuild) {
        super();
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.locale = locale;
        this.country = country;
        this.mccMnc = mccMnc;
        this.applicationBuild = applicationBuild;
    }

    /**
     * Every field is dereferenced with equals, so the comparison expects all twelve fields to be
     * non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BaseInfo)) {
            return false;
        }
        AndroidClientInfo that = (AndroidClientInfo) o;
        if (this.sdkVersion.equals(that.sdkVersion) &&
                this.model.equals(that.model) &&
                this.hardware.equals(that.hardware) &&
                this.device.equals(that.device) &&
                this.product.equals(that.product) &&
                this.osBuild.equals(that.osBuild) &&
                this.manufacturer.equals(that.manufacturer) &&
                this.fingerprint.equals(that.fingerprint) &&
                this.locale.equals(that.locale) &&
                this.country.equals(that.country) &&
                this.mccMnc.equals(that.mccMnc) &&
                this.applicationBuild.equals(that.applicationBuild)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starting from 1, each step multiplies by 1000003 and XORs in one field's hash, letting
        // int overflow wrap. With sdkVersion 30 the first step gives 1000003 ^ 30 = 1000029.
        // Reordering or adding a field changes every hash.
        int h = 1;
        h *= 1000003;
        h ^= sdkVersion.hashCode();
        h *= 1000003;
        h ^= model.hashCode();
        h *= 1000003;
        h ^= hardware.hashCode();
        h *= 1000003;
        h ^= device.hashCode();
        h *= 1000003;
        h ^= product.hashCode();
        h *= 1000003;
        h ^= osBuild.hashCode();
        h *= 1000003;
        h ^= manufacturer.hashCode();
        h *= 1000003;
        h ^= fingerprint.hashCode();
        h *= 1000003;
        h ^= locale.hashCode();
        h *= 1000003;
        h ^= country.hashCode();
        h *= 1000003;
        h ^= mccMnc.hashCode();
        h *= 1000003;
        h ^= applicationBuild.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null, so unlike equals this never
        // fails on nulls.
        return "AndroidClientInfo{"
                + "sdkVersion=" + sdkVersion
                + ", model=" + model
                + ", hardware=" + hardware
                + ", device=" + device
                + ", product=" + product
                + ", osBuild=" + osBuild
                + ", manufacturer=" + manufacturer
                + ", fingerprint=" + fingerprint
                + ", locale=" + locale
                + ", country=" + country
                + ", mccMnc=" + mccMnc
                + ", applicationBuild=" + applicationBuild
                + "}";
    }
}
