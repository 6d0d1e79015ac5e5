/*
 * Implements SyncTask.Syncer to download saving tips in the Promised and Done states, and
 * optionally in the New state, then store them and remove local tips the server no longer lists.
 * willStartSync has to run first: if a saving-tip sync is already marked as in progress it sets
 * canceled, and otherwise it sets that mark. performSync does nothing when the feature is off or
 * canceled. Otherwise it requests the tips, parses each status array with parseSavingTipsFromJson,
 * upserts the tips and clears the mark in its finally block. It returns false only when an
 * exception stops the download.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.SavingTip;
import ch.fenrivo.orm.SavingTipComment;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;
import com.telrolia.service.R;
import com.fenvator.lib.telrolia.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavingTipSyncer implements SyncTask.Syncer
{
    public final static String SYNC = "STIPSYN";

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms.
     */
    static final long SYNC_DELAY = 3 * 60 * 60 * 1000; // 3 hours in milliseconds

    // Network request and response keys for saving tip request
    static final String NET_RESPONSE_PROMISED = "Promised";

    static final String NET_RESPONSE_DONE = "Done";

    static final String NET_RESPONSE_NEW = "New";

    final static String NET_RESPONSE_ROOT_NAME = "response";

    public final static String NET_REQUEST_NAME_SAVING_TIPS = "SavingTipWebService/getTips.json";

    public final static String NET_REQUEST_PARAM_STATUS = "status";

    /**
     * As in the comment enum below, each constant's name() is the exact JSON key read, so the
     * constants must match the server's spelling and case.
     */
    enum JSON_FIELD_NAMES
    {
        ID, Title, TipType, Idea, Active, AdditionalInfo, Status, Points, Icon, LastModified, Comments
    }

    enum CMT_JSON_FIELD_NAMES
    {
        ID, Comment, CommenterCity, CommenterFirstName, CommenterID, Score, Spam, TotalRatings, UpVotes, UserRating
    }

    /**
     * Only willStartSync sets this flag, and nothing in this class clears it, so once set this
     * instance skips every later performSync.
     */
    boolean canceled;

    /**
     * Joins the non-null statuses with commas. For example, ("Promised", "Done", null) gives
     * "Promised,Done" and ("Promised", "Done", "New") gives "Promised,Done,New". A null array
     * gives null and an array of only nulls gives "".
     */
    private String constructNetRequestStatusFor(String... statuses)
    {
        if (statuses == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (String status : statuses)
        {
            if (status != null)
            {
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append(status);
            }
        }
        return sb.toString();
    }

    @Override
    public void willStartSync(Context context)
    {
        // When the feature flag is off, neither canceled nor the progress mark is touched.
        boolean savingTipsEnabled = context.getResources().getBoolean(R.bool.saving_tips_enabled);

        if (savingTipsEnabled)
        {
            SMManagedObjectFactory smmof = SMManagedObjectFactory.getInstance();
            SMStatus status = smmof.findStatusObject();
            // If another saving-tip sync is already running, this one cancels itself so the two
            // never write tips at the same time.
            if (status.isProgressOngoingOfType(IService.StatusTypes.SAVING_TIP_SYNC))
            {
                canceled = true;
            }
            else
            {
                status.setProgressOngoingForTypew(IService.StatusTypes.SAVING_TIP_SYNC, true);
            }
        }
    }

    @Override
    public boolean performSync(Context context)
    {
        // A disabled feature counts as a successful sync rather than a failure.
        boolean savingTipsEnabled = context.getResources().getBoolean(R.bool.saving_tips_enabled);
        if (!savingTipsEnabled)
        {
            return true;
        }

        // A canceled run returns before the try, so it leaves the other sync's progress mark in
        // place.
        if (canceled)
        {
            return true;
        }

        Log.i(SYNC, "Starting sync of saving tips...");
        SMManagedObjectFactory smmof = SMManagedObjectFactory.getInstance();

        // The status object is fetched outside the try so the finally block can always clear the
        // mark.
        SMStatus status = smmof.findStatusObject();
        try
        {
            BenURLRequest request = new BenURLRequest(context);
            request.setUrlString(BenURLRequest.NET_REQUEST_V2_SERVICE_URL);

            UserDetail user = smmof.findOrCreateUserDetail();
            request.setUsername(user.getUsername());
            request.setPassword(user.getPassword());

            request.setRequestName(NET_REQUEST_NAME_SAVING_TIPS);

            // The same resource is read again further down; both reads must agree so the "New"
            // array is only expected when it was requested.
            boolean includeNewSavingTips = context.getResources().getBoolean(R.bool.saving_tips_show_status_new_tips);
            HashMap<String, String> requestParams = new HashMap<String, String>();
            requestParams.put(
                NET_REQUEST_PARAM_STATUS,
                constructNetRequestStatusFor(NET_RESPONSE_PROMISED, NET_RESPONSE_DONE, (includeNewSavingTips) ? NET_RESPONSE_NEW
                    : null));
            request.setRequestParameters(requestParams);

            HashMap<String, Object> result = request.run();
            if (result.containsKey(NET_RESPONSE_ROOT_NAME))
            {

                JSONObject json = new JSONObject((String) result.get(NET_RESPONSE_ROOT_NAME));

                // Response JSON object will contain Promised, Done, and possibly New response objects if configured
                // with R.bool.saving_tips_show_status_new_tips
                JSONObject responseJson = json.getJSONObject(NET_RESPONSE_ROOT_NAME);

                // getJSONArray throws if Promised or Done is missing, which fails the whole sync
                // before anything is saved or deleted.
                JSONArray promisedJsons = responseJson.getJSONArray(NET_RESPONSE_PROMISED);
                JSONArray doneJsons = responseJson.getJSONArray(NET_RESPONSE_DONE);

                List<SavingTip> savingTips = new ArrayList<SavingTip>(promisedJsons.length() + doneJsons.length());

                savingTips.addAll(parseSavingTipsFromJson(promisedJsons));
                savingTips.addAll(parseSavingTipsFromJson(doneJsons));

                if (context.getResources().getBoolean(R.bool.saving_tips_show_status_new_tips))
                {
                    JSONArray newJsons = responseJson.getJSONArray(NET_RESPONSE_NEW);
                    savingTips.addAll(parseSavingTipsFromJson(newJsons));
                }

                // Each fresh tip gets the reminder found locally before it is saved. Then
                // deleteSavingTipsExcept runs with this list, and that list also leaves out any
                // tip the parser skipped for a bad date.
                for (SavingTip savingTip : savingTips)
                {
                    savingTip.setReminder(smmof.findSavingTipReminder(savingTip));
                    Log.i(SYNC, "ST " + savingTip.getTitle() + ": Status " + savingTip.getStatus());
                    smmof.createOrUpdate(savingTip);
                }

                // remove the no longer available saving tips ...
                smmof.deleteSavingTipsExcept(savingTips);

            }

            Log.i(SYNC, "...saving tips sync completed.");
        }
        catch (Exception e)
        {
            Log.e(SYNC, "Failed to download saving tips", e);
            return false;
        }
        finally
        {
            // The mark is cleared on success and on exception alike, so a failed run does not
            // block the next willStartSync.
            status.setProgressOngoingForTypew(IService.StatusTypes.SAVING_TIP_SYNC, false);
        }
        // A reply without a "response" key also ends here as success, with nothing stored or
        // deleted.
        return true;
    }

    private List<SavingTip> parseSavingTipsFromJson(JSONArray jsons) throws JSONException
    {
        List<SavingTip> savingTips = new ArrayList<SavingTip>(jsons.length());
        // "kk" is the hour of day counted 1–24, and times are read in the default time zone. A new
        // formatter is created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);

        // for each saving tip record
        for (int i = 0; i < jsons.length(); i++)
        {
            JSONObject json = jsons.getJSONObject(i);

            // Get raw values
            int id = json.getInt(JSON_FIELD_NAMES.ID.name());
            // Active and Points are read with strict getInt, so a missing or non-numeric value
            // throws and fails the whole sync.
            int active = json.getInt(JSON_FIELD_NAMES.Active.name());
            String tipType = Util.getStringFromJsonWithNull(json, JSON_FIELD_NAMES.TipType.name());
            String additionalInfo = Util.getStringFromJsonWithNull(json, JSON_FIELD_NAMES.AdditionalInfo.name());
            String status = Util.getStringFromJsonWithNull(json, JSON_FIELD_NAMES.Status.name());
            String title = Util.getStringFromJsonWithNull(json, JSON_FIELD_NAMES.Title.name());
            String idea = Util.getStringFromJsonWithNull(json, JSON_FIELD_NAMES.Idea.name());
            String iconLink = Util.getStringFromJsonWithNull(json, JSON_FIELD_NAMES.Icon.name());
            int points = json.getInt(JSON_FIELD_NAMES.Points.name());
            Date lastModified;
            try
            {
                // A JSON null leaves lastModified null; an unparsable string logs the error and
                // skips only this tip.
                lastModified = json.isNull(JSON_FIELD_NAMES.LastModified.name()) ? null : sdf.parse(json
                    .getString(JSON_FIELD_NAMES.LastModified.name()));
            }
            catch (ParseException e)
            {
                Log.e(SYNC, "Failed to parse date: " + json.getString(JSON_FIELD_NAMES.LastModified.name()), e);
                continue;
            }

            // Comments:
            JSONArray commentsJson = json.getJSONArray(JSON_FIELD_NAMES.Comments.name());
            // The list is filled after the tip is built because each comment needs the tip for
            // setSavingTip.
            List<SavingTipComment> comments = new ArrayList<SavingTipComment>(commentsJson.length());

            // Create the saving tip:
            SavingTip savingTip = new SavingTip(id, points, idea, null, 0, null, tipType, title, null, additionalInfo,
                lastModified, iconLink, status, active, comments);

            // For each comment, create the comment and add to the comments list:
            for (int j = 0; j < commentsJson.length(); j++)
            {
                JSONObject commentJson = commentsJson.getJSONObject(j);
                int cmtId = commentJson.getInt(CMT_JSON_FIELD_NAMES.ID.name());
                String commentText = Util.getStringFromJsonWithNull(commentJson, CMT_JSON_FIELD_NAMES.Comment.name());
                String commenterCity = Util.getStringFromJsonWithNull(commentJson,
                    CMT_JSON_FIELD_NAMES.CommenterCity.name());
                // Unlike the city, the first name uses the strict getString, so a missing key
                // aborts the parse and the sync.
                String commenterFirstName = commentJson.getString(CMT_JSON_FIELD_NAMES.CommenterFirstName.name());
                int commenterId = commentJson.getInt(CMT_JSON_FIELD_NAMES.CommenterID.name());
                int score = commentJson.getInt(CMT_JSON_FIELD_NAMES.Score.name());
                int spam = commentJson.getInt(CMT_JSON_FIELD_NAMES.Spam.name());
                int totalRatings = commentJson.getInt(CMT_JSON_FIELD_NAMES.TotalRatings.name());
                int upVotes = commentJson.getInt(CMT_JSON_FIELD_NAMES.UpVotes.name());
                int userRating = commentJson.getInt(CMT_JSON_FIELD_NAMES.UserRating.name());
                SavingTipComment comment = new SavingTipComment(cmtId, commenterCity, userRating, totalRatings, score,
                    spam, commenterId, upVotes, commentText, commenterFirstName);
                comment.setSavingTip(savingTip);
                comments.add(comment);
            }
            // Tips are added in array order, and a tip skipped by the date check never reaches
            // this line.
            savingTips.add(savingTip);
        }

        return savingTips;
    }
}
