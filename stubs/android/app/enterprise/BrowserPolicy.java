/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

/** A container's browser settings: a fresh container allows everything. */
public class BrowserPolicy {

    private boolean autoFill = true;
    private boolean cookies = true;
    private boolean javaScript = true;
    private boolean popups = true;
    private boolean forceFraudWarning = true;

    public boolean setAutoFillSetting(boolean enable) {
        autoFill = enable;
        return true;
    }

    public boolean getAutoFillSetting() {
        return autoFill;
    }

    public boolean setCookiesSetting(boolean enable) {
        cookies = enable;
        return true;
    }

    public boolean getCookiesSetting() {
        return cookies;
    }

    public boolean setJavaScriptSetting(boolean enable) {
        javaScript = enable;
        return true;
    }

    public boolean getJavaScriptSetting() {
        return javaScript;
    }

    public boolean setPopupsSetting(boolean enable) {
        popups = enable;
        return true;
    }

    public boolean getPopupsSetting() {
        return popups;
    }

    public boolean setForceFraudWarningSetting(boolean enable) {
        forceFraudWarning = enable;
        return true;
    }

    public boolean getForceFraudWarningSetting() {
        return forceFraudWarning;
    }
}
