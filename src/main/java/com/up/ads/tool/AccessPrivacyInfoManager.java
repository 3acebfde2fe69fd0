/*
 * Reads the user's privacy choices from shared preferences and turns them into yes/no answers
 * about data collection. The stored status is an ordinal of the nested enum, and a missing value
 * reads as 0, which is Unknown. An unknown status is then resolved by whether a consent check is
 * required. init prepares device info, the UpDecode library and the shared tracking config map
 * from the application context.
 */
package com.up.ads.tool;

import android.content.Context;

import com.sm.up.decode.UpDecode;

/**
 * 设置是否收集用户隐私信息
 *
 */
public class AccessPrivacyInfoManager {

    /**
     * 是否需要询问用户隐私信息收集
     */
    public static final String KEY_GDPR_CHECK = "key_gdpr_check";

    /**
     * 用户隐私信息接受的状态
     */
    public static final String KEY_GDPR_STATUS = "key_gdpr_status";

    public static final String KEY_GDPR_MESSAGE = "key_gdpr_message";

    /**
     * 用户的GAID的获取权限
     */
    public static final String KEY_GDPR_GAID = "key_gdpr_gaid";

    public enum UPAccessPrivacyInfoStatusEnum {
        // 未确定
        UPAccessPrivacyInfoStatusUnkown,
        // 接受过
        UPAccessPrivacyInfoStatusAccepted,
        // 已经拒绝
        UPAccessPrivacyInfoStatusDefined;

        /**
         * An index outside 0 to 2, such as -1 or 5, throws inside values()[index]; that is caught,
         * so the result is Unknown.
         */
        public static UPAccessPrivacyInfoStatusEnum valueOf(int index) {
            try {
                return values()[index];
            } catch (Throwable e) {
                return UPAccessPrivacyInfoStatusUnkown;
            }
        }
    }

    /**
     * 初始化，保存device info等
     */
    public static void init(Context context) {
        DeviceInfoHelper.init(context.getApplicationContext());
        UpDecode.initWithContext(context.getApplicationContext());
        // Runs after the two initializers above, filling TrackingHelper's shared upload map.
        TrackingHelper.initConfigMap();
    }

    public static boolean isGetGaidAllowed(Context context) {
        // Returns true unless the flag has been stored as false.
        return SpHelper.getBooleanWithDefault(context, KEY_GDPR_GAID, true);
    }

    /**
     * 用户是否同意收集隐私数据和个性化广告
     *
     * <pre>
     * 默认情况下为true，不过即使为true，也不一定会收集您的隐私数据和用于投放个性化广告
     * </pre>
     *
     * @return 用户同意隐私数据收集并且投放个性化广告
     */
    public static boolean isPrivacyInfoAccepted(Context context) {
        // context 为空或状态无法识别时视为未授权
        boolean isAccepted = false;
        if (context != null) {
            // 是否可以获取接收的状态值
            int index = SpHelper.getInt(context, KEY_GDPR_STATUS);
            if (index == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined
                    .ordinal()) {
                // 已拒绝
                isAccepted = false;
            } else if (index == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted
                    .ordinal()) {
                // 已接受
                isAccepted = true;
            } else if (index == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown
                    .ordinal()) {
                // With no check flag stored, needCheck is false, so an unknown status counts as
                // accepted.
                boolean needCheck = SpHelper.getBooleanWithDefault(context, KEY_GDPR_CHECK, false);
                //如果需要用户检测，返回false，不能收集，如果不需要，那么返回true，收集
                isAccepted = !needCheck;
            }
        }
        return isAccepted;
    }

    /**
     * 判断用户是否已拒绝隐私信息的收集
     */
    public static boolean isPrivacyInfoDefined(Context context) {
        if (context != null) {
            // A null context, or any status other than the rejected ordinal, yields false.
            int index = SpHelper.getInt(context,  KEY_GDPR_STATUS);
            if (index == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined
                    .ordinal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 隐私信息是否需要询问
     */
    public static boolean isPrivacyInfoNeedAsk(Context context) {
        boolean canCheck = false;
        if (context != null) {
            boolean needCheck = SpHelper.getBooleanWithDefault(context, KEY_GDPR_CHECK, false);
            int index = SpHelper.getInt(context, KEY_GDPR_STATUS);
            // True only when the check flag is set and the status is missing or Unknown. For
            // example, a set flag with status 1 gives false.
            canCheck = needCheck
                    && index == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown
                    .ordinal();
        }
        return canCheck;
    }
}
