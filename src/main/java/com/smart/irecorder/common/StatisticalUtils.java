/*
 * Turns user actions and app outcomes into named analytics events sent through StatisticalManager.
 * Each public static method starts from getSimpleMap, which adds the user's pro and login state.
 * It then adds its own keys and makes one sendAllEvent call with the GlobalConfig context. The
 * class keeps no fields of its own. The only lasting state it touches is a few counters and
 * timestamps in SPUtils, which the transcript and purchase events read and, for the two click
 * counters, also update before sending.
 */
package com.smart.irecorder.common;

import com.amber.lib.config.GlobalConfig;
import com.amber.lib.statistical.StatisticalManager;
import com.smart.irecorder.App;

import java.util.HashMap;

public class StatisticalUtils {

    /**
     * getSimpleMap is called afresh for every event, so pro_type and login_status show the state
     * at the moment of sending rather than when the class was loaded. This event carries only
     * those two base keys.
     */
    public static void appFirstOpen() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "app_first_open", getSimpleMap());
    }

    /**
     * from is stored as given under key from. A null from is still put into the map, since HashMap
     * accepts null values. The other single-from methods below store it the same way.
     */
    public static void appOpen(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "app_open", map);
    }

    public static void openGoPro(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "pro_unlock_pv", map);
    }

    public static void openProMembership() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "pro_bought_pv", getSimpleMap());
    }

    public static void openDetail(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_pv", map);
    }

    public static void openList(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "recording_lish_pv", map);
    }

    public static void openBackupAndRestore(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "backup_pv", map);
    }

    public static void onMainResume() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "main_pv", getSimpleMap());
    }

    public static void onListProBannerShow() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "pro_banner_pv", getSimpleMap());
    }

    public static void onDetailProDialogShow() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "pro_dialog_pv", getSimpleMap());
    }

    public static void onDrawerOpen() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "drawer_pv", getSimpleMap());
    }

    /**
     * Unlike the plain from methods, a null from is left out here rather than stored. type is auto
     * or manual depending on isAuto, and count is sent as decimal text, so count 7 gives "7".
     */
    public static void onStartBackup(boolean isAuto, String from, int count) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", isAuto ? "auto" : "manual");
        if (from != null) {
            map.put("from", from);
        }
        map.put("count", String.valueOf(count));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_backup_request", map);
    }

    /**
     * result carries status as passed in. reason is added only when errorMsg is non-null, so a
     * report with no message sends just type and result on top of the base keys.
     */
    public static void onBackUpFile(boolean isAuto, String status, String errorMsg) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", isAuto ? "auto" : "manual");
        map.put("result", status);
        if (errorMsg != null) {
            map.put("reason", errorMsg);
        }
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_backup_file", map);
    }

    public static void onDetailRecordTime(String timeStr) {
        HashMap<String, String> map = getSimpleMap();
        map.put("time", timeStr);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_recording_time", map);
    }

    public static void onDetailRecordFormat(String formatStr) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", formatStr);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_recording_format", map);
    }

    public static void onDetailRecordType(String typeStr) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", typeStr);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_recording_type", map);
    }

    /**
     * String.valueOf on a boolean gives the text true or false, and that is what result holds
     * here. This differs from the methods that map booleans to words such as on/off or
     * success/failure.
     */
    public static void onDetailRecordTimestamp(boolean isSuccess) {
        HashMap<String, String> map = getSimpleMap();
        map.put("result", String.valueOf(isSuccess));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_recording_timestamp", map);
    }

    /**
     * Keeps a persisted click total in SPUtils under Transcript_realtime_language_click_count. It
     * reads the stored value (0 if absent), adds one, writes it back and then sends the new total.
     * On a fresh install the first event therefore carries count 1 and the fifth carries 5. The
     * write comes before the send, so the stored total has already advanced by the time the event
     * is built.
     */
    public static void onTranscriptRealtimeLanguage() {
        int clickCount = SPUtils.getInstance().getInt("Transcript_realtime_language_click_count", 0);
        clickCount++;
        SPUtils.getInstance().put("Transcript_realtime_language_click_count", clickCount);
        HashMap<String, String> map = getSimpleMap();
        map.put("count", String.valueOf(clickCount));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "Transcript_realtime_language_click", map);
    }

    /**
     * result is success only when recordingWords is above zero, so zero or a negative count both
     * give empty. recordingTime is divided by 1000 with truncation before the int cast, so 61999
     * gives transcript_time 61.
     */
    public static void onTranscriptRealtimeResult(long recordingTime, int recordingWords) {
        HashMap<String, String> map = getSimpleMap();
        map.put("result", recordingWords > 0 ? "success" : "empty");
        map.put("transcript_time", String.valueOf((int) (recordingTime / 1000)));
        map.put("recording_words", String.valueOf(recordingWords));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "Transcript_realtime_result", map);
    }

    /**
     * Follows the same read, add one, write-back counter pattern as onTranscriptRealtimeLanguage,
     * using key Transcript_async_click_count. The time uses the same divide-by-1000 conversion as
     * onTranscriptRealtimeResult. result here is passed in by the caller rather than derived from
     * the word count.
     */
    public static void onTranscriptAsyncClickResult(String result, long recordingTime, int recordingWords) {
        int clickCount = SPUtils.getInstance().getInt("Transcript_async_click_count", 0);
        clickCount++;
        SPUtils.getInstance().put("Transcript_async_click_count", clickCount);
        HashMap<String, String> map = getSimpleMap();
        map.put("result", result);
        map.put("count", String.valueOf(clickCount));
        map.put("transcript_time", String.valueOf((int) (recordingTime / 1000)));
        map.put("recording_words", String.valueOf(recordingWords));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "Transcript_asynchronous_transcribe_click", map);
    }

    public static void onWaveSyncError() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "wave_sync_error", getSimpleMap());
    }

    /**
     * reason is put as given, without the null-to-text conversion that onRestoreError applies.
     */
    public static void onWaveAsync(String reason) {
        HashMap<String, String> map = getSimpleMap();
        map.put("reason", reason);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "wave_async", map);
    }

    public static void onBackupRetry(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_backup_retry", map);
    }

    public static void onRestoreRetry() {

        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_restore_retry", getSimpleMap());
    }

    /**
     * String.valueOf turns a null msg into the text null, so reason is always present for this
     * event.
     */
    public static void onRestoreError(String msg) {
        HashMap<String, String> map = getSimpleMap();
        map.put("reason", String.valueOf(msg));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_restore_error", map);
    }

    /**
     * stayTime is sent unconverted, unlike the transcript methods that divide their time by 1000.
     */
    public static void onProStayTime(long stayTime) {
        HashMap<String, String> map = getSimpleMap();
        map.put("time", String.valueOf(stayTime));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "pro_stay_time", map);
    }

    /**
     * status is on when isOpen is true and off otherwise. onNotificationGuideOn uses the same
     * mapping for its own event.
     */
    public static void onNotificationPermission(boolean isOpen) {
        HashMap<String, String> map = getSimpleMap();
        map.put("status", isOpen ? "on" : "off");
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "notification_permission", map);

    }

    /**
     * result holds the text true or false from String.valueOf.
     */
    public static void hasSystemRecorder(boolean isHas) {
        HashMap<String, String> map = getSimpleMap();
        map.put("result", String.valueOf(isHas));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "system_recorder", map);
    }

    public static void onNotificationGuideOn(boolean isOpen) {
        HashMap<String, String> map = getSimpleMap();
        map.put("status", isOpen ? "on" : "off");
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "notification_guide_on", map);
    }

    /**
     * The argument is named from but is stored under key type. clickNotificationRestore does the
     * same.
     */
    public static void clickNotificationBackup(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "notification_backup_click", map);
    }

    public static void clickNotificationRestore(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "notification_restore_click", map);

    }

    public static void clickDetailBack(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_back", map);
    }

    public static void clickDetailCallback() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_callback_click", getSimpleMap());
    }

    public static void clickDetailBackwards() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_backwards_click", getSimpleMap());
    }

    public static void clickDetailForwards() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_forwards_click", getSimpleMap());
    }

    public static void clickDetailVoice() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_voice_click", getSimpleMap());
    }

    /**
     * The speed text is stored under result exactly as the caller formats it.
     */
    public static void clickDetailSpeed(String speed) {
        HashMap<String, String> map = getSimpleMap();
        map.put("result", speed);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_speed_click", map);

    }

    public static void clickSettingsFormat(String format) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", format);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "settings_format_click", map);

    }

    public static void clickDetailDelete() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_delete_click", getSimpleMap());
    }

    public static void clickDetailBackup() {
        // Only sends the cloud_mannual_backup event. It does not change the click_detail_backup
        // counter that clickBuyPro and buyProSuccess read from SPUtils.
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_mannual_backup", getSimpleMap());

    }

    public static void clickDetailShare(String format) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", format);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_share_click", map);
    }

    public static void clickFileSearch() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "file_search_click", getSimpleMap());

    }

    public static void detailRename(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "detail_rename", map);
    }

    public static void clickLogin(String from) {
        HashMap<String, String> map = getSimpleMap();
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "login_click", map);
    }


    public static void clickCloudTab() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_click", getSimpleMap());

    }

    /**
     * isSuccess maps to status success or failure.
     */
    public static void clickCloudLogout(boolean isSuccess) {
        HashMap<String, String> map = getSimpleMap();
        map.put("status", isSuccess ? "success" : "failure");
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_logout_click", map);

    }

    /**
     * count is sent as decimal text, like the backup request count.
     */
    public static void clickCloudRestore(int count) {
        HashMap<String, String> map = getSimpleMap();
        map.put("count", String.valueOf(count));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_restore_request", map);
    }

    /**
     * status carries the text true or false from String.valueOf, not on/off as in the notification
     * events.
     */
    public static void onAuthSwitchChanged(boolean open) {
        HashMap<String, String> map = getSimpleMap();
        map.put("status", String.valueOf(open));
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "cloud_auto_switch", map);
    }

    /**
     * Sends a snapshot of usage values read from SPUtils at the moment of the click, together with
     * the purchase outcome. Int counters that were never stored read as 0 through their defaults.
     * Nothing here writes these keys back, so calling it leaves the stored values unchanged.
     */
    public static void clickBuyPro(String from, String id, boolean isSuccess) {
        int clickDetailBackup = SPUtils.getInstance().getInt("click_detail_backup", 0);
        int recordingCount = SPUtils.getInstance().getInt("new_record_count", 0);
        long isFirst = SPUtils.getInstance().getLong("is_first", 0);
        int transcriptCount = SPUtils.getInstance().getInt("use_transcribe_count", 0);
        long transcriptTime = SPUtils.getInstance().getLong("use_transcribe_time");
        // Integer division truncates to whole units, so a stored 125400 gives 125.
        int second = (int) (transcriptTime / 1000);
        // Counts whole days since the is_first timestamp: the millisecond gap is divided by
        // 86400000 and truncated, so a gap of 3.5 days gives 3. If is_first was never stored, its
        // default of 0 makes this the number of days since the Unix epoch.
        long time = (System.currentTimeMillis() - isFirst) / (24 * 60 * 60 * 1000L);
        HashMap<String, String> map = getSimpleMap();
        map.put("pay_id", id);
        map.put("mannual_times", String.valueOf(clickDetailBackup));
        map.put("recording_times", String.valueOf(recordingCount));
        map.put("time", String.valueOf(time));
        // status holds the literal text sucess or failure depending on isSuccess.
        map.put("status", isSuccess ? "sucess" : "failure");
        map.put("transcribe_quota_free", String.valueOf(second));
        map.put("transcribe_times", String.valueOf(transcriptCount));
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "pro_buy_click", map);
    }

    /**
     * Reads and derives the same SPUtils snapshot as clickBuyPro, with the same day and seconds
     * arithmetic. It sends the same keys except status to the separate pro_buy_success event.
     */
    public static void buyProSuccess(String from, String id) {
        int clickDetailBackup = SPUtils.getInstance().getInt("click_detail_backup", 0);
        int recordingCount = SPUtils.getInstance().getInt("new_record_count", 0);
        long isFirst = SPUtils.getInstance().getLong("is_first", 0);
        int transcriptCount = SPUtils.getInstance().getInt("use_transcribe_count", 0);
        long transcriptTime = SPUtils.getInstance().getLong("use_transcribe_time");
        int second = (int) (transcriptTime / 1000);
        long time = (System.currentTimeMillis() - isFirst) / (24 * 60 * 60 * 1000L);
        HashMap<String, String> map = getSimpleMap();
        map.put("pay_id", id);
        map.put("mannual_times", String.valueOf(clickDetailBackup));
        map.put("recording_times", String.valueOf(recordingCount));
        map.put("time", String.valueOf(time));
        map.put("transcribe_quota_free", String.valueOf(second));
        map.put("transcribe_times", String.valueOf(transcriptCount));
        map.put("from", from);
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "pro_buy_success", map);
    }

    /**
     * type is transcript for a transcription recording and audio otherwise. clickBtnPause,
     * clickBtnResume, clickBtnDelete and clickBtnSave use the same mapping.
     */
    public static void clickBtnRecord(boolean isTranscribeRecording) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", isTranscribeRecording ? "transcript" : "audio");
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "btn_record_click", map);
    }

    public static void clickBtnPause(boolean isTranscribeRecording) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", isTranscribeRecording ? "transcript" : "audio");
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "btn_pause_click", map);
    }

    public static void clickBtnResume(boolean isTranscribeRecording) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", isTranscribeRecording ? "transcript" : "audio");
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "btn_resume_click", map);
    }

    public static void clickBtnDelete(boolean isTranscribeRecording) {
        HashMap<String, String> map = getSimpleMap();
        map.put("type", isTranscribeRecording ? "transcript" : "audio");
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "btn_delect_click", map);
    }

    /**
     * duration is the raw recordingTime, with no conversion to seconds.
     */
    public static void clickBtnSave(long recordingTime, boolean isTranscribeRecording) {
        HashMap<String, String> map = getSimpleMap();
        map.put("duration", String.valueOf(recordingTime));
        map.put("type", isTranscribeRecording ? "transcript" : "audio");
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "btn_save_click", map);
    }

    /**
     * Event names are built from the ad's type text plus a suffix. For example, AD_LIST_NATIVE
     * gives ad_list_native_request here and ad_list_native_show in adShow. A null type throws
     * NullPointerException before anything is sent. adLoaded, adShow and adClick follow the same
     * pattern.
     */
    public static void adRequest(AdType type) {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), type.getType() + "_request", getSimpleMap());
    }

    public static void adLoaded(AdType type) {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), type.getType() + "_loaded", getSimpleMap());
    }

    public static void adShow(AdType type) {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), type.getType() + "_show", getSimpleMap());
    }

    public static void adClick(AdType type) {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), type.getType() + "_click", getSimpleMap());
    }

    public static void feedbackSettingPv() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "feedback_settings_pv", getSimpleMap());
    }

    public static void feedbackSettingSend() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "feedback_settings_send", getSimpleMap());
    }

    public static void feedbackDetailDialogPv() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "feedback_detail_dialog_pv", getSimpleMap());
    }

    public static void feedbackDetailButtonClick() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "feedback_detail_button_click", getSimpleMap());
    }

    /**
     * The message goes under transcript_type for transcription feedback and under type otherwise,
     * never both.
     */
    public static void feedbackDetailSend(String msg, boolean isTranscribe) {
        HashMap<String, String> map = getSimpleMap();
        if (isTranscribe) {
            map.put("transcript_type", msg);
        } else {
            map.put("type", msg);
        }
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "feedback_detail_send", map);
    }

    public static void surveyDialogPv() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "survey_dialog_pv", getSimpleMap());
    }

    public static void surveyGoClick() {
        StatisticalManager.getInstance().sendAllEvent(GlobalConfig.getInstance().getGlobalContext(), "survey_go_click", getSimpleMap());
    }

    /**
     * Builds a fresh map on each call, so keys one caller adds never carry over into another
     * event. pro_type comes from AuthUtils.isPro. login_status comes from AuthUtils.canBackup,
     * which receives the App application object rather than the GlobalConfig context used for
     * sending. No method here puts either key again, so these base values are never overwritten.
     */
    private static HashMap<String, String> getSimpleMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("pro_type", AuthUtils.isPro() ? "pro" : "free");
        map.put("login_status", AuthUtils.canBackup(App.getApplication()) ? "login" : "unlogin");
        return map;
    }

    /**
     * Each constant holds the name prefix that adRequest, adLoaded, adShow and adClick join with
     * their suffix to form the event name.
     */
    public enum AdType {
        AD_RECORD_INTERSTITIAL("ad_record_interstitial"),
        AD_LIST_NATIVE("ad_list_native"),
        AD_FIRST_OPEN_ONE("ad_first_open_one"),
        AD_FIRST_OPEN_TWO("ad_first_open_two"),
        AD_OPEN_INTERSTITIAL("ad_open_interstitial");

        /**
         * This field is not final, and setType changes it on the single shared enum constant. A
         * call therefore renames every later ad event for that constant across the whole app.
         */
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        AdType(String type) {

            this.type = type;
        }
    }
}
