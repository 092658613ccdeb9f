/*
 * Uploads the locally saved progress changes that have not been uploaded yet, then removes the
 * uploaded part from the local changes file. doInBackground reads the user's email and id. When
 * the changes file flags changes, or the trigger is app start, it posts the changes' data. The
 * response callback stamps the sync date, subtracts what was sent from what is saved now, writes
 * the file back, tells the page through the WebView and passes the returned cloud progress to
 * updateProgressFiles.
 */
package com.talnezo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.talnezo.MainActivity.basicUserInfoFile;
import static com.talnezo.MainActivity.context;
import static com.talnezo.MainActivity.unuploadedChangesFile;
import static com.talnezo.MainActivity.view;

/**
 * Runs off the UI thread and returns an empty string on every path; all results reach the page as
 * JavaScript calls posted to the WebView's thread.
 */
class UploadProgressAndExtractChanges extends AsyncTask<String, String, String> {

    /**
     * Base of the sync endpoint; "/upload-and-get-cloud-progress" is appended to it for the
     * request.
     */
    public static String mobileAppUrl = "https://learning-app.example/mobile-app";

    @Override
    protected String doInBackground(String... params) {
        try {
            String fileContents = context.readFile(basicUserInfoFile);
            JSONObject info = new JSONObject(fileContents);
            String email = info.getString("email");
            int userId = info.getInt("id");

            // A user id of 0 ends the sync before the changes file is read or anything is sent.
            if (userId == 0) {
                return "";
            }

            // Only the connect timeout is set, to 10 seconds; read and write timeouts keep
            // OkHttp's defaults.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();


            // params[0] must be present; with no argument the index exception is caught at the end
            // and nothing is sent. Any value other than these two uploads only when changes are
            // flagged, and it never calls the page's failure or no-changes functions.
            final boolean onCloudSyncButtonClick = params[0].equals("on-button-click");
            final boolean onAppStart = params[0].equals("on-start");

            // The changes file must hold a "has-changes" boolean and a "data" object; a missing
            // key throws and is caught at the end.
            final JSONObject dataJSON = new JSONObject(context.readFile(unuploadedChangesFile));
            boolean hasChanges = dataJSON.getBoolean("has-changes");

            // App start uploads even with nothing flagged, so the cloud progress is fetched at
            // every start.
            if (hasChanges || onAppStart) {

                // The callback keeps this object as the snapshot of what was sent, and later
                // subtracts it from whatever is saved by then.
                final JSONObject progressData = dataJSON.getJSONObject("data");
                // The user id is sent as app_token in decimal string form.
                final FormBody formBody = new FormBody.Builder()
                    .add("email", email)
                    .add("app_token", "" + userId)
                    .add("data", progressData.toString())
                    .build();

                Request request = new Request.Builder()
                    .url(mobileAppUrl + "/upload-and-get-cloud-progress")
                    .post(formBody)
                    .build();


                // enqueue returns at once, so doInBackground finishes before any response. The
                // callbacks run on OkHttp's thread, which is why every WebView call inside them
                // goes through view.post.
                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("xx", "xx_onFailure");
                        if (onCloudSyncButtonClick) {
                            view.post(new Runnable() {
                                public void run() {
                                    view.loadUrl("javascript:failedCloudUpload()");
                                }
                            });
                        }
                        e.getStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody responseBody = response.body();
                        Log.d("xx__isSucc:", "" + response.isSuccessful());
                        if (response.isSuccessful()) {
                            // get current date
                            Calendar cal = Calendar.getInstance();
                            // Formats local time in the default locale and time zone as day,
                            // abbreviated month, year and 24-hour time; the same string is stored
                            // in the file and passed to the page.
                            SimpleDateFormat localDateStringWithHours = new SimpleDateFormat("d MMM yyyy HH:mm");
                            final String strDate = localDateStringWithHours.format(cal.getTime());

                            try {
                                Log.d("xx__successful", response.toString());
                                String responseStr = responseBody.string();
                                Log.d("xx__responseStr", responseStr);
                                JSONObject jsonObject = new JSONObject(responseStr);
                                // The progress value is read as a string and parsed again below,
                                // so it must hold JSON object text.
                                String cloudProgress = jsonObject.getString("progress");


                                JSONObject cloudProgressJSON = new JSONObject(cloudProgress);

                                // The file is read again instead of reusing dataJSON, so changes
                                // written while the request was running are kept.
                                JSONObject lastSyncDataJSON = new JSONObject(context.readFile(unuploadedChangesFile));
                                // set last cloud sync date to current date
                                lastSyncDataJSON.put("last-cloud-sync-date", strDate);

                                // clear local progress data that was already uploaded to the cloud
                                JSONObject jsonData = lastSyncDataJSON.getJSONObject("data");
                                // changes saved while the upload was in flight are still to be uploaded
                                lastSyncDataJSON.put("has-changes", !jsonData.toString().equals(progressData.toString()));
                                // Ids compare by their string form; saved [3, 5, 8] with [3, 5]
                                // sent leaves [8].
                                jsonData.put("challenges", withoutUploaded(jsonData.optJSONArray("challenges"), progressData.optJSONArray("challenges")));
                                // Coins are a count, so the sent amount is subtracted: 12 saved
                                // with 10 sent leaves 2. A missing value counts as 0.
                                jsonData.put("coins", jsonData.optInt("coins") - progressData.optInt("coins"));
                                jsonData.put("projects", withoutUploaded(jsonData.optJSONArray("projects"), progressData.optJSONArray("projects")));
                                // the data is still {} when the page has saved no changes yet
                                JSONObject langProgress = jsonData.has("langProgress") ? jsonData.getJSONObject("langProgress") : new JSONObject();

                                // For each saved language, tests and examGrades keep only the keys
                                // whose value differs from the sent one, and puzzles keep only
                                // unsent ids.
                                Iterator<String> langIterator = langProgress.keys();
                                while (langIterator.hasNext()) {
                                    String lang = langIterator.next();
                                    // A language entry that is not an object throws here; it stays
                                    // unchanged and the loop goes on.
                                    try {
                                        JSONObject langPt = langProgress.getJSONObject(lang);
                                        // A language missing from the sent data gets an empty
                                        // object, so all of its saved entries are kept.
                                        JSONObject uploadedLangPt = progressData.has("langProgress") ? progressData.getJSONObject("langProgress").optJSONObject(lang) : null;
                                        JSONObject uploaded = uploadedLangPt != null ? uploadedLangPt : new JSONObject();
                                        langPt.put("tests", withoutUploaded(langPt.optJSONObject("tests"), uploaded.optJSONObject("tests")));
                                        langPt.put("puzzles", withoutUploaded(langPt.optJSONArray("puzzles"), uploaded.optJSONArray("puzzles")));
                                        langPt.put("examGrades", withoutUploaded(langPt.optJSONObject("examGrades"), uploaded.optJSONObject("examGrades")));
                                        langProgress.put(lang, langPt);
                                    } catch (JSONException e) {
                                        // Something went wrong!
                                    }
                                }
                                jsonData.put("langProgress", langProgress);

                                // Rebuilt for every category and difficulty in the context lists
                                // as saved wins minus sent wins: 4 saved with 3 sent gives 1.
                                // Categories outside those lists are dropped from the file.
                                JSONObject robotBattlesJSON = new JSONObject();
                                for (String category : context.categories) {
                                    JSONObject categoryJSON = new JSONObject();
                                    for (String difficulty : context.difficulties) {
                                        categoryJSON.put(difficulty, battleWins(jsonData, category, difficulty) - battleWins(progressData, category, difficulty));
                                    }
                                    robotBattlesJSON.put(category, categoryJSON);
                                }
                                jsonData.put("robotBattles", robotBattlesJSON);

                                lastSyncDataJSON.put("data", jsonData);
                                // The file is written before the page is told and before the cloud
                                // progress is applied.
                                context.writeToFile(unuploadedChangesFile, lastSyncDataJSON.toString());

                                view.post(new Runnable() {
                                    public void run() {
                                        view.loadUrl("javascript:successfulCloudUpload(\"" + strDate + "\", " + onCloudSyncButtonClick + ")");
                                    }
                                });

                                // The boolean is true for the button-click and app-start triggers
                                // and false otherwise.
                                context.updateProgressFiles(cloudProgressJSON, onCloudSyncButtonClick || onAppStart);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d("xx__fail", response.toString());
                            Log.d("xx__responseBody", responseBody.toString());
                            responseBody.close();
                            if (onCloudSyncButtonClick) {
                                view.post(new Runnable() {
                                    public void run() {
                                        view.loadUrl("javascript:failedCloudUpload()");
                                    }
                                });
                            }
                        }
                    }
                });

            } else {
                // No changes and no app start means nothing is sent; only a button click tells the
                // page.
                if (onCloudSyncButtonClick) {
                    view.post(new Runnable() {
                        public void run() {
                            view.loadUrl("javascript:noChangesToUpload()");
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Errors before the request is queued, such as an unreadable file or a missing key,
            // are only logged.
            Log.d("xx_", "ex");
            e.printStackTrace();
        }

        return "";
    }

    // the saved ids that were not uploaded
    private static JSONArray withoutUploaded(JSONArray saved, JSONArray uploaded) throws JSONException {
        JSONArray left = new JSONArray();
        for (int i = 0; saved != null && i < saved.length(); i++) {
            boolean wasUploaded = false;
            for (int j = 0; uploaded != null && j < uploaded.length(); j++) {
                wasUploaded = wasUploaded || String.valueOf(saved.get(i)).equals(String.valueOf(uploaded.get(j)));
            }
            if (!wasUploaded) {
                left.put(saved.get(i));
            }
        }
        return left;
    }

    // the saved results (scores, grades) that were not uploaded as they are
    private static JSONObject withoutUploaded(JSONObject saved, JSONObject uploaded) throws JSONException {
        JSONObject left = new JSONObject();
        Iterator<String> iterator = saved != null ? saved.keys() : new JSONObject().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (uploaded == null || !String.valueOf(saved.get(key)).equals(String.valueOf(uploaded.opt(key)))) {
                left.put(key, saved.get(key));
            }
        }
        return left;
    }

    // robot battle wins in the changes, 0 when they have none
    private static int battleWins(JSONObject data, String category, String difficulty) {
        // A missing robotBattles or category gives 0, and optInt also gives 0 for a missing or
        // non-numeric difficulty.
        JSONObject robotBattles = data.optJSONObject("robotBattles");
        JSONObject categoryJSON = robotBattles != null ? robotBattles.optJSONObject(category) : null;
        return categoryJSON != null ? categoryJSON.optInt(difficulty) : 0;
    }
}
