/*
 * Holds a user's authentication data: identity, access and refresh tokens, domain, sub-domain and
 * site, token timing, the authentication outcome and a free-form JSON object of extra values. It
 * is a mutable bean filled field by field through its setters, which WMUserAdapter does when
 * reading a Bundle or an account. Equality and hashing look only at six identity and location
 * fields, so token timing, the refresh token and the extra data never change whether two users are
 * equal.
 */
package com.miroro.store.wmsso;

import org.json.JSONObject;

public class WMUser  {
    private String userId;
    private String token;
    private String refreshToken;
    private String domain;
    private String subDomain;
    private String countryCode;
    /**
     * Null when no site is known; WMUserAdapter maps a non-positive bundle value to null and
     * writes siteId to JSON only when it is positive.
     */
    private Long siteId;
    private Long tokenValidity;
    private String authenticationState;
    private String authenticationResultMsg;
    private Long expiresAt;
    private String env;
    /**
     * Carries extra values that have no field of their own; WMUserAdapter stores it as its string
     * form and parses it back.
     */
    private JSONObject additional;

    public WMUser() {
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Trims surrounding whitespace before storing, so a null argument throws NullPointerException
     * and callers must pass a non-null id.
     */
    public void setUserId(String userId) {
        this.userId = userId.trim();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Long getTokenValidity() {
        return tokenValidity;
    }

    public void setTokenValidity(Long tokenValidity) {
        this.tokenValidity = tokenValidity;
    }

    public String getAuthenticationState() {
        return authenticationState;
    }

    public void setAuthenticationState(String authenticationState) {
        this.authenticationState = authenticationState;
    }

    public String getAuthenticationResultMsg() {
        return authenticationResultMsg;
    }

    public void setAuthenticationResultMsg(String authenticationResultMsg) {
        this.authenticationResultMsg = authenticationResultMsg;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * Omits the 'refreshToken' field
     */
    @Override
    public String toString() {
        // Apart from refreshToken, it also leaves out env, tokenValidity, the authentication state
        // and message, and additional.
        return "WMUser{" +
                "userId='" + userId + '\'' +
                ", token='" + token + '\'' +
                ", siteId=" + siteId +
                ", subDomain='" + subDomain + '\'' +
                ", expiresAt=" + expiresAt +
                ", domain='" + domain + '\'' +
                ", countryCode='" + countryCode + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WMUser wmUser = (WMUser) o;

        // Only userId, token, domain, subDomain, countryCode and siteId are compared, so two users
        // that differ only in expiresAt, refreshToken, env or additional are equal.
        if (getUserId() != null ? !getUserId().equals(wmUser.getUserId()) : wmUser.getUserId() != null)
            return false;
        if (getToken() != null ? !getToken().equals(wmUser.getToken()) : wmUser.getToken() != null)
            return false;
        if (getDomain() != null ? !getDomain().equals(wmUser.getDomain()) : wmUser.getDomain() != null)
            return false;
        if (getSubDomain() != null ? !getSubDomain().equals(wmUser.getSubDomain()) : wmUser.getSubDomain() != null)
            return false;
        if (getCountryCode() != null ? !getCountryCode().equals(wmUser.getCountryCode()) : wmUser.getCountryCode() != null)
            return false;
        return getSiteId() != null ? getSiteId().equals(wmUser.getSiteId()) : wmUser.getSiteId() == null;

    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals so equal users hash alike, and a null field adds 0.
        // E.g. with only userId "a" (hash 97) set, 97 is multiplied by 31 five times to
        // 2,777,027,647, which overflows int and wraps to -1,517,939,649.
        int result = getUserId() != null ? getUserId().hashCode() : 0;
        result = 31 * result + (getToken() != null ? getToken().hashCode() : 0);
        result = 31 * result + (getDomain() != null ? getDomain().hashCode() : 0);
        result = 31 * result + (getSubDomain() != null ? getSubDomain().hashCode() : 0);
        result = 31 * result + (getCountryCode() != null ? getCountryCode().hashCode() : 0);
        result = 31 * result + (getSiteId() != null ? getSiteId().hashCode() : 0);
        return result;
    }

    public JSONObject getAdditional() {
        return additional;
    }

    public void setAdditional(JSONObject additional) {
        this.additional = additional;
    }
}
