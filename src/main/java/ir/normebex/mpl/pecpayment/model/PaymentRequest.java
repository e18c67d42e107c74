package ir.normebex.mpl.pecpayment.model;

/**
 * The init request: the payment token and what the gateway is told of the device.
 */
public final class PaymentRequest {
    private String token;
    /**
     * Each field is sent as it stands in the init body, and a null one is left out.
     */
    private String deviceId;
    private String osVersion;
    private String deviceModel;
    private String ipAddress;

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final String getOsVersion() {
        return osVersion;
    }

    public final void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public final String getDeviceModel() {
        return deviceModel;
    }

    public final void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public final String getIpAddress() {
        return ipAddress;
    }

    public final void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
