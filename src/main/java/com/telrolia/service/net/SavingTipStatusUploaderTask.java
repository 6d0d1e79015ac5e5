/*
 * Sends a new status for one saving tip and, only when the server answers true, writes that status
 * to the local copy of the tip. The constructor fixes the tip ID and status, constructPayload
 * turns them into the request body, and doInBackground runs the request with the stored user's
 * credentials. The result is false for a missing "response" key, a false answer or any exception.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SavingTip;
import ch.fenrivo.orm.UserDetail;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// {"savingTipID":<id>,"status":"<status>"}
public class SavingTipStatusUploaderTask extends BenNetworkTask<Void, Void, Boolean>
{
    static final String TAG = SavingTipStatusUploaderTask.class.getSimpleName();

    final static String NET_RESPONSE_ROOT_NAME = "response";

    private final Context context;

    private final String status;

    private final int savingTipId;

    static final String JSON_FIELD_SAVING_TIP_ID = "savingTipID";

    static final String JSON_FIELD_STATUS = "status";

    public SavingTipStatusUploaderTask(Context context, int savingTipId, String status)
    {
        this.context = context.getApplicationContext();
        this.savingTipId = savingTipId;
        // The same status string is both sent to the server and later stored on the local tip.
        this.status = status;
    }

    /**
     * Constructs the JSON payload for the request.
     * 
     * @return The payload JSON.
     * @throws JSONException
     */
    private JSONObject constructPayload() throws JSONException
    {
        // For example, ID 5 with status "Done" gives {"savingTipID":5,"status":"Done"}.
        JSONObject payload = new JSONObject();
        payload.put(JSON_FIELD_SAVING_TIP_ID, savingTipId);
        payload.put(JSON_FIELD_STATUS, status);

        return payload;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            SMManagedObjectFactory smmof = SMManagedObjectFactory.getInstance();

            BenURLRequest request = new BenURLRequest(context);
            request.setUrlString(BenURLRequest.NET_REQUEST_V2_SERVICE_URL);

            UserDetail userDetail = smmof.findOrCreateUserDetail();
            request.setUsername(userDetail.getUsername());
            request.setPassword(userDetail.getPassword());

            request.setRequestName("SavingTipWebService/updateStatus");

            // upload the status
            JSONObject payload = constructPayload();
            request.setPayLoad(payload.toString());

            // Starting at false makes a reply without a "response" key count as failure.
            boolean success = false;
            HashMap<String, Object> result = request.run();

            if (result.containsKey(NET_RESPONSE_ROOT_NAME))
            {
                // Here the "response" member is a boolean flag rather than an object, so
                // getBoolean throws if the server sends anything else, and the task returns false.
                JSONObject response = new JSONObject((String) result.get(NET_RESPONSE_ROOT_NAME));
                success = response.getBoolean(NET_RESPONSE_ROOT_NAME);

                // The local tip changes only after the server confirms, so a rejected update
                // leaves the local status as it was.
                if (success)
                {
                    // update the saving tip locally ...
                    SavingTip savingTip = smmof.findSavingTipById(savingTipId);
                    savingTip.setStatus(status);
                    smmof.createOrUpdate(savingTip);
                }
            }

            return success;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to upload saving tip comment", e);
            return false;
        }
    }

}
