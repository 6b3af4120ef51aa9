/*
 * Upgrade states, each carrying the lowercase wire name that JSON state fields use; EXPIRED is
 * only reported for session ids that are neither live nor archived.
 */
package app.update;

public enum UpgradeStatus
{
    NONE("none"),
    PENDING("pending"),
    CHECKING("checking"),
    AB_DOWNLOADING("ab_downloading"),
    AP_DOWNLOADING("ap_downloading"),
    INSTALLING("installing"),
    SYNCED("synced"),
    FAILED("failed"),
    EXPIRED("expired");

    private String wireName;
    UpgradeStatus(String wireName) {
        this.wireName = wireName;
    }
    public String getWireName() {
        return this.wireName;
    }
}
