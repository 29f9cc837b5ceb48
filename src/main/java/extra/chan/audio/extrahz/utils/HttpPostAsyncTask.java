/*
 * Sends one JSON POST request off the UI thread and reports the parsed reply to a listener. The
 * constructor builds the request body from post_id and pins the activity's current orientation.
 * doInBackground posts the body to Fun.server_api through Fun.post and parses the reply.
 * onPostExecute runs on the UI thread and treats a "result" of "1" as success. It then calls
 * onSuccess or onError, frees rotation and drops its references; stop() suppresses both steps.
 */
package extra.chan.audio.extrahz.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpPostAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private Context c;
    private JSONObject preObj, postObj;

    /**
     * Passed as post_id; the value 1 selects the "get_book_list" action.
     */
    public static int GET_BOOK_LIST = 1;

    /**
     * Cleared by stop(); while false, no request is sent and no listener callback runs.
     */
    private boolean isOutput = true;
    private int post_id = 0;
    private Listener listener;

    private String url = Fun.server_api;

    /**
     * The context must be an Activity, since it is cast for the orientation calls; any post_id
     * other than GET_BOOK_LIST leaves the body as an empty JSON object.
     */
    public HttpPostAsyncTask(Context context, int post_id, JSONObject preObj, Listener listener) throws Exception {
        this.c = context;
        this.post_id = post_id;
        this.listener = listener;
        isOutput = true;

        this.preObj = preObj;
        postObj = new JSONObject();

        DatabaseManager dbManager = new DatabaseManager(this.c);

        if(this.post_id == GET_BOOK_LIST){
            postObj.put("action", "get_book_list");
        }

        dbManager.close();

        // Lock the current orientation while the request is running
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (isOutput) {
            try {
                // Any exception, whether from the network call or from a reply that is not JSON,
                // returns null, which onPostExecute reports through onError.
                String response = Fun.post(url, postObj);
                Log.d("Post result txt", response);
                return new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        if (isOutput) {

            // Stays true unless the success path finishes, so a missing "result" key, a value
            // other than "1", or an exception thrown by onSuccess all lead to onError.
            boolean is_error = true;

            DatabaseManager dbManager = new DatabaseManager(c);

            if (result != null) {
                try {
                    if (result.getString("result").contentEquals("1")) {

                        if (post_id == GET_BOOK_LIST) {
                            JSONArray newArray = result.getJSONArray("data");
                            // Each element must be a JSON object, or getJSONObject throws and the
                            // error path runs; each one gets "is_checked" set to false in place.
                            for (int p = 0; p < newArray.length(); p++) {
                                JSONObject noteObj = newArray.getJSONObject(p);
                                noteObj.put("is_checked", false);
                            }
                            result.put("data", newArray);
                        }

                        listener.onSuccess(result);
                        ((Activity) c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        clear();
                        result = null;
                        is_error = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            dbManager.close();

            if (is_error) {
                // The result is null after a failed request, or else the server's reply whose
                // "result" was not "1".
                listener.onError(result);
                ((Activity) c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                clear();
            }
        }
    }

    /**
     * Does not cancel the task; it only stops the request from being sent, if called early enough,
     * and stops the reply from being delivered.
     */
    public void stop() {
        Log.d("HttpPostAsyncTask", "stop");
        isOutput = false;
    }

    public void clear() {
        preObj = null;
        postObj = null;
        listener = null;
    }

    public interface Listener {
        void onSuccess(JSONObject result);

        void onError(JSONObject result);
    }
}
