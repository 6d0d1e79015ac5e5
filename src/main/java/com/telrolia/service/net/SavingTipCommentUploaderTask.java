/*
 * Uploads one comment on a saving tip, either as a new comment (null commentId) or as an edit of
 * an existing one, and merges the server's copy into the local tip. The constructor fixes all
 * inputs. doInBackground picks the endpoint from commentId, builds the body with constructPayload
 * and runs the request. It then parses the returned comment with parseSavingTipComment and writes
 * it into a copy of the tip's comment list before saving the tip. The task returns true whenever
 * no exception occurs, even if the reply lacked a "response" key. Any exception gives false.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SavingTip;
import ch.fenrivo.orm.SavingTipComment;
import ch.fenrivo.orm.UserDetail;

import com.fenvator.lib.telrolia.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

// upload payloads:
// 1. commentID!=null, action==updateComment:
// {"commentID":<id>,"action":"updateComment","data":{"text":"<comment>"}}
// 
// 2. commentID==null:
// {"itemID":<saving tip id>,"comment":"<comment>"}
public class SavingTipCommentUploaderTask extends BenNetworkTask<Void, Void, Boolean>
{
    static final String TAG = SavingTipCommentUploaderTask.class.getSimpleName();

    static final String NEW_JSON_FIELD_COMMENT = "comment";

    static final String NEW_JSON_FIELD_SAVING_TIP_ID = "itemID";

    /**
     * The OLD_ keys form the nested edit format and the NEW_ keys form the flat add format; the
     * two must not be mixed in one payload.
     */
    static final String OLD_JSON_FIELD_ACTION = "action";

    static final String OLD_JSON_DATA_FIELD_COMMENT = "text";

    static final String OLD_JSON_FIELD_COMMENT_ID = "commentID";

    static final String OLD_JSON_FIELD_DATA = "data";

    static final String OLD_JSON_VALUE_UPDATE_COMMENT = "updateComment";

    final static String NET_RESPONSE_ROOT_NAME = "response";

    private final Context context;

    /**
     * A null commentId selects the add path both here and in constructPayload, and the two checks
     * must stay in step.
     */
    private final Integer commentId;

    private final String commentBody;

    private final int savingTipId;

    /**
     * These are the keys of the comment object in the server's reply, which differ from the keys
     * used in the upload payload.
     */
    static class CommentJsonFields
    {
        final static String commentId = "ID";

        final static String commentBody = "Comment";

        final static String commenterCity = "CommenterCity";

        final static String commenterId = "CommenterID";

        final static String score = "Score";

        final static String spam = "Spam";

        final static String totalRatings = "TotalRatings";

        final static String upVotes = "UpVotes";

        final static String userRating = "UserRating";

        final static String edited = "Edited";

        final static String commenterFirstName = "CommenterFirstName";
    }

    public SavingTipCommentUploaderTask(Context context, int savingTipId, String commentBody, Integer commentId)
    {
        this.context = context.getApplicationContext();
        this.savingTipId = savingTipId;
        this.commentBody = commentBody;
        this.commentId = commentId;
    }

    /**
     * Constructs the JSON payload for the request.
     * 
     * @return The payload JSON.
     * @throws JSONException
     */
    private JSONObject constructPayload() throws JSONException
    {
        // In the edit branch savingTipId is left out of the payload, and the server identifies the
        // comment by commentID alone.
        JSONObject payload;

        payload = new JSONObject();

        if (commentId == null)
        {
            payload.put(NEW_JSON_FIELD_SAVING_TIP_ID, savingTipId);
            payload.put(NEW_JSON_FIELD_COMMENT, commentBody);
        }
        else
        {
            // update comment
            JSONObject data = new JSONObject();
            data.put(OLD_JSON_DATA_FIELD_COMMENT, commentBody);

            payload.put(OLD_JSON_FIELD_COMMENT_ID, commentId);
            payload.put(OLD_JSON_FIELD_ACTION, OLD_JSON_VALUE_UPDATE_COMMENT);
            payload.put(OLD_JSON_FIELD_DATA, data);
        }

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

            // The endpoint must agree with the payload shape that constructPayload picks from the
            // same null test.
            if (commentId == null)
            {
                request.setRequestName("ContentItemWebService/addComment");
            }
            else
            {
                request.setRequestName("ContentItemWebService/performCommentAction.json");
            }

            // upload the comment
            JSONObject payload = constructPayload();
            request.setPayLoad(payload.toString());

            HashMap<String, Object> result = request.run();

            // Without a "response" key nothing local changes, yet the method still falls through
            // to return true.
            if (result.containsKey(NET_RESPONSE_ROOT_NAME))
            {
                JSONObject responseJson = new JSONObject((String) result.get(NET_RESPONSE_ROOT_NAME))
                    .getJSONObject(NET_RESPONSE_ROOT_NAME);
                // The server's returned comment, not the text sent, is what gets stored, so IDs
                // and counters come from the server.
                SavingTipComment stComment = parseSavingTipComment(responseJson);

                // The tip is looked up again here, and any exception from dereferencing it below
                // is caught and turned into a false result.
                SavingTip savingTip = smmof.findSavingTipById(savingTipId);
                stComment.setSavingTip(savingTip);

                // add/replace the comment in/from the saving tip list
                List<SavingTipComment> stComments;
                // Copying into a new list leaves the tip's current list untouched until
                // setComments; a null list is treated as empty.
                if (savingTip.getComments() != null)
                {
                    stComments = new ArrayList<SavingTipComment>(savingTip.getComments());
                }
                else
                {
                    stComments = new ArrayList<SavingTipComment>();
                }

                if (commentId != null)
                {
                    // replace in list
                    boolean found = false;
                    // ListIterator.set replaces the entry in place, so the edited comment keeps
                    // its position in the list.
                    for (ListIterator<SavingTipComment> comment_it = stComments.listIterator(); comment_it.hasNext();)
                    {
                        SavingTipComment comment = comment_it.next();
                        // The match uses the ID from the server's reply rather than the commentId
                        // that was requested.
                        if (comment.getCommentId() == stComment.getCommentId())
                        {
                            comment_it.set(stComment);
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        // Both IDs are logged because they may differ, and the comment is still
                        // kept by inserting it first.
                        Log.e(TAG, "Did not find comment with ID " + commentId + "/" + stComment.getCommentId());
                        // fall back to adding at the top of the list...
                        stComments.add(0, stComment);
                    }
                }
                else
                {
                    // add new comment at top of the list
                    stComments.add(0, stComment);
                }
                // The new list only reaches the store when the tip is saved by createOrUpdate.
                savingTip.setComments(stComments);
                smmof.createOrUpdate(savingTip);
            }
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to upload saving tip comment", e);
            return false;
        }
    }

    /**
     * Parses a saving tip comment from JSON.
     * 
     * @param commentJson
     *            The JSON containing the saving tip comment.
     * @return The saving tip comment.
     * @throws JSONException
     */
    private SavingTipComment parseSavingTipComment(JSONObject commentJson) throws JSONException
    {
        // Only the city and first name go through Util.getStringFromJsonWithNull. Every other
        // field uses a strict getter that throws JSONException when its key is absent, which makes
        // the whole upload return false.
        int commentId = commentJson.getInt(CommentJsonFields.commentId);
        String commenterCity = Util.getStringFromJsonWithNull(commentJson, CommentJsonFields.commenterCity);
        int userRating = commentJson.getInt(CommentJsonFields.userRating);
        int totalRatings = commentJson.getInt(CommentJsonFields.totalRatings);
        int score = commentJson.getInt(CommentJsonFields.score);
        int spam = commentJson.getInt(CommentJsonFields.spam);
        int commenterId = commentJson.getInt(CommentJsonFields.commenterId);
        int upvotes = commentJson.getInt(CommentJsonFields.upVotes);
        String comment = commentJson.getString(CommentJsonFields.commentBody);
        String commenterFirstName = Util.getStringFromJsonWithNull(commentJson, CommentJsonFields.commenterFirstName);

        return new SavingTipComment(commentId, commenterCity, userRating, totalRatings, score, spam, commenterId,
            upvotes, comment, commenterFirstName);
    }
}
