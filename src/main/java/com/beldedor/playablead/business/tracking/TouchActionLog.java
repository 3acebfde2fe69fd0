/*
 * Builds a JSON record of touch input for one ad id. The root holds ad_id and an action_info array
 * of groups, each with an id and a list of touch entries. recordTouch turns one touch into an
 * entry, and addAction files it into the currently open group, opening a new one first when none
 * is open. toString returns the whole record passed through StringEncoder.
 */
package com.beldedor.playablead.business.tracking;

import com.beldedor.playablead.util.DeviceStateUtil;
import com.beldedor.playablead.util.StringEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchActionLog {

    private JSONObject root;
    private JSONArray actionInfo;
    private JSONArray currentActions;

    public TouchActionLog(String adId) {
        root = new JSONObject();
        actionInfo = new JSONArray();
        try {
            root.put("ad_id", adId);
            root.put("action_info", actionInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records one touch; touches are grouped under the given id until a valid one closes the group.
     */
    public void recordTouch(int actionType, float downX, float downY, float upX, float upY, int touchType, int moveDir, int valid) {
        JSONObject action = new JSONObject();
        try {
            action.put("down_x", DeviceStateUtil.formatFloat(downX));
            action.put("down_y", DeviceStateUtil.formatFloat(downY));
            action.put("up_x", DeviceStateUtil.formatFloat(upX));
            action.put("up_y", DeviceStateUtil.formatFloat(upY));
            action.put("dir", moveDir);
            action.put("type", touchType);
            action.put("valid", valid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addAction(actionType, action);
    }


    /**
     * A new group is appended to actionInfo as soon as it opens, before any entry is added.
     * Because the array is held by reference, later puts still show up under root. The group's id
     * is the actionType of the touch that opened it; types of later touches in the same group are
     * ignored.
     */
    private void addAction(int actionType, JSONObject action) {
        if (currentActions == null) {
            currentActions = new JSONArray();
            addGroup(actionType, currentActions);
        }
        try {
            int valid = action.getInt("valid");
            // A valid touch is always stored and closes the group. For example, touches with valid
            // 0,0,0,0,1 keep the first three, drop the fourth and store the fifth, so a group
            // holds at most four entries.
            if (valid == 1) {
                currentActions.put(action);
                currentActions = null;
            } else if (currentActions.length() < 3) {
                currentActions.put(action);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addGroup(int actionType, JSONArray actions) {
        JSONObject group = new JSONObject();

        try {
            group.put("id", actionType);
            group.put("actions", actions);
            actionInfo.put(group);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // The JSON text is rebuilt from root on every call, so it includes all touches recorded so
        // far.
        return StringEncoder.encode(root.toString());
    }
}
