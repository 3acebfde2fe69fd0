/*
 * Entry points the Unity player calls by name. They locate the game's Activity and Unity's
 * UnitySendMessage method by reflection, then send SDK events back to a named GameObject method as
 * JSON. iniSDK or iniSDKByZone stores the GameObject and method names, finds the Activity, and
 * binds the SDK with polyProxyCallback, the single callback through which every manager and
 * privacy check reports. That callback sends nothing until ivokeUnityActivity has found both the
 * UnityPlayer instance and its UnitySendMessage method. The privacy and European-user calls repeat
 * the Activity lookup and fill in the target names only if initialisation has not set them.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.UPAdsSdk;
import com.up.ads.report.OnlineReporter;
import com.up.ads.tool.AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum;
import com.up.ads.tool.AdLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class PolyProxy extends BaseProxy {

    /**
     * @param gameObjectName  客户端GameObject实例名称 用来绑定接受方法回调
     * @param gameFunctionName 客户端接收Android对象的callback方法
     * @return 初始化执行结果
     */
    public static String iniSDK(String gameObjectName, String gameFunctionName)
    {
        // Zone 2 is neither 0 nor 1, so binding uses the auto zone.
        return PolyProxy.iniSDKByZone(gameObjectName, gameFunctionName, 2);
    }

    public static String iniSDKByZone(String gameObjectName, String gameFunctionName, final int zoneType) {
        unityLogi(TAG, "iniSDK, sGameObjectName :" + gameObjectName);
        unityLogi(TAG, "iniSDK, sGameFunctionName :" + gameFunctionName);

        // Names are stored before discovery and binding so the callback already targets the right
        // GameObject once managers start reporting.
        sGameObjectName = gameObjectName;
        sGameFunctionName = gameFunctionName;

        tryToGetGameActivity();

        Activity activity = getActivity();
        // The result is a status string rather than an exception; without a found Activity nothing
        // is bound. Example: zoneType 0 with an Activity returns "---- unity iniAndroidSDK(0)
        // Susscess-----".
        if(activity != null){

            BaseProxy.bindSDKWithPolyProxyCallback(activity, zoneType, polyProxyCallback);

            return "---- unity iniAndroidSDK(" + zoneType + ") Susscess-----";
        }
        return "---- unity iniAndroidSDK(" + zoneType + ") Fail-----";
    }

    /**
     * True just when a live Activity is stored, whether it came from UnityPlayer or from the
     * ActivityThread scan.
     */
    public static boolean isUnityGame() {
    	return (getActivity() != null);
    }

    public static void isEuropeanUnionUser(String gameObjectName, String gameFunctionName) {
        Log.i(TAG, "isEuropeanUnionUser() called.");
        tryToGetGameActivity();
        Activity activity = getActivity();
        if (activity == null) {
            unityLogi(TAG, "Fail to Call isEuropeanUnionUser, because of the activity object is not got.");
            return;
        }
        // Names from an earlier iniSDK take priority; these arguments are used only when none were
        // stored.
        if (TextUtils.isEmpty(sGameObjectName)) {
            sGameObjectName = gameObjectName;
            sGameFunctionName = gameFunctionName;
        }
        UPAdsSdk.isEuropeanUnionUser(activity.getApplicationContext(), new UPAdsSdk.UPEuropeanUnionUserCheckCallBack(){
            @Override
            public void isEuropeanUnionUser(boolean isEuropean) {
                String function = "";
                if (isEuropean){
                    function = Function_User_Is_European_User;
                }
                else {
                    function = Function_User_IsNot_European_User;
                }

                // The answer arrives as the function user_is_european_union or
                // user_not_is_european_union, with message "finished".
                polyProxyCallback.invokeUnitySendMessage(function,"finished","");
            }
        });
    }

    /**
     * @return 0 未确定状态，1 同意授权，2 拒绝授权
     */
    public static int getAccessPrivacyInfoStatus() {
        tryToGetGameActivity();
        Activity activity = getActivity();
        if (activity == null) {
            unityLogi(TAG, "Fail to Call getAccessPrivacyInfoStatus, because of the activity object is not got.");
            // 0 is also returned when no Activity can be found, so callers cannot tell that case
            // apart from an undecided status.
            return 0;
        }
        UPAccessPrivacyInfoStatusEnum accessPrivacyInfo = UPAdsSdk.getAccessPrivacyInfoStatus(activity.getApplicationContext());
        // Accepted maps to 1 and the Defined status (refusal, per the doc comment) to 2; any other
        // value, null included, gives 0.
        if (accessPrivacyInfo == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted){
            return 1;
        }
        if (accessPrivacyInfo == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined){
            return 2;
        }
        return 0;
    }

    /**
     * @param status 1 同意授权，2 拒绝授权，其他 未确定状态
     */
    public static void updateAccessPrivacyInfoStatus( int status) {
        tryToGetGameActivity();
        Activity activity = getActivity();
        if (activity == null) {
            unityLogi(TAG, "Fail to Call updateAccessPrivacyInfoStatus, because of the activity object is not got.");
            return;
        }
        Context context = activity.getApplicationContext();
        // Any status other than 1 or 2 sets Unkown; for example 0 and 5 both do.
        if (status == 1){
            UPAdsSdk.updateAccessPrivacyInfoStatus(context, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
            return;
        }
        if (status == 2){
            UPAdsSdk.updateAccessPrivacyInfoStatus(context, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
            return;
        }
        UPAdsSdk.updateAccessPrivacyInfoStatus(context, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown);
    }

    /**
     * Target GameObject and method name, passed as the first two UnitySendMessage arguments.
     */
    private static String sGameObjectName;
    private static String sGameFunctionName;

    /**
     * Receiver for the reflective UnitySendMessage call, set together with sUnitySendMessageMethod
     * in ivokeUnityActivity.
     */
    private static Object sUnityPlayerObject;
    private static Method sUnitySendMessageMethod;
    /**
     * Builds a JSON object with keys function, message and cpadsid and passes its text as the
     * third UnitySendMessage argument. Any exception from building the JSON or from the reflective
     * call is caught and printed, so callers never see one.
     */
    private static UnitySendMessageCallback polyProxyCallback = new UnitySendMessageCallback() {
        @Override
        public void invokeUnitySendMessage(String function, String message, String cpadsId) {
            if (sUnitySendMessageMethod != null){
                try {
                    JSONObject json = new JSONObject();
                    json.put("function", function);
                    json.put("message", message);
                    json.put("cpadsid", cpadsId);
                    String jsonString = json.toString();
                    // The outgoing JSON is reported before it is sent, and only when online
                    // reporting is enabled.
                    if(isReportOnlineEnable()) {
                        OnlineReporter.reportMethodSend("invokeUnitySendMessage :" + jsonString);
                    }

                    //send message to game client
                    sUnitySendMessageMethod.invoke(sUnityPlayerObject, sGameObjectName, sGameFunctionName, jsonString);
                    unityLogi(TAG,"invokeUnitySendMessage :" + jsonString);

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns at once when an Activity is already stored. Otherwise it tries UnityPlayer first and
     * then the ActivityThread scan; setActivity ignores a null result, so nothing changes when
     * both fail.
     */
    private static void tryToGetGameActivity() {
        if(getActivity() != null) {
            return;
        }
        ivokeUnityActivity();
        if(getActivity() == null) {
            setActivity(getCurrentActivity());
        }
    }

    /**
     * Takes the Activity from UnityPlayer's static currentActivity field, or failing that from the
     * first declared field of exact type android.app.Activity. It then walks the Activity's class
     * and superclasses for a UnityPlayer field and takes that object's UnitySendMessage method. An
     * exception outside the per-class walk ends the method and is only printed, so
     * sUnitySendMessageMethod may stay null.
     */
    private static void ivokeUnityActivity() {
        Class unityPlayerclz = null;
        try {
            unityLogi(TAG, "try to load UnityPlayer");
            unityPlayerclz = Class.forName("com.unity3d.player.UnityPlayer");
            if(unityPlayerclz != null) {
                unityLogi(TAG,"try to get currentActivity");
                Field field = unityPlayerclz.getDeclaredField("currentActivity");
                field.setAccessible(true);
                Object activityObj = field.get(null);

                if(activityObj != null && activityObj instanceof Activity) {
                    unityLogi(TAG,"find the currentActivity");
                    setActivity((Activity)activityObj);
                }
                else {
                    unityLogi(TAG,"will find the currentActivity in all fields.");
                    // 在 UnityPlayer 的所有字段中查找 Activity 类型的字段
                    Field[] activityFields = unityPlayerclz.getDeclaredFields();
                    if(activityFields != null) {
                        for (Field activityField : activityFields) {
                            String typeName = activityField.getType().getName();
                            unityLogi(TAG, typeName);
                            // Matches the declared type name exactly, so a field typed as an
                            // Activity subclass is not picked.
                            if(typeName.equals("android.app.Activity")) {
                                activityField.setAccessible(true);
                                activityObj = activityField.get(null);
                                setActivity((Activity)activityObj);
                                unityLogi(TAG,"has found the currentActivity");
                                break;
                            }
                        }
                    }
                }

                Activity activity = getActivity();
                if(activity != null) {
                    unityLogi(TAG,"will find the avail unityplayer object.");
                    Object unityPlayerObject = null;
                    Class currentClass = activity.getClass();
                    // Each class is inspected separately because getDeclaredFields omits inherited
                    // fields; an error in one class is caught so the walk still moves on to its
                    // superclass.
                    while (currentClass != null) {
                        try {
                            Field[] activityFields = currentClass.getDeclaredFields();
                            if(activityFields != null) {
                                for (Field activityField : activityFields) {
                                    if("com.unity3d.player.UnityPlayer".equals(activityField.getType().getName())) {
                                        activityField.setAccessible(true);
                                        unityPlayerObject = activityField.get(activity);
                                        unityLogi(TAG,"has found the unityplayer object: " + unityPlayerObject);
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        currentClass = currentClass.getSuperclass();
                    }

                    if(unityPlayerObject != null) {
                        unityLogi(TAG,"try to find the unityplayer UnitySendMessage method");
                        Class unityPlayerClz = unityPlayerObject.getClass();
                        Method[] methods = unityPlayerClz.getDeclaredMethods();
                        if(methods != null) {
                            for (Method method : methods) {
                                // Matched by name only: the first declared method called
                                // UnitySendMessage is taken, whatever its parameters.
                                if(method.getName().equals("UnitySendMessage")) {
                                    sUnitySendMessageMethod = method;
                                    sUnitySendMessageMethod.setAccessible(true);
                                    sUnityPlayerObject = unityPlayerObject;
                                    unityLogi(TAG,"has found the unityplayer UnitySendMessage method:" + sUnitySendMessageMethod);
                                    break;
                                }
                            }
                        }
                    }
                }
                // The engine type is set only when the send method was found.
                if(sUnitySendMessageMethod != null) {
                    setGameEngineType(11);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same behaviour as BaseProxy's; it hides that method for calls made inside PolyProxy.
     */
    public static void unityLogi(String tag, String message) {

		AdLogger.logInfo(tag + message);
	}


    public static void notifyAccessPrivacyInfoStatus(String gameObjectName, String gameFunctionName)
    {
        Log.i(TAG, "notifyAccessPrivacyInfoStatus() called.");
        tryToGetGameActivity();
        Activity activity = getActivity();
        if (activity == null) {
            Log.i(TAG, "Fail to Call notifyAccessPrivacyInfoStatus, because of the activity object is not got.");
            // It still tries to tell the game about the failure, but the message is sent only if
            // UnitySendMessage was already found.
            polyProxyCallback.invokeUnitySendMessage(Function_Access_Privacy_Info_Failed,"The activity object is not got","");
            return;
        }
        if (TextUtils.isEmpty(sGameObjectName)) {
            sGameObjectName = gameObjectName;
            sGameFunctionName = gameFunctionName;
        }
        // Each user decision is sent under its own function name,
        // accepte_access_privacy_information or define_access_privacy_information.
        UPAdsSdk.notifyAccessPrivacyInfoStatus(activity.getApplicationContext(), new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack(){
            @Override
            public void onAccessPrivacyInfoAccepted() {
                //用户同意授权
                polyProxyCallback.invokeUnitySendMessage(Function_Access_Privacy_Info_Accepted,"User consent","");
            }

            @Override
            public void onAccessPrivacyInfoDefined() {
                //用户拒绝授权
                polyProxyCallback.invokeUnitySendMessage(Function_Access_Privacy_Info_Defined,"User refusal to authorize","");
            }
        });
    }
}
