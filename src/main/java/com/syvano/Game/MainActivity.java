/*
 * Activity that handles Google sign-in, schedules and tracks local notifications, creates
 * notification channels and forwards notification data to Unity. AddNotification sets an alarm
 * whose broadcast reaches LocalNotificationBroadcaster. It also records the subtitle, fire time
 * and data in the internal file "NotificationIntents", keyed by request code.
 * GetAllNotificationInfo and CancelNotification read that file and prune it against the pending
 * intents the system still holds. Intents carrying notification data are kept in notiIntent by
 * onCreate or onNewIntent and sent to Unity in onResume. Interactive and silent sign-in both end
 * in handleSignInResult, which updates account.
 */
package com.syvano.Game;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MessagingUnityPlayerActivity {


    GoogleSignInClient mGoogleSignInClient;
    GoogleSignInOptions gso;
    /**
     * Last signed-in account; null until a sign-in succeeds, and null again after sign-out or a
     * failed sign-in.
     */
    GoogleSignInAccount account;

    /**
     * Latest intent that carried notification data; set by onCreate or onNewIntent, then consumed
     * and cleared by onResume.
     */
    Intent notiIntent = null;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client id is looked up by resource name; if default_web_client_id is absent,
        // getIdentifier returns 0 and getString throws. The id token requested here is what
        // GetGoogleIdToken later returns.
        int resourceId = this.getResources().getIdentifier("default_web_client_id", "string", getPackageName());
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(getResources().getString(resourceId)).build();
        mGoogleSignInClient = GoogleSignIn.getClient(this,gso);
        Intent intent = getIntent();
        if(intent != null){
            if(intent.hasExtra(Utility.NOTIFICATION_DATA)){
                notiIntent = intent;
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null){
            if(intent.hasExtra(Utility.NOTIFICATION_DATA)){
                notiIntent = intent;
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after both onCreate and onNewIntent, so each delivery's data reaches
        // Unity; clearing notiIntent below stops it from being resent on later resumes.
        if(notiIntent != null){
            String msg = "";
            if(notiIntent.hasExtra(Utility.NOTIFICATION_DATA)){
                String[] strArr =  notiIntent.getStringArrayExtra(Utility.NOTIFICATION_DATA);
                if(strArr != null){
                    // strArr alternates keys and values, so it is walked two at a time and must
                    // have an even length, or strArr[i+1] throws.
                    for(int i =0; i<strArr.length;i+=2){
                        String key = strArr[i];
                        String value = strArr[i+1];
                        // The three extra characters leave room for the commas that join a pair to
                        // the batch; a pair that alone exceeds 1024 is logged and dropped.
                        long size = key.length() + value.length() + 3;
                        if(size > 1024){
                            Log.println(Log.ERROR, "error","KeyValuePair length is over 1024bytes.");
                            continue;
                        }
                        // flush the batch before it would grow past 1024 characters
                        if(size + msg.length() > 1024){
                            UnityPlayer.UnitySendMessage("DontDestroyOnLoad/PushNotificationManager", "ReceiveMessage", msg);
                            msg = "";
                        }
                        // Example: msg is at 1000 characters and the next pair has a 10-character
                        // key and a 20-character value. Size is 33 and 1033 exceeds 1024, so the
                        // 1000-character batch is sent first. The new batch then starts as
                        // key,value with no leading comma.
                        if(!msg.isEmpty())
                            msg += "," + key + "," + value;
                        else
                            msg += key + "," + value;
                    }
                }
                // Sends the last partial batch; every message Unity receives is a flat
                // comma-separated key,value list.
                if(!msg.isEmpty())
                    UnityPlayer.UnitySendMessage("DontDestroyOnLoad/PushNotificationManager", "ReceiveMessage", msg);
            }
            notiIntent = null;
        }
    }
    public void GoogleSingnIn(){
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Request code 2 routes the result through onActivityResult to handleSignInResult.
        startActivityForResult(signInIntent,2);
    }
    public void GoogleSilentSignIn(){
        // Success or failure is handled by handleSignInResult, just as in the interactive flow.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this::handleSignInResult);
    }
    public void GoogleSignOut(){
        mGoogleSignInClient.signOut();
        // Clearing account makes GetGoogleId and GetGoogleIdToken return null at once, without
        // waiting for the signOut task.
        account = null;
    }
    public String GetGoogleId(){
        if(account != null){
            return account.getId();
        }
        return null;
    }
    public String GetGoogleIdToken(){
        if(account != null){
            return account.getIdToken();
        }
        return null;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 reopens the notification policy access settings under the same code, so
        // each RESULT_OK from that screen opens it again.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivityForResult(settingsIntent, 1);
            }
        }
        if(requestCode == 2){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    public boolean isNotificationPolicyAccessGranted() {
        // Before API 24 this reports false without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Utility.GetNotificationManager(this).isNotificationPolicyAccessGranted();
        }
        return false;
    }

    public long GetLastLoginId(){
        try{
            String strLastLoginId = Utility.GetInternalFile(this, Utility.FILENAME_LAST_LOGIN_ID);
            // A null or non-numeric stored value makes Long.valueOf throw NumberFormatException,
            // so 0 is returned for it.
            return Long.valueOf(strLastLoginId);
        }catch (NumberFormatException e){
            return 0;
        }
    }
    public void SetLastLoginId(long loginId){
        // LocalNotificationBroadcaster compares this stored id against each notification's target
        // uid.
        Utility.SetInternalFile(this, Utility.FILENAME_LAST_LOGIN_ID, Long.toString(loginId));
    }

    /**
     * Schedules one notification for targetUId after delayInMilliSeconds and records it for
     * GetAllNotificationInfo. strArr, when given, alternates keys and values and must have an even
     * length. A JSON failure while updating the record is rethrown as a plain Exception with the
     * same message, after the alarm is already set.
     */
    public void AddNotification(long targetUId, String title, String subtitle, String ticker, long delayInMilliSeconds, boolean vibrate, boolean light, boolean acptDataWhenAppIsOn, String[] strArr) throws Exception {
        Intent intent = new Intent(this, LocalNotificationBroadcaster.class);
        intent.putExtra(Utility.NOTIFICATION_TARGET_UID,targetUId);
        intent.putExtra(Utility.NOTIFICATION_TITLE,title);
        intent.putExtra(Utility.NOTIFICATION_SUBTITLE,subtitle);
        intent.putExtra(Utility.NOTIFICATION_TICKER,ticker);

        intent.putExtra(Utility.NOTIFICATION_ENABLE_VIBRATION,vibrate);
        intent.putExtra(Utility.NOTIFICATION_ENABLE_LIGHT,light);


        intent.putExtra(Utility.NOTIFICATION_ACCEPTDATAWHENAPPISON,acptDataWhenAppIsOn);
        if(strArr != null)
            intent.putExtra(Utility.NOTIFICATION_DATA,strArr);


        // find the first request code that has no pending broadcast yet
        int reqCode = 0;
        PendingIntent pendingIntent = null;
        // PendingIntent matching ignores extras, so all broadcasts to LocalNotificationBroadcaster
        // share one request-code space. FLAG_NO_CREATE probes 0, 1, 2 and so on; with codes 0 and
        // 1 pending, the new alarm gets 2. Codes freed by cancellation are reused.
        while(pendingIntent == null){
            PendingIntent existingIntent = PendingIntent.getBroadcast(this,reqCode, intent, PendingIntent.FLAG_NO_CREATE);
            if(existingIntent == null)
                pendingIntent = PendingIntent.getBroadcast(this,reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                reqCode++;
        }

        // API 23 and up uses setExactAndAllowWhileIdle, API 19 to 22 uses setExact, and older
        // versions fall back to set. All of them count the delay from elapsedRealtime, so
        // wall-clock changes do not move the alarm.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Utility.GetAlarmManager(this).setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+delayInMilliSeconds,pendingIntent);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Utility.GetAlarmManager(this).setExact(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+delayInMilliSeconds,pendingIntent);
        }else{
            Utility.GetAlarmManager(this).set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+delayInMilliSeconds,pendingIntent);
        }




        try {
            String strJson = Utility.GetInternalFile(this, "NotificationIntents");
            JSONObject obj = null;
            // A missing record file starts an empty object whose keys are request codes as
            // strings.
            if(strJson == null){
                obj = new JSONObject();
            }else{
                obj = new JSONObject(strJson);
            }
            String strReqCode = String.valueOf(reqCode);
            // A stale entry under a reused request code is replaced by this notification's record.
            if(obj.has(strReqCode)){
                obj.remove(strReqCode);
            }
            JSONObject notiInfo = new JSONObject();
            notiInfo.put(Utility.NOTIFICATION_SUBTITLE,subtitle);
            // The fire time is stored in wall-clock epoch seconds so GetAllNotificationInfo can
            // compare it with the current time; a 60000 ms delay at epoch second 1000 stores 1060.
            notiInfo.put(Utility.NOTIFICATION_FIRETIME,(int)((System.currentTimeMillis()+delayInMilliSeconds)/1000));
            if(strArr != null){
                // Duplicate keys in strArr keep only their last value, because JSONObject.put
                // overwrites.
                JSONObject dataInfo = new JSONObject();
                for(int i =0; i<strArr.length;i+=2){
                    String key = strArr[i];
                    String value = strArr[i+1];
                    dataInfo.put(key,value);
                }
                notiInfo.put(Utility.NOTIFICATION_DATA,dataInfo);
            }

            obj.put(strReqCode,notiInfo);
            Utility.SetInternalFile(this,"NotificationIntents", obj.toString());
        } catch (JSONException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns a JSON array of pending notifications, each with requestCode, message (the
     * subtitle), firetime in epoch seconds and optional data. It returns null when nothing is
     * pending or no record file exists. Entries whose pending intent is gone are dropped, overdue
     * ones are cancelled and dropped, and the pruned record is written back. A JSON error returns
     * a string starting with "exception: " instead.
     */
    public String GetAllNotificationInfo(){
        // Extras take no part in PendingIntent matching, so this bare intent finds the broadcasts
        // that AddNotification scheduled under the same request code.
        Intent intent = new Intent(this, LocalNotificationBroadcaster.class);
        JSONArray jsonArr = new JSONArray();
        try {
            String strJson = Utility.GetInternalFile(this, "NotificationIntents");
            JSONObject infoObj = null;
            if(strJson == null)
                return null;
            infoObj = new JSONObject(strJson);

            Iterator<String> iterator = infoObj.keys();
            // Keys are copied first so that removing entries from infoObj inside the loop does not
            // disturb iteration.
            ArrayList<String> keys = new ArrayList<String>();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            for(String strReqCode : keys){
                int reqCode = Integer.valueOf(strReqCode);
                PendingIntent existingIntent = PendingIntent.getBroadcast(this,reqCode, intent, PendingIntent.FLAG_NO_CREATE);
                if(infoObj.has(strReqCode)){
                    JSONObject notiInfo = (JSONObject) infoObj.get(strReqCode);
                    int fireTime = notiInfo.getInt(Utility.NOTIFICATION_FIRETIME);
                    if(existingIntent == null){
                        infoObj.remove(strReqCode);
                        continue;
                    }
                    // A passed fire time marks the entry as overdue; cancelling its alarm and
                    // pending intent frees the request code for AddNotification. For example,
                    // fireTime 1060 seen at current second 1061 is removed.
                    if((System.currentTimeMillis()/1000 > fireTime) ){
                        Utility.GetAlarmManager(this).cancel(existingIntent);
                        existingIntent.cancel();
                        infoObj.remove(strReqCode);
                        continue;
                    }


                    JSONObject msgObject = new JSONObject();
                    msgObject.put("requestCode",reqCode);
                    msgObject.put("message", (String) notiInfo.get(Utility.NOTIFICATION_SUBTITLE));
                    msgObject.put("firetime", fireTime);

                    if(notiInfo.has(Utility.NOTIFICATION_DATA)){
                        JSONObject dataObj = (JSONObject) notiInfo.get(Utility.NOTIFICATION_DATA);
                        JSONObject msgDataObject = new JSONObject();

                        Iterator<String> dataIter = dataObj.keys();
                        while (dataIter.hasNext()) {
                            String key = dataIter.next();
                            msgDataObject.put(key,(String) dataObj.get(key));
                        }
                        msgObject.put("data",msgDataObject);
                    }
                    jsonArr.put(msgObject);
                }

            }
            // Writing the file back keeps the removals even when the returned array is empty.
            Utility.SetInternalFile(this,"NotificationIntents", infoObj.toString());
        } catch (JSONException e) {
            return "exception: " + e.getMessage();
        }
        String result = jsonArr.toString();
        // An empty array is reported as null, the same as the missing-file case.
        return (result.equals("[]") ? null : result);
    }

    /**
     * Cancels the alarm and pending intent for reqCode and removes its record. Returns true
     * whenever a pending broadcast existed, even if the record file is missing or unreadable, and
     * false otherwise.
     */
    public boolean CancelNotification(int reqCode){
        PendingIntent existingIntent = PendingIntent.getBroadcast(this,reqCode, new Intent(this, LocalNotificationBroadcaster.class), PendingIntent.FLAG_NO_CREATE);
        if(existingIntent != null){
            Utility.GetAlarmManager(this).cancel(existingIntent);
            existingIntent.cancel();
            String strJson = Utility.GetInternalFile(this, "NotificationIntents");
            JSONObject obj = null;
            if(strJson == null)
                return true;
            try {
                obj = new JSONObject(strJson);
                String strReqCode = String.valueOf(reqCode);
                if(obj.has(strReqCode)){
                    obj.remove(strReqCode);
                }
                Utility.SetInternalFile(this,"NotificationIntents", obj.toString());
            } catch (JSONException ignored) {}
            return true;
        }
        return false;
    }

    public boolean ExistNotificationChannel(String channelID) {
        // Below API 26 there are no channels, so any id is reported as present.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = Utility.GetNotificationManager(this);
            for(NotificationChannel channel : notificationManager.getNotificationChannels()){
                if(channel.getId().equals(channelID))
                    return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    public boolean ExistNotificationChannelGroup(String channelGroupID) {
        // Below API 26 there are no channel groups, so any id is reported as present.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = Utility.GetNotificationManager(this);
            for(NotificationChannelGroup channelGroup : notificationManager.getNotificationChannelGroups()){
                if(channelGroup.getId().equals(channelGroupID))
                    return true;
            }
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Creates a high-importance channel on API 26 and up only when channelID is new. Returns false
     * if it already exists or the platform has no channels, so repeated calls leave an existing
     * channel as it is.
     */
    public boolean AddNotificationChannel(String channelID, String channelName, boolean vibrate, boolean light) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ExistNotificationChannel(channelID)) {
                return false;
            } else {
                NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(channelName);
                // Vibration stays enabled, but when vibrate is false the pattern holds only a
                // zero-millisecond initial wait and no on period.
                channel.enableVibration(true);
                if(!vibrate)
                    channel.setVibrationPattern(new long[]{0});

                channel.enableLights(light);
                NotificationManager notificationManager = Utility.GetNotificationManager(this);
                notificationManager.createNotificationChannel(channel);
                return true;
            }
        }
        else {
            return false;
        }
    }
    /**
     * Follows the same contract as AddNotificationChannel, applied to channel groups.
     */
    public boolean AddNotificationChannelGroup(String groupID, String groupName) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ExistNotificationChannelGroup(groupID)) {
                return false;
            } else {
                NotificationChannelGroup groupChannel = new NotificationChannelGroup(groupID, groupName);
                NotificationManager notificationManager = Utility.GetNotificationManager(this);
                notificationManager.createNotificationChannelGroup(groupChannel);
                return true;
            }
        }
        else {
            return false;
        }
    }

    public int GetAndroidVersion(){
        return Build.VERSION.SDK_INT;
    }

    public boolean GetGameAlarmSetting(String key){
        return Utility.GetGameAlarmSetting(this,key);
    }
    public void SetGameAlarmSetting(String key, boolean value){
        Utility.SetGameAlarmSetting(this,key,value);
    }
    @Override
    protected void onStart() {

        super.onStart();
        // app_name labels the channel group. The four channels cover each combination of vibration
        // and light, and creation is skipped for any that already exist, so running this on every
        // start changes nothing after the first.
        int defaultID = this.getResources().getIdentifier("app_name", "string", getPackageName());

        AddNotificationChannel(Utility.NOTIFICATION_CHANNEL_SILENT_LIGHTOFF,Utility.NOTIFICATION_CHANNEL_SILENT_LIGHTOFF,false,false);
        AddNotificationChannel(Utility.NOTIFICATION_CHANNEL_SILENT_LIGHTON,Utility.NOTIFICATION_CHANNEL_SILENT_LIGHTON,false,true);
        AddNotificationChannel(Utility.NOTIFICATION_CHANNEL_VIBRATION_LIGHTOFF,Utility.NOTIFICATION_CHANNEL_VIBRATION_LIGHTOFF,true,false);
        AddNotificationChannel(Utility.NOTIFICATION_CHANNEL_VIBRATION_LIGHTON,Utility.NOTIFICATION_CHANNEL_VIBRATION_LIGHTON,true,true);
        AddNotificationChannelGroup(Utility.NOTIFICATION_CHANNEL_GROUP_ID,getString(defaultID));
    }
    /**
     * Sends Unity "idToken,email" on success, and "Failed Login" when the account is null or the
     * task failed. account keeps the last result, null after a failure, for GetGoogleId and GetGoogleIdToken.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows the task's failure as ApiException, which sends control to the
            // failure path below.
            account = completedTask.getResult(ApiException.class);
            if(account == null) {
                UnityPlayer.UnitySendMessage("DontDestroyOnLoad/Auth", "ReceiveGoogleIdToken", "Failed Login");
                return;
            }
            UnityPlayer.UnitySendMessage("DontDestroyOnLoad/Auth", "ReceiveGoogleIdToken", account.getIdToken() + "," + account.getEmail());
        } catch (ApiException e) {
            account = null;
            Log.w("ContentValues", "signInResult:failed code=" + e.getStatusCode());
            UnityPlayer.UnitySendMessage("DontDestroyOnLoad/Auth", "ReceiveGoogleIdToken", "Failed Login");
        }
    }
}
