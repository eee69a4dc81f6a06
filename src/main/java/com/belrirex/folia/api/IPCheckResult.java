package com.belrirex.folia.api;

import com.google.gson.annotations.SerializedName;

/**
 * Reputation of one IP address as the BelriRex API answers it. Read from the API's JSON by Gson;
 * fields the answer leaves out keep the defaults below.
 */
public class IPCheckResult {
    /**
     * Gson runs the implicit no-argument constructor, so these initialisers survive for absent
     * keys. An explicit JSON null still overwrites a String default with null.
     */
    @SerializedName("ip")
    private String ipAddress = "";
    @SerializedName("country")
    private String country = "Unknown";
    @SerializedName("country_code")
    private String countryCode = "Unknown";
    @SerializedName("city")
    private String city = "Unknown";
    @SerializedName("company")
    private String company = "Unknown";
    /** LOW, MEDIUM, HIGH, CRITICAL or UNKNOWN. */
    @SerializedName("risk_level")
    private String riskLevel = "UNKNOWN";
    /**
     * Booleans the answer leaves out read as false.
     */
    @SerializedName("vpn")
    private boolean vpn;
    @SerializedName("proxy")
    private boolean proxy;
    @SerializedName("tor")
    private boolean tor;
    @SerializedName("datacenter")
    private boolean datacenter;
    @SerializedName("bogon")
    private boolean bogon;
    @SerializedName("mobile")
    private boolean mobile;

    public String getIpAddress() { return ipAddress; }
    public String getCountry() { return country; }
    public String getCountryCode() { return countryCode; }
    public String getCity() { return city; }
    public String getCompany() { return company; }
    public String getRiskLevel() { return riskLevel; }
    public boolean isVPN() { return vpn; }
    public boolean isProxy() { return proxy; }
    public boolean isTor() { return tor; }
    public boolean isDatacenter() { return datacenter; }
    public boolean isBogon() { return bogon; }
    public boolean isMobile() { return mobile; }
}
