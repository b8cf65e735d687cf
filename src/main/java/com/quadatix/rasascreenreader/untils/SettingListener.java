package com.quadatix.rasascreenreader.untils;

/**
 * لیسنر عمومی برای رویدادهای بروزرسانی تنظیمات
 * اکتیویتی‌ها و فرگمنت‌ها می‌توانند آن را پیاده‌سازی کنند تا از تغییرات آگاه شوند.
 */
public interface SettingListener {
    /**
     * Implementers must provide all five callbacks; none has a default.
     */
    void onSettingChanged(Setting s);
    void onTextSettingChanged(Setting s);
    void onNightModeSettingChanged(Setting s);
    void onGataSdkSettingChanged(Setting s);
    void onFullScreenSettingChanged(Setting s);
}
