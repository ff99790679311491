/*
 * Holds app-wide settings for the identity pool, push messaging and topic delivery, with both
 * services in the same region, plus a helper that builds a per-package intent action.
 */
package jp.beltatra.alice;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class AliceConstant {
    public static final String MONGOOSE_SERVER_DNS = "img.server.example";

    //cognito IDプール
    public static final String COGNITO_IDENTITY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    public static final Regions COGNITO_REGION = Regions.AP_NORTHEAST_1;

    //GCM REGISTER ID
    public static final String GCM_REGISTER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GCM_INTENT_ACTION = "message";
    public static final String SNS_APPLICATION_ARN = "YOUR_SNS_APPLICATION_ARN";
    public static final String SNS_TOPIC_ARN = "YOUR_SNS_TOPIC_ARN";
    public static final Regions SNS_REGION = Regions.AP_NORTHEAST_1;

    /**
     * Builds the action from the running package name, so each installed app gets its own action;
     * for example, package a.b gives "a.b.SHOW_MESSAGE".
     */
    public static String getGCMIntentFilterAction(Context context){
        return  context.getPackageName() + ".SHOW_MESSAGE";
    }
}
