/*
 * Fetches quiz statistics from the v2 web service for each quiz set ID passed to execute and
 * stores them locally. One request object, built with the stored user's credentials, is reused for
 * every ID. Its single parameter map is overwritten each pass, so only the current ID is sent. For
 * each reply, four integers are read from the nested "response" object and upserted as a
 * QuizMetadata row, and then a data change is announced. A JSON error for one ID is logged and the
 * loop moves on, while any other exception ends the whole run.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.QuizMetadata;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMNotificationCenter;
import ch.fenrivo.orm.UserDetail;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizMetadataSyncTask extends BenNetworkTask<Integer, Void, Void>
{
    final static String TAG = QuizMetadataSyncTask.class.getSimpleName();

    final static String NET_REQUEST_NAME_QUIZ_METADATA = "QuizWebService/MetaInformation.json";

    final static String NET_RESPONSE_ROOT_NAME = "response";

    final static String NET_REQUEST_PARAM_QUIZ_SET_ID = "quizSetID";

    private final Context context;

    /**
     * Each constant's name() is used as the JSON key it reads, so the constant names must match
     * the server's keys character for character.
     */
    enum QUIZ_METADATA_JSON_FIELDS
    {
        totalNumberOfQuestions, numberOfAnsweredQuestions, numberOfCorreclyAnsweredQuestions, correctRatio
    };

    public QuizMetadataSyncTask(Context context)
    {
        // Keeping the application context instead of the caller's lets the background work run on
        // without holding onto a short-lived screen.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Integer... quizSetIds)
    {
        Log.i(TAG, "Starting sync of quiz metadata...");

        try
        {
            BenURLRequest request = new BenURLRequest(context);
            request.setUrlString(BenURLRequest.NET_REQUEST_V2_SERVICE_URL);
            SMManagedObjectFactory smmof = SMManagedObjectFactory.getInstance();

            // The user detail supplies the credentials that every request in the loop shares.
            UserDetail user = smmof.findOrCreateUserDetail();
            request.setUsername(user.getUsername());
            request.setPassword(user.getPassword());

            request.setRequestName(NET_REQUEST_NAME_QUIZ_METADATA);

            HashMap<String, String> requestParams = new HashMap<String, String>();

            // With no IDs passed, the loop body never runs and only the start and finish messages
            // are logged.
            for (Integer quizSetId : quizSetIds)
            {
                // The same key is put each time, so the previous ID is replaced rather than added
                // to.
                requestParams.put(NET_REQUEST_PARAM_QUIZ_SET_ID, Integer.toString(quizSetId));
                request.setRequestParameters(requestParams);

                // The presence of the "response" key is the only success test; a reply without it
                // is logged at the else branch and skipped.
                HashMap<String, Object> response = request.run();
                if (response.containsKey(NET_RESPONSE_ROOT_NAME))
                {
                    // This inner try limits a parse failure to the current ID, so later IDs are
                    // still fetched.
                    try
                    {
                        // parse response...
                        JSONObject qmResponse = new JSONObject((String) response.get(NET_RESPONSE_ROOT_NAME))
                            .getJSONObject(NET_RESPONSE_ROOT_NAME);

                        // The strict getInt throws JSONException when a key is missing or not
                        // numeric, which routes this ID to the catch below without saving
                        // anything.
                        int totalNumberOfQuestions = qmResponse.getInt(QUIZ_METADATA_JSON_FIELDS.totalNumberOfQuestions
                            .name());
                        int numberOfAnsweredQuestions = qmResponse.getInt(QUIZ_METADATA_JSON_FIELDS.numberOfAnsweredQuestions
                            .name());
                        int numberOfCorreclyAnsweredQuestions = qmResponse
                            .getInt(QUIZ_METADATA_JSON_FIELDS.numberOfCorreclyAnsweredQuestions.name());
                        int correctRatio = qmResponse.getInt(QUIZ_METADATA_JSON_FIELDS.correctRatio.name());

                        // create object in db
                        QuizMetadata qm = new QuizMetadata(quizSetId, totalNumberOfQuestions,
                            numberOfCorreclyAnsweredQuestions, numberOfAnsweredQuestions, correctRatio);

                        // The row is saved before the notification, so listeners that react to
                        // dataChanged read the new values.
                        smmof.createOrUpdate(qm);
                        SMNotificationCenter.getInstance().dataChanged(qm);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "Failed to parse response for quizSetId=" + quizSetId + ", response: "
                            + response.get(NET_RESPONSE_ROOT_NAME), e);
                    }
                }
                else
                {
                    Log.e(TAG, "Failed to get quiz metadata for quizSetId=" + quizSetId);
                }
            }

            Log.i(TAG, "Finished synchronizing quiz metadata.");

        }
        catch (Exception e)
        {
            // Reaching here stops the loop, so IDs after the failing one are not synced.
            Log.e(TAG, "Failed synchronizing quiz metadata", e);
        }

        // The task's result type is Void, so null is the only value it can return.
        return null;
    }

}
