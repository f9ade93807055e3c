/*
 * Serves the sensor screens and endpoints, and keeps an on-disk store of orientation records for
 * each device. Records are fixed-width lines in one file per day under the angles directory. A
 * sibling angles-flag directory holds this server's threshold file plus, for each caller, cursor
 * and marker files. Another server pulls records through angles_from_remote, which streams from
 * that caller's saved day and index; on the pulling side an AnglesUpdater per connected relay, run
 * by AnglesUpdateManager, stores what arrives through readLine and queues a SoundNotification for
 * fresh status changes. Threshold edits go through updateThreshold, which treats the threshold
 * file's modification time as a version and deletes the callers' markers so the new value is
 * streamed again; anglesMutex serialises access to these files and to the date caches.
 */
package ralvovan.core.main;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.io.IOHandler;
import lib.serv.Task;
import lib.serv.logic.Template;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.Statics;

//--------------------
// センサー制御
//--------------------
public class _SensorLogic extends TunnelLogic {

  //--- 内部共通パラメーター ---
  public static final String ALERT_THRESHOLD = "ALERT_THRESHOLD";
  /**
   * Positions of the three semicolon-separated fields in a relay's CUSTOM setting, read by
   * getAlertParameter and written by setAlertParameter: in "-10,10,out,-180,180,out;5000;disable"
   * the threshold is field 0, the remote threshold file's modification time is field 1 and the
   * notify flag is field 2.
   */
  public static final int PARAM_INDEX_ALERT_THRESHOLD = 0;
  public static final int PARAM_INDEX_ALERT_THRESHOLD_LAST_MODIFIED = 1;
  public static final int PARAM_INDEX_ALERT_NOTIFY = 2;
  //--- 外部共通パラメーター ---
  public static final String ANGLES_STATUS_NORMAL = "normal";
  /**
   * Stored records keep only the first letter of a status, and getAngles expands it again by
   * prefix. occurred and restored mark the first record after a change into or out of alarm, while
   * alert and normal mark a state that continues.
   */
  public static final String ANGLES_STATUS_RESTORED = "restored";
  public static final String ANGLES_STATUS_ALERT = "alert";
  public static final String ANGLES_STATUS_OCCURRED = "occurred";

  //--- 各種値 ---
  private static final int ANGLES_INFO_LENGTH = 41;
  /**
   * Days of records kept by deleteExpiredAngles, and also the number of day steps getEvents takes
   * backwards before it gives up.
   */
  private static final int ANGLES_RETENTION_PERIOD = 7;
  /**
   * Page size getEvents uses when the caller passes zero or a negative limit.
   */
  private static final int ANGLES_HISTORY_PER_PAGE = 60;
  /**
   * Six comma-separated fields: pitch minimum, pitch maximum, pitch mode, roll minimum, roll
   * maximum, roll mode. Mode "in" alarms when the angle lies inside the range and any other word
   * alarms when it lies outside, so this default, the full -180..180 range in "out" mode, never
   * alarms for angles within that range.
   */
  private static final String DEFAULT_ALERT_THRESHOLD = "-180,180,out,-180,180,out";
  /**
   * Marks a streamed line that carries the threshold instead of an angle record: the prefix, the
   * threshold, a tab, then the threshold file's modification time.
   */
  private static final String ALERT_THRESHOLD_PREFIX = "t:";
  //--- アクセス制御 ---
  public static final Object anglesMutex = new Object();
  /**
   * Per-device cache of the newest day key; getCurrentAnglesDate trusts an entry only while it
   * equals today's key. anglesMutex, declared above, guards this map and the next one as well as
   * the angle, status, threshold and cursor files.
   */
  private static final Map currentAnglesDateList = new HashMap();
  /**
   * Per-device cache of the oldest day key, used the same way by getOldAnglesDate.
   */
  private static final Map oldAnglesDateList = new HashMap();
  /**
   * Maps a relay ID to its running AnglesUpdater. The map's own monitor guards it and is also the
   * object the manager waits on between its five-second cycles.
   */
  private static final Map anglesUpdaterList = new HashMap();
  //--- 実行管理 ---
  private static AnglesUpdateManager anglesUpdateManager = null;


  //--------------------
  // テンプレート取得
  //--------------------
  private Template getTemplate(String fileName) throws IOException {
    // 初期化
    String currentId = this.currentId;
    String currentName = this.currentName;
    String httpEncode = conf.getString("HTTP_CONF", "HTTP_ENCODE");
    String docsDirectory = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
    // 取得
    Template template = response.getTemplate(docsDirectory + File.separator + "html" + File.separator + "_sensor_" + fileName + ".html");
    template.start(httpEncode);
    // 多言語
    template.setVariable("lang", checkLang());
    // Each flag is also published as block, inline and none variables keyed by its value, so the
    // page can show only the elements matching the current value; with a language value of en,
    // lang_block_en is set to "block" and variables for other languages stay unset.
    template.setVariable("lang_block_" + checkLang(), "block");
    template.setVariable("lang_inline_" + checkLang(), "inline");
    template.setVariable("lang_none_" + checkLang(), "none");
    // 確認
    template.setVariable("agreement", "" + checkAgreement());
    // Same show and hide pattern for the agreement state, keyed by true or false.
    template.setVariable("agreement_block_" + checkAgreement(), "block");
    template.setVariable("agreement_inline_" + checkAgreement(), "inline");
    template.setVariable("agreement_none_" + checkAgreement(), "none");
    // nonce
    template.setVariable("nonce", request.getParameter("nonce"));
    // バージョン
    template.setVariable("version", currentVersion);
    // デバイス名
    template.setVariable("device_name", (currentName.length() > 0) ? currentName : (currentId.length() >= 6 ? currentId.substring(0, 6) : ""));
    // Without a stored name, the first six characters of the ID are shown as the name, and an ID
    // shorter than six characters gives an empty name. An empty name sets device_name_inline_false
    // to "inline" and device_name_none_false to "none", so the page can show a hint only in that
    // case.
    template.setVariable("device_name_inline_" + (currentName.length() > 0), (currentName.length() > 0) ? "none" : "inline");
    template.setVariable("device_name_none_" + (currentName.length() > 0), (currentName.length() > 0) ? "inline" : "none");
    // デバイス番号
    template.setVariable("device_number", currentId.length() >= 6 ? currentId.substring(0, 6) : "");
    // 機種判定
    template.setVariable("android_block_" + isAndroid(), "block");
    template.setVariable("android_inline_" + isAndroid(), "inline");
    template.setVariable("android_none_" + isAndroid(), "none");
    // 戻す
    return template;
  }


  //--------------------
  // ようこそ
  //--------------------
  public void welcome() throws Exception {
    // リザルトに飛ぶ
    responseResult((Statics.conf.getString("SERVER_CONF", "ID").length() > 0) ? "sensor" : "index", "welcome", null, null, null);
  }

  //--------------------
  // トップ
  //--------------------
  public void index() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    // Only the nonce is checked here: name, devices, events, qrcode, view and threshold call this
    // method in place of their own page when checkAgreement fails. Template or I/O failures end as
    // a 500 whose body carries the exception message, with the stack trace printed only when
    // stdout is set.
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // テンプレート取得
      Template template = getTemplate("index");
      // 表示
      template.end();
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      writeResponse(500, "Fatal error " + e.getMessage());
    }
  }

  //--------------------
  // セットアップ
  //--------------------
  public void setup() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    // Like index, this page is gated only by the nonce and not by the agreement.
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // テンプレート取得
      Template template = getTemplate("setup");
      // 表示
      template.end();
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      writeResponse(500, "Fatal error " + e.getMessage());
    }
  }

  //--------------------
  // センサー
  //--------------------
  public void sensor() throws Exception {
    // sensor and tunnel both render the devices page, so they share its checks and its threshold
    // seeding.
    devices();
  }

  //--------------------
  // 中継
  //--------------------
  public void tunnel() throws Exception {
    devices();
  }


  //--------------------
  // デバイス名
  //--------------------
  public void name() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // [チェック]
      if (!checkAgreement()) {
        // エラー
        index();
        // Without the agreement, the top page is rendered in place of this one.
        return;
      }
      // テンプレート取得
      Template template = getTemplate("name");
      // 設定値
      template.setVariable("id_name", currentName);
      // 表示
      template.end();
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      writeResponse(500, "Fatal error " + e.getMessage());
    }
  }

  //--------------------
  // 機器
  //--------------------
  public void devices() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // [チェック]
      if (!checkAgreement()) {
        // エラー
        index();
        return;
      }
      // テンプレート取得
      Template template = getTemplate("devices");
      // アラート閾値
      String alertThreshold = Statics.conf.getString("SERVER_CONF", "ALERT_THRESHOLD");
      // An empty configured threshold falls back to the default. updateThreshold, called after the
      // page is rendered, writes this value into SERVER_CONF, so after the first view the config
      // is no longer empty and checkAnglesStatus starts evaluating records.
      if (alertThreshold.length() == 0) {
        alertThreshold = DEFAULT_ALERT_THRESHOLD;
      }
      // フラグディレクトリ
      String id = Statics.conf.getString("SERVER_CONF", "ID");
      String anglesFlagDirPath = getAnglesFlagDirPath();
      // [処理]
      String thresholdPath = anglesFlagDirPath + File.separator + id + ".threshold";
      // The local threshold file is named after this server's ID. Its modification time is the
      // version that a later edit must send back as lastmodified.
      File thresholdFile = new File(thresholdPath);
      // The file is created only when absent, so repeated views leave its modification time, and
      // therefore the version shown on the page, unchanged.
      synchronized (anglesMutex) {
        // [チェック]
        if (!thresholdFile.exists()) {
          // フラグディレクトリがない
          File anglesFlagDir = new File(anglesFlagDirPath);
          if (!anglesFlagDir.exists()) {
            anglesFlagDir.mkdirs();
          }
          // 書き出し
          IOHandler.outputTextFile(alertThreshold, thresholdPath);
        }
      }
      // アラート閾値
      String[] thresholds = alertThreshold.split(",");
      // A threshold with fewer than six fields throws an array index exception here, which ends
      // the request as a 500.
      int pitchMin = Util.toInteger(thresholds[0]);
      int pitchMax = Util.toInteger(thresholds[1]);
      boolean pitchWithin = thresholds[2].equals("in");
      int rollMin = Util.toInteger(thresholds[3]);
      int rollMax = Util.toInteger(thresholds[4]);
      boolean rollWithin = thresholds[5].equals("in");
      // アラート閾値セット
      template.setVariable("pitch_min", "" + pitchMin);
      template.setVariable("pitch_max", "" + pitchMax);
      // Only the literal "in" ticks the within box; "out" or any other word leaves it clear.
      template.setVariable("pitch_within", pitchWithin ? "checked" : "");
      template.setVariable("roll_min", "" + rollMin);
      template.setVariable("roll_max", "" + rollMax);
      template.setVariable("roll_within", rollWithin ? "checked" : "");
      // 閾値ファイルの更新日時
      template.setVariable("last_modified", "" + thresholdFile.lastModified());
      // 表示
      template.end();
      // アラート閾値をセット
      updateThreshold(alertThreshold, -1);
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      writeResponse(500, "Fatal error " + e.getMessage());
    }
  }


  //--------------------
  // イベント
  //--------------------
  public void events() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // [チェック]
      if (!checkAgreement()) {
        // エラー
        index();
        return;
      }
      // 初期化
      String id = request.getParameter("id");
      // A non-empty id must pass matchId or the request gets 403; an empty id means this server's
      // own records.
      if (id.length() > 0) {
        // パラメーターあり
        if (!matchId(id)) {
          // エラー
          writeResponse(403, "Forbidden");
          return;
        }
      } else {
        // パラメーターなし
        id = Statics.conf.getString("SERVER_CONF", "ID");
      }
      // A positive last pages backwards to records strictly older than that timestamp, and zero or
      // less starts from the newest record. per_page is passed on unchecked, and getEvents
      // substitutes 60 when it is zero or negative.
      long last = Util.toLong(request.getParameter("last"));
      // 取得
      List events = getEvents(id, (last > 0) ? last : -1, Util.toInteger(request.getParameter("per_page")));
      // レスポンス
      writeJson(200, events);
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      writeResponse(500, "Fatal error " + e.getMessage());
    }
  }

  //--------------------
  // QRコード
  //--------------------
  public void qrcode() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // [チェック]
      if (!checkAgreement()) {
        // エラー
        index();
        return;
      }
      // テンプレート取得
      Template template = getTemplate("qrcode");
      // 表示
      template.end();
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      writeResponse(500, "Fatal error " + e.getMessage());
    }
  }

  //--------------------
  // QRコードの画像
  //--------------------
  public void qrcode_image() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        errorMessage = "Forbidden";
        // Unlike the page handlers, a missing agreement is answered with a plain 403 here instead
        // of rendering the top page.
        writeResponse(403, errorMessage);
        return;
      }
      // [チェック]
      if (!checkAgreement()) {
        // エラー
        errorMessage = "You must agree to the terms of service";
        writeResponse(403, errorMessage);
        return;
      }
      // QRコードURL取得
      String settingUrl = createRedirectSettingUrl(createSettingUrl(null, 0, "/sensor/register"));
System.out.println("#settingUrl=" + settingUrl);
      // 画像生成
      generateQrCodeImage(settingUrl);
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      errorMessage = "Fatal error " + e.getMessage();
      writeResponse(500, errorMessage);
    } finally {
      // 終了
      if ((errorMessage == null) || (errorMessage.length() == 0)) {
        // The finally block logs one line per request: a notice when errorMessage stayed empty,
        // otherwise an error carrying the message.
        printNotice("QR code generated successfully");
      } else {
        printError("failed to generate QR code (" + errorMessage + ")");
      }
    }
  }
  /**
   * Keeps everything after "/sensor/register" in the setting URL and appends it to the external
   * sensor_setting page, followed by this server's HTTP port. For a setting URL ending in
   * /sensor/register?s=abc and port 8080, the result ends in sensor_setting?s=abc&port=8080, so
   * the kept part must already start the query string for the appended &port to form a valid
   * query.
   */
  private String createRedirectSettingUrl(String settingUrl) {
    // 初期化
    String registerPath = "/sensor/register";
    String settingQuery = settingUrl.substring(settingUrl.indexOf(registerPath) + registerPath.length(), settingUrl.length());
    int port = conf.getInteger("HTTP_CONF", "PORT");
    return "https://secure.sensor-relay.example/config/sensor_setting" + settingQuery + "&port=" + port;
  }


  //--------------------
  // 登録
  //--------------------
  public void register() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    // No nonce or agreement check is made on this page. The inner try turns any failure to render,
    // including an unusable setting value, into the result page.
    try {
      try {
        // テンプレート取得
        Template template = getTemplate("register");
        // 設定値
        String setting = request.getParameter("setting");
        template.setVariable("setting", setting);
        // デバイス番号
        String id = getId(setting);
        template.setVariable("device_number2", (id.length() >= 6) ? id.substring(0, 6) : "");
        // 表示
        template.end();
      } catch (Exception e) {
        // エラー
        if (stdout) e.printStackTrace();
        // errorMessage is set before result() so that the outer finally logs a failure even though
        // the exception is not rethrown. The result page is shown with reload and back buttons
        // turned off.
        errorMessage = "invalid setting";
        request.setParameter("error", errorMessage);
        request.setParameter("reload", "false");
        request.setParameter("back_button", "false");
        result();
      }
    } finally {
      // 終了
      if ((errorMessage == null) || (errorMessage.length() == 0)) {
        printNotice("device register screen displayed successfully");
      } else {
        printError("failed to display device register screen (" + errorMessage + ")");
      }
    }
  }


  //--------------------
  // 詳細
  //--------------------
  public void view() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // [チェック]
      if (!checkAgreement()) {
        // エラー
        index();
        return;
      }
      // 初期化
      String id = request.getParameter("id");
      // [チェック]
      if (!matchId(id)) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // 登録チェック
      DataSet idInfo = getDeviceInfo(id);
      if (idInfo == null) {
        // エラー
        writeResponse(404, "Not found");
        return;
      }
      // 名前
      String name = idInfo.getString("NAME");
      // テンプレート取得
      Template template = getTemplate("view");
      // 設定値
      template.setVariable("selected_id", id);
      // デバイス名
      template.setVariable("device_name2", (name.length() > 0) ? name : (id.length() >= 6 ? id.substring(0, 6) : ""));
      template.setVariable("device_name_inline2_" + (name.length() > 0), (name.length() > 0) ? "none" : "inline");
      template.setVariable("device_name_none2_" + (name.length() > 0), (name.length() > 0) ? "inline" : "none");
      // デバイス番号
      template.setVariable("device_number2", id.length() >= 6 ? id.substring(0, 6) : "");
      // アラート閾値
      String alertThreshold = getAlertParameter(Statics.conf, id, PARAM_INDEX_ALERT_THRESHOLD);
      // For a remote device, the threshold, its last-modified value and the notify flag come from
      // its CUSTOM setting, which readLine fills when the remote streams a threshold line.
      // last_modified is sent back with an edit so that the remote's updateThreshold can refuse an
      // edit based on an older threshold.
      long lastModified = Util.toLong(getAlertParameter(Statics.conf, id, PARAM_INDEX_ALERT_THRESHOLD_LAST_MODIFIED));
      if (alertThreshold.length() == 0) {
        alertThreshold = DEFAULT_ALERT_THRESHOLD;
      }
      // Only the exact word "disable" counts as notifications turned off; an empty field means on.
      boolean notifyDisable = getAlertParameter(Statics.conf, id, PARAM_INDEX_ALERT_NOTIFY).equals("disable");
      String[] thresholds = alertThreshold.split(",");
      int pitchMin = Util.toInteger(thresholds[0]);
      int pitchMax = Util.toInteger(thresholds[1]);
      boolean pitchWithin = thresholds[2].equals("in");
      int rollMin = Util.toInteger(thresholds[3]);
      int rollMax = Util.toInteger(thresholds[4]);
      boolean rollWithin = thresholds[5].equals("in");
      // アラート閾値セット
      template.setVariable("pitch_min", "" + pitchMin);
      template.setVariable("pitch_max", "" + pitchMax);
      template.setVariable("pitch_within", pitchWithin ? "checked" : "");
      template.setVariable("roll_min", "" + rollMin);
      template.setVariable("roll_max", "" + rollMax);
      template.setVariable("roll_within", rollWithin ? "checked" : "");
      template.setVariable("notify_disable", notifyDisable ? "checked" : "");
      // 閾値の更新日時
      template.setVariable("last_modified", "" + lastModified);
      // 表示
      template.end();
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      writeResponse(500, "Fatal error " + e.getMessage());
    }
  }
  /**
   * Reads field paramIndex of the semicolon-separated CUSTOM value in section RELAY_CONF_<id>. The
   * -1 split limit keeps trailing empty fields, so "a;;" yields three fields. A missing field or
   * any exception gives an empty string.
   */
  private static String getAlertParameter(DataSet conf, String id, int paramIndex) {
    String data = "";
    try {
      String custom = conf.getString("RELAY_CONF_" + id, "CUSTOM");
      String[] customs = custom.split(";", -1);
      data = (customs.length > paramIndex) ? customs[paramIndex] : "";
    } catch (Exception e) {
      if (stdout) e.printStackTrace();
    }
    return data;
  }
  /**
   * Replaces one field of CUSTOM and writes back three fields. An empty value starts as ";;", so
   * setting field 2 to "disable" gives ";;disable", and a following call setting field 0 to
   * "-10,10,out,-180,180,out" reads that back and gives "-10,10,out,-180,180,out;;disable". Fields
   * are split on semicolons, so the commas inside a threshold do not clash. Changes go into the
   * DataSet passed in; callers save it with SocketManager.updateConfig.
   */
  private static void setAlertParameter(DataSet conf, String id, int paramIndex, String data) {
    try {
      String custom = conf.getString("RELAY_CONF_" + id, "CUSTOM");
      if (custom.length() == 0) {
        custom = ";;";
      }
      String[] customs = custom.split(";", -1);
      if (customs.length > paramIndex) {
        customs[paramIndex] = data;
      }
      custom = customs[0] + ";" + customs[1] + ";" + customs[2];
      conf.setString("RELAY_CONF_" + id, "CUSTOM", custom);
      // Every write also blanks the separate ALERT_THRESHOLD, ALERT_THRESHOLD_LAST_MODIFIED and
      // ALERT_NOTIFY keys of the same section.
      conf.setString("RELAY_CONF_" + id, "ALERT_THRESHOLD", "");
      conf.setString("RELAY_CONF_" + id, "ALERT_THRESHOLD_LAST_MODIFIED", "");
      conf.setString("RELAY_CONF_" + id, "ALERT_NOTIFY", "");
    } catch (Exception e) {
      if (stdout) e.printStackTrace();
    }
  }


  //--------------------
  // ステータス画像
  //--------------------
  public void status_image() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // [チェック]
      if (!checkAgreement()) {
        // エラー
        writeResponse(403, "You must agree to the terms of service");
        return;
      }
      // 初期化
      String id = request.getParameter("id");
      if (id.length() > 0) {
        // パラメーターあり
        if (!matchId(id)) {
          // エラー
          writeResponse(403, "Forbidden");
          return;
        }
      } else {
        // パラメーターなし
        id = conf.getString("SERVER_CONF", "ID");
      }
      // The state stays normal only if the lookup below succeeds. Any exception, including a null
      // array when no record exists, switches it to unknown.
      String status = ANGLES_STATUS_NORMAL;
      try {
        // 最新一覧
        Object[] latestData = getAngles(id, getCurrentAnglesDate(id), -1);
        // 分岐
        status = (String)latestData[7];
        // Images exist only for the displayed states, so the one-record statuses are folded:
        // restored is shown as normal and occurred as alert.
        if (status.equals(ANGLES_STATUS_RESTORED)) {
          status = ANGLES_STATUS_NORMAL;
        } else if (status.equals(ANGLES_STATUS_OCCURRED)) {
          status = ANGLES_STATUS_ALERT;
        }
        // 更新が途絶えている場合は不明
        long latestTimestamp = ((Long)latestData[6]).longValue();
        // Element 6 is the day file's modification time, not the record's timestamp, so the state
        // becomes unknown once nothing has been appended for over 20 seconds: a file last written
        // 25 seconds ago gives 25000 > 20000.
        if ((System.currentTimeMillis() - latestTimestamp) > 20000L) {
          status = "unknown";
        }
      } catch (Exception e) {
        if (stdout) e.printStackTrace();
        status = "unknown";
      }
      // ファイル特定
      String docsDirectory = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
      // Resolves to _sensor_normal.png, _sensor_alert.png or _sensor_unknown.png in the img folder
      // next to the html folder.
      File file = new File(docsDirectory + File.separator + "img" + File.separator + "_sensor_" + status + ".png");
      // MIMEセット
      response.setContentType(SocketManager.getMimeType(file.getName()));
      response.setContentLength((int)file.length());
      // ステータス
      response.setStatus(200);
      // 画像
      InputStream ins = null;
      try {
        // 初期化
        ins = new BufferedInputStream(new FileInputStream(file));
        int count = 0;
        int readByte = -1;
        OutputStream outs = response.getOutputStream(false);
        // Copies the image one byte at a time; the BufferedInputStream keeps this from becoming
        // one file read per byte.
        while ((readByte = ins.read()) != -1) {
          outs.write(readByte);
        }
        outs.flush();
      } catch (Exception e) {
        // エラー
        if (stdout) e.printStackTrace();
        response.setStatus(500);
      } finally {
        try {
          if (ins != null) {
            ins.close();
            ins = null;
          }
        } catch (Exception e) { }
      }
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      writeResponse(500, "Fatal error " + e.getMessage());
    }
  }


  //--------------------
  // アラート閾値変更
  //--------------------
  public void threshold() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        errorMessage = "Forbidden";
        writeResponse(403, errorMessage);
        return;
      }
      // [チェック]
      if (!checkAgreement()) {
        // エラー
        index();
        return;
      }
      // 初期化
      String id = request.getParameter("id");
      // [チェック]
      if ((id.length() > 0) && !matchId(id)) {
        // エラー
        errorMessage = "Forbidden";
        writeResponse(403, errorMessage);
        return;
      }
      // A non-empty threshold may contain only digits, lowercase letters, commas and hyphens,
      // which covers values such as "-10,10,out,-180,180,in". An empty threshold passes the check
      // unchanged.
      String threshold = request.getParameter("threshold");
      // [チェック]
      if ((threshold.length() > 0) && !Util.match("^[0-9a-z,\\-]*$", threshold)) {
        // エラー
        errorMessage = "Forbidden";
        writeResponse(403, errorMessage);
        return;
      }
      // 分岐
      if (id.length() > 0) {
        // キーごと
        int port = ProxyManager.getRemoteConfigProxyPort(id);
        // -1 means no proxy port is open to that device, so nothing can be forwarded and the
        // request fails with 503.
        if (port == -1) {
          // プロキシなし
          errorMessage = "Failed to update";
          writeResponse(503, errorMessage);
          return;
        }
        // [処理]
        long lastModified = Util.toLong(request.getParameter("lastmodified"));
        // The edit is forwarded to the device's threshold_from_remote along with the last-modified
        // value the page showed, and the device applies it only if its own threshold file still
        // has that time.
        String result = getRemoteMessage("/sensor/threshold_from_remote?threshold=" + URLEncoder.encode(threshold, Util.DEFAULT_ENCODING) + "&lastmodified=" + lastModified, port, id);
        // This server's copy in the relay config is updated only after the device answers exactly
        // "Successful", and the update happens under Statics.mutex.
        if ((result != null) && result.equals("Successful")) {
          synchronized (Statics.mutex) {
            DataSet conf = SocketManager.newConfig();
            // 接続コードがない時は更新されない
            if (Statics.conf.getString("RELAY_CONF_" + id, "PHRASE_01").length() > 0) {
              // The notify flag is stored first and the threshold second. Each setAlertParameter
              // call reads the fields back from the same conf, so both changes reach the one saved
              // config. Without a PHRASE_01 value nothing is stored, yet the request still answers
              // Successful.
              setAlertParameter(conf, id, PARAM_INDEX_ALERT_NOTIFY, request.getParameter("notify").equals("disable") ? "disable" : "");
              setAlertParameter(conf, id, PARAM_INDEX_ALERT_THRESHOLD, threshold);
              if (!SocketManager.updateConfig(conf)) {
                // エラー
                errorMessage = "Failed to update";
                writeResponse(503, errorMessage);
                return;
              }
            }
          }
        } else {
          // エラー
          errorMessage = "Failed to update";
          writeResponse(503, errorMessage);
          return;
        }
      } else {
        // ローカル
        long lastModified = Util.toLong(request.getParameter("lastmodified"));
        // updateThreshold returns null on success or a message. The message is kept in
        // errorMessage for the log, while the client sees only "Failed to update".
        if ((errorMessage = updateThreshold(threshold, lastModified)) != null) {
          // エラー
          writeResponse(503, "Failed to update");
          return;
        }
      }
      // 成功
      writeResponse(200, "Successful");
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      // Any exception here, including one thrown while forwarding to the device, answers a fixed
      // text instead of the exception message.
      writeResponse(500, "Fatal error can not connect");
    } finally {
      // 終了
      if ((errorMessage == null) || (errorMessage.length() == 0)) {
        printNotice("alert threshold updated successfully");
      } else {
        printError("failed to update alert threshold (" + errorMessage + ")");
      }
    }
  }
  /**
   * Applies a threshold on this server and returns null on success or an error message. Lock order
   * is anglesMutex, then Statics.mutex; code that needs both should take them in that order.
   */
  private String updateThreshold(String threshold, long lastModified) {
    // エラーメッセージ
    String error = null;
    try {
      // 排他
      synchronized (anglesMutex) {
        // 初期化
        String id = Statics.conf.getString("SERVER_CONF", "ID");
        String anglesFlagDirPath = getAnglesFlagDirPath();
        // [処理]
        String thresholdPath = anglesFlagDirPath + File.separator + id + ".threshold";
        File thresholdFile = new File(thresholdPath);
        // A lastModified of -1 skips the version check; any other value must equal the file's
        // modification time, and File.lastModified gives 0 while the file is absent. If the page
        // showed time T and another edit has since rewritten the file, its time is no longer T and
        // this edit is refused before anything is written.
        if ((lastModified > -1) && (lastModified != thresholdFile.lastModified())) {
          // エラー
          return "Last modified of the threshold do not match";
        }
        synchronized (Statics.mutex) {
          DataSet conf = SocketManager.newConfig();
          // The config is saved before the file is touched, so a failed save leaves the file and
          // its version time unchanged.
          conf.setString("SERVER_CONF", "ALERT_THRESHOLD", threshold);
          if (!SocketManager.updateConfig(conf)) {
            // エラー
            return "failed to update alert threshold";
          }
        }
        // [処理]
        File anglesFlagDir = new File(anglesFlagDirPath);
        if (!anglesFlagDir.exists()) {
          anglesFlagDir.mkdirs();
        }
        // 書き出し
        if (!threshold.equals(IOHandler.inputTextFile(thresholdPath))) {
          IOHandler.outputTextFile(threshold, thresholdPath);
        }
        // 不要削除
        String[] names = anglesFlagDir.list();
        if ((names != null) && (names.length > 0)) {
          for (int i = 0; i < names.length; i ++) {
            // Names starting with this server's ID are kept, which keeps its own threshold file.
            if ((!names[i].startsWith(id)) && names[i].endsWith(".threshold")) {
              String path = anglesFlagDirPath + File.separator + names[i];
              new File(path).delete();
            }
          }
        }
      }
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      error = e.getMessage();
    }
    return error;
  }

  //--------------------
  // ステータスチェック
  //--------------------
  public static String checkAnglesStatus(Object[] latestData) {
    // 初期化
    String status = ANGLES_STATUS_NORMAL;
    // Works out the status of the record in latestData, where indexes 2 and 3 hold pitch and roll
    // as Float or String, by comparing it with SERVER_CONF ALERT_THRESHOLD and the previous status
    // in the status file. With no threshold configured it returns normal and leaves the file
    // alone; on an error it returns the status reached so far.
    try {
      // アラート閾値
      String alertThreshold = Statics.conf.getString("SERVER_CONF", "ALERT_THRESHOLD");
      if (alertThreshold.length() > 0) {
        // アラートの様子を取得
        float basePitch = (latestData[2] instanceof String) ? Util.toFloat((String)latestData[2]) : ((Float)latestData[2]).floatValue();
        float baseRoll = (latestData[3] instanceof String) ? Util.toFloat((String)latestData[3]) : ((Float)latestData[3]).floatValue();
        int c1 = 0;
        int c2 = 0;
        // 閾値
        String[] thresholds = alertThreshold.split(",");
        int pitchMin = Util.toInteger(thresholds[0]);
        int pitchMax = Util.toInteger(thresholds[1]);
        boolean pitchWithin = thresholds[2].equals("in");
        int rollMin = Util.toInteger(thresholds[3]);
        int rollMax = Util.toInteger(thresholds[4]);
        boolean rollWithin = thresholds[5].equals("in");
        // ステータス
        String statusPath = getAnglesDirPath() + ".status";
        File statusFile = new File(statusPath);
        String oldStatus = statusFile.exists() ? IOHandler.inputTextFile(statusPath) : ANGLES_STATUS_NORMAL;
        // 判定
        if (pitchWithin) {
          if ((pitchMin <= basePitch) && (pitchMax >= basePitch)) {
            c1 = 1;
          }
        } else {
          if ((pitchMin <= basePitch) && (pitchMax >= basePitch)) {
          } else {
            c1 = 1;
          }
        }
        if (rollWithin) {
          if ((rollMin <= baseRoll) && (rollMax >= baseRoll)) {
            c2 = 1;
          }
        } else {
          if ((rollMin <= baseRoll) && (rollMax >= baseRoll)) {
          } else {
            c2 = 1;
          }
        }
        // Transitions: from normal, an alarm gives occurred, and a further alarm gives alert; the
        // first calm value after that gives restored, and the next one gives normal. An alarm
        // right after restored gives occurred again.
        if ((c1 == 0) && (c2 == 0)) {
          status = (oldStatus.equals(ANGLES_STATUS_ALERT) || oldStatus.equals(ANGLES_STATUS_OCCURRED)) ? ANGLES_STATUS_RESTORED : ANGLES_STATUS_NORMAL;
        } else {
          status = (oldStatus.equals(ANGLES_STATUS_NORMAL) || oldStatus.equals(ANGLES_STATUS_RESTORED)) ? ANGLES_STATUS_OCCURRED : ANGLES_STATUS_ALERT;
        }
        // ステータスが変わる
        if (!status.equals(oldStatus)) {
          IOHandler.outputTextFile(status, statusFile.getPath());
        }
      }
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
    }
    return status;
  }


  //--------------------
  // リモートから閾値を更新
  //--------------------
  public void threshold_from_remote() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    int count = 0;
    String remoteId = null;
    // Runs on the device when threshold on another server forwards an edit. authorizedRemote must
    // name the calling server, otherwise the answer is 401.
    try {
      // レスポンス指定
      response.setMinimumHeader(true);
      // 認証
      remoteId = authorizedRemote();
      if (null == remoteId) {
        // 認証エラー
        errorMessage = "Invalid remote request key";
        writeResponse(401, errorMessage);
        return;
      }
      // 初期化
      String threshold = request.getParameter("threshold");
      // [チェック]
      if ((threshold.length() > 0) && !Util.match("^[0-9a-z,\\-]*$", threshold)) {
        // エラー
        errorMessage = "Forbidden";
        writeResponse(403, errorMessage);
        return;
      }
      // [処理]
      long lastModified = Util.toLong(request.getParameter("lastmodified"));
      // The caller's lastmodified goes into the version check. An edit based on an older threshold
      // file answers 503 with the mismatch text, and threshold on the caller then reports "Failed
      // to update".
      if ((errorMessage = updateThreshold(threshold, lastModified)) != null) {
        // エラー
        writeResponse(503, errorMessage);
        return;
      }
      // 成功
      writeResponse(200, "Successful");
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      errorMessage = "Fatal error " + e.getMessage();
      writeResponse(500, errorMessage);
    } finally {
      // 終了
      if ((errorMessage == null) || (errorMessage.length() == 0)) {
        printNotice("[" + Statics.idPrefix(remoteId) + "] alert threshold updated successfully");
      } else {
        printError("[" + Statics.idPrefix(remoteId) + "] failed to update alert threshold (" + errorMessage + ")");
      }
    }
  }


  //--------------------
  // 角度情報
  //--------------------
  public void angles() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    try {
      // [チェック]
      if (!checkNonce()) {
        // エラー
        writeResponse(403, "Forbidden");
        return;
      }
      // [チェック]
      if (!checkAgreement()) {
        // エラー
        writeResponse(403, "You must agree to the terms of service");
        return;
      }
      // 排他
      if (null == anglesUpdateManager) {
        synchronized (AnglesUpdateManager.class) {
          // 一応再チェック
          if (null == anglesUpdateManager) {
            String docsDirectory = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
            // The base is the canonical parent of the documents directory, the same base
            // getAnglesDirPath uses.
            File baseDir = new File(docsDirectory + File.separator + ".." + File.separator);
            String baseDirPath = baseDir.getCanonicalPath();
            // 起動
            anglesUpdateManager = new AnglesUpdateManager(baseDirPath);
            anglesUpdateManager.start();
          }
        }
      }
      // 初期化
      String id = request.getParameter("id");
      if (id.length() > 0) {
        // パラメーターあり
        if (!matchId(id)) {
          // エラー
          writeResponse(403, "Forbidden");
          return;
        }
      } else {
        // パラメーターなし
        id = conf.getString("SERVER_CONF", "ID");
      }
      // 一覧
      String anglesInfo = "   ";
      // 排他
      synchronized (anglesMutex) {
        // 最新一覧
        Object[] latestData = getAngles(id, getCurrentAnglesDate(id), -1);
        // The answer stays three spaces when there is no record or the day file has not changed
        // for 20 seconds. Otherwise it is timestamp, yaw, pitch and roll separated by single
        // spaces.
        if ((null != latestData) && ((System.currentTimeMillis() - ((Long)latestData[6]).longValue()) <= 20000L)) {
          anglesInfo = "" + ((Long)latestData[0]).longValue() + " " + ((Float)latestData[1]).floatValue() + " " + ((Float)latestData[2]).floatValue() + " " + ((Float)latestData[3]).floatValue();
        }
      }
      // レスポンス
      writeResponse(200, anglesInfo);
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      writeResponse(500, "Fatal error " + e.getMessage());
    }
  }


  //--------------------
  // 角度更新マネージャー
  //--------------------
  private static class AnglesUpdateManager extends Thread {
    // パス
    private String baseDirPath = null;

    //----------
    // コンストラクター
    //----------
    public AnglesUpdateManager(String baseDirPath) {
      // The manager is a daemon thread, so it does not keep the process alive; baseDirPath is
      // handed to each AnglesUpdater it starts.
      setDaemon(true);
      this.baseDirPath = baseDirPath;
      printNotice("AnglesUpdateManager NEW");
    }

    //----------
    // 実行
    //----------
    public void run() {
      // Each cycle reconciles the running updaters with the relays SocketManager lists as
      // connected, then waits on anglesUpdaterList for up to five seconds; a notify on that map
      // ends the wait early.
      printNotice("AnglesUpdateManager START");
      // On shutdown the date caches and the updater map are cleared and the field is set back to
      // null before the loop ends.
      do {
        // [チェック]
        if (Statics.shutdown) {
          // シャットダウン
          printNotice("AnglesUpdateManager SHUTDOWN");
          // 排他
          synchronized (anglesMutex) {
            // リストをクリア
            currentAnglesDateList.clear();
            oldAnglesDateList.clear();
          }
          // 排他
          synchronized (anglesUpdaterList) {
            // リストを通知チェックを破棄
            anglesUpdaterList.clear();
          }
          // 解除
          anglesUpdateManager = null;
          // 中断
          break;
        }
        // 差分更新
        synchronized (anglesUpdaterList) {
          // いったんすべてのIDを削除候補としてメモリーしておく
          List deleteIdList = new ArrayList();
          // Every known ID starts as a deletion candidate; IDs still connected are nulled out in
          // that list below, and whatever remains is stopped. With A and B connected and updaters
          // running for A and C, B gets a new updater, A is kept, and C is stopped and removed.
          for (String id : (Set<String>)anglesUpdaterList.keySet()) {
            deleteIdList.add(id);
          }
          // 接続中の中継情報
          List recvRelayInfoList = SocketManager.getRecvRelayInfoList(false);
          for (int i = 0; i < recvRelayInfoList.size(); i ++) {
            // 初期化
            DataSet idInfo = (DataSet)recvRelayInfoList.get(i);
            String id = idInfo.getString("RECV_ID");
            // 確認
            Object object = anglesUpdaterList.get(id);
            // A relay seen for the first time gets its own updater thread, registered in the map
            // so the next cycle keeps it.
            if (null == object) {
              // 開始
              AnglesUpdater updater = new AnglesUpdater(baseDirPath, id);
              updater.start();
              // 通知チェックに追加
              anglesUpdaterList.put(id, updater);
            } else {
              // すでに更新中なので削除しない
              for (int j = 0; j < deleteIdList.size(); j ++) {
                if (id.equals(deleteIdList.get(j))) {
                  // nullにする
                  deleteIdList.set(j, null);
                }
              }
            }
          }
          // 接続が切れたIDの更新を停止
          for (int i = 0; i < deleteIdList.size(); i ++) {
            // キー削除
            String id = (String)deleteIdList.get(i);
            // [チェック]
            if (id != null) {
              // ID
              AnglesUpdater updater = (AnglesUpdater)anglesUpdaterList.remove(id);
              // [チェック]
              if (updater != null) {
                // 切断
                updater.stoped();
              }
            }
          }
          // wait releases the map's monitor while idle, so other threads can use the map during
          // the pause.
          try {
            // 待機
            anglesUpdaterList.wait(5000);
          } catch (Exception e) {
            // エラー
            if (stdout) e.printStackTrace();
          }
        }
      } while (true);
      printNotice("AnglesUpdateManager END");
    }
  }


  //--------------------
  // 角度更新処理
  //--------------------
  private static class AnglesUpdater extends Thread {
    // パス
    private String baseDirPath = null;
    // ID
    private String id = null;
    // 通知停止
    private boolean stoped = false;

    //----------
    // コンストラクター
    //----------
    public AnglesUpdater(String baseDirPath, String id) {
      setDaemon(true);
      this.baseDirPath = baseDirPath;
      this.id = id;
      this.stoped = stoped;
      printNotice("[" + Statics.idPrefix(id) + "] AnglesUpdater NEW");
    }

    //----------
    // 実行
    //----------
    public void run() {
      // stoped starts false and stoped() sets it; the loop checks it only between fetches, so a
      // stopped updater ends after its current request returns.
      printNotice("[" + Statics.idPrefix(id) + "] AnglesUpdater START");
      do {
        // [チェック]
        if (Statics.shutdown) {
          // シャットダウン
          printNotice("[" + Statics.idPrefix(id) + "] AnglesUpdater SHUTDOWN");
          // 中断
          break;
        }
        // [チェック]
        if (stoped) {
          // 中断
          break;
        }
        // エラーメッセージ
        String error = null;
        try {
          // ログ
          printNotice("[" + Statics.idPrefix(id) + "] AnglesUpdater GET");
          // [取得]
          String selfId = Statics.conf.getString("SERVER_CONF", "ID");
          // Requests this server's records from relay id through its angles_from_remote endpoint,
          // passing selfId as the id there, so the relay keeps its cursor files under this
          // server's ID. The updater itself is passed along, and readLine handles lines in the
          // format that endpoint writes.
          error = ConfigLogic.getRemoteFile("/sensor/angles_from_remote?id=" + selfId, id, this);
          // A normal return loops straight into a new request, which resumes from the relay's
          // saved cursor; only an error waits five seconds before retrying.
          if (error != null) {
            throw new IOException(error);
          }
        } catch (Exception e) {
          // エラー
          if (stdout) e.printStackTrace();
          printError("[" + Statics.idPrefix(id) + "] AnglesUpdater ERROR " + error);
          try {
            // 待機
            Thread.currentThread().sleep(5000);
          } catch (Exception ie) {
            // エラー
            if (stdout) ie.printStackTrace();
          }
        }
      } while (true);
      printNotice("[" + Statics.idPrefix(id) + "] AnglesUpdater END");
    }

    //----------
    // 通知停止
    //----------
    public void stoped() {
      // フラグを立てる
      stoped = true;
    }

    //----------
    // 読み込み
    //----------
    public void readLine(String line) throws IOException {
      // [チェック]
      if (line.length() == 0) {
        // None
        return;
      }
      // [チェック]
      if (line.startsWith(ALERT_THRESHOLD_PREFIX)) {
        // 閾値の情報
        String value = line.substring(ALERT_THRESHOLD_PREFIX.length(), line.length());
        // For a line "t:-10,10,out,-180,180,out\t5000", value is everything after the prefix, the
        // threshold is the part before the tab, and 5000 is the relay's threshold file time after
        // it.
        long lastModified = Util.toLong(value.substring(value.indexOf("\t") + 1, value.length()));
        String alertThreshold = value.substring(0, value.indexOf("\t"));
        // The relay's threshold and file time are kept in this server's copy of the relay config,
        // under Statics.mutex, and only when the relay has a PHRASE_01 value. In every case the
        // line is consumed and not treated as an angle record.
        synchronized (Statics.mutex) {
          DataSet conf = SocketManager.newConfig();
          // 接続コードがない時は更新されない
          if (Statics.conf.getString("RELAY_CONF_" + id, "PHRASE_01").length() > 0) {
            setAlertParameter(conf, id, PARAM_INDEX_ALERT_THRESHOLD, alertThreshold);
            setAlertParameter(conf, id, PARAM_INDEX_ALERT_THRESHOLD_LAST_MODIFIED, "" + lastModified);
            if (!SocketManager.updateConfig(conf)) {
              // エラー
              printError("[" + Statics.idPrefix(id) + "] Failed to update threshold");
            }
          }
        }
        // 処理終了
        return;
      }
      // Angle record lines begin with a 13-digit millisecond timestamp; its GMT day key picks the
      // day file the line is appended to.
      long timestamp = 0;
      // 排他
      synchronized (anglesMutex) {
        RandomAccessFile raf = null;
        try {
          // 初期化
          timestamp = Util.toLong(line.substring(0, 13));
          // A line is appended only when its timestamp is newer than the last record already
          // stored for that day. angles_from_remote may resend the last sent record or a whole
          // day, and this check drops those repeats, along with any older line arriving late.
          String date = Util.formatDate(timestamp, "GMT").substring(0, 8);
          // 検索
          Object[] angles = getAngles(id, date, -1);
          // [チェック]
          if ((null == angles) || (((Long)angles[0]).longValue() < timestamp)) {
            // 初期化
            String yearPath = date.substring(0, 4);
            String yearDirPath = getAnglesDirPath() + File.separator + id + File.separator + yearPath;
            File yearDir = new File(yearDirPath);
            if (!yearDir.exists()) {
              yearDir.mkdirs();
            }
            // Layout is angles/<relay id>/<year>/<day key>.txt, the path getAngles reads; the year
            // folder is created on the first record of a new year.
            String anglePath = yearDirPath + File.separator + date + ".txt";
            // 追記
            raf = new RandomAccessFile(anglePath, "rw");
            // 最後に移動
            raf.seek(raf.length());
            // 書き込み
            raf.writeBytes(line + "\r\n");
            // クローズ
            raf.close();
          } else {
            // 記録済みのため通知しない
            return;
          }
        } catch (Exception e) {
          // エラー
          if (stdout) e.printStackTrace();
        } finally {
          try {
            // クローズ
            if (raf != null) {
              raf.close();
              raf = null;
            }
          } catch (Exception e) {
            // エラー
            e.printStackTrace();
          }
        }
        // Only a newly stored line gets this far, because repeats returned above. A notification
        // is queued when notify is not disabled, the record is under an hour old, and its last
        // character is the first letter of restored or occurred. If the timestamp failed to parse
        // it stays 0, so the age test fails and nothing is queued.
        try {
          if (!getAlertParameter(Statics.conf, id, PARAM_INDEX_ALERT_NOTIFY).equals("disable") && ((System.currentTimeMillis() - timestamp) < (60 * 60 * 1000))) {
            String value = line.substring(line.length() - 1, line.length());
            String status = (ANGLES_STATUS_RESTORED.startsWith(value)) ? ANGLES_STATUS_RESTORED : ((ANGLES_STATUS_OCCURRED.startsWith(value)) ? ANGLES_STATUS_OCCURRED : "");
            // 即時通知
            if (status.length() > 0) {
              // 初期化
              String name = Statics.conf.getString("RELAY_CONF_" + id, "NAME");
              // Without a configured name, the part of the ID before "$" is used as the name.
              if (name.length() == 0) {
                name = id.substring(0, id.indexOf("$"));
              }
              // 通知
              Statics.servers.add(new SoundNotification(name, timestamp, status, id));
            }
          }
        } catch (Exception e) {
          // エラー
          e.printStackTrace();
        }
      }
    }
  }


  //----------
  // 音声通知
  //----------
  public static class SoundNotification extends Task {
    // MainActivity#soundNotification
    private String name;
    private long timestamp;
    private String status;
    private String id;
  
    //----------
    // コンストラクター
    //----------
    public SoundNotification(String name, long timestamp, String status, String id) {
      this.name = name;
      this.timestamp = timestamp;
      this.status = status;
      this.id = id;
    }
  
    //----------
    // 実行
    //----------
    public void execute() {
      // The activity class is looked up by name at run time, so this code loads without it. When
      // that class is absent, the ClassNotFoundException is caught and the notification is
      // dropped.
      try {
        Class main = Class.forName("ralvovan.spsensor.MainActivity");
        // The target signature is soundNotification(String, Long, String, String), which is why
        // the timestamp is passed boxed as a Long.
        Method method = main.getMethod("soundNotification", new Class[] { String.class, Long.class, String.class, String.class });
        method.invoke(this, new Object[] {
          name,
          new Long(timestamp),
          status,
          id
        });
      } catch (Exception e) {
        // エラー
        if (Statics.stdout) e.printStackTrace();
      }
    }
  }


  //--------------------
  // リモートから角度情報を取得
  //--------------------
  public void angles_from_remote() throws Exception {
    // エラーメッセージ
    String errorMessage = "";
    int count = 0;
    String remoteId = null;
    // Streams this server's records to an authorized caller. The id parameter names the caller's
    // cursor: <id>.date and <id>.index in the flag directory hold the day and index of the last
    // record sent, and <id>.threshold marks that the current threshold has already been sent.
    try {
      // レスポンス指定
      response.setMinimumHeader(true);
      // 認証
      remoteId = authorizedRemote();
      if (null == remoteId) {
        // 認証エラー
        errorMessage = "Invalid remote request key";
        writeResponse(401, errorMessage);
        return;
      }
      // 初期化
      String id = request.getParameter("id");
      String selfId = Statics.conf.getString("SERVER_CONF", "ID");
      // [チェック]
      File flagDir = new File(getAnglesFlagDirPath());
      // The cursor files are named after the caller's id, so the resolved path must stay inside
      // the flag directory; an id such as "../x" resolves outside it and gets 403.
      if (!isInsideDir(flagDir, new File(flagDir, id + ".date"))) {
        // エラー
        errorMessage = "Forbidden";
        writeResponse(403, errorMessage);
        return;
      }
      // レスポンス
      response.setStatus(200);
      OutputStream outs = response.getOutputStream(false);
      // 送信中の日付
      String date = null;
      // フラグディレクトリ
      String anglesFlagDirPath = getAnglesFlagDirPath();
      // [処理]
      File anglesFlagDir = new File(anglesFlagDirPath);
      if (!anglesFlagDir.exists()) {
        anglesFlagDir.mkdirs();
      }
      // フラグパス
      String dateFlagPath = anglesFlagDirPath + File.separator + id + ".date";
      // Without a saved position, sending starts from the oldest day stored for this server, or
      // from today when none is stored.
      date = (new File(dateFlagPath)).exists() ? IOHandler.inputTextFile(dateFlagPath) : getOldAnglesDate(selfId);
      date = (null != date) ? date : Util.formatDate(System.currentTimeMillis(), "GMT").substring(0, 8);
      // インデックスパス
      String indexFlagPath = anglesFlagDirPath + File.separator + id + ".index";
      // The saved index is the last record already sent, so a new stream sends that record once
      // more, and readLine on the caller drops it as not newer.
      int index = ((new File(indexFlagPath)).exists() ? Util.toInteger(IOHandler.inputTextFile(indexFlagPath)) : 0);
      // 閾値フラグ
      String thresFlagPath = anglesFlagDirPath + File.separator + id + ".threshold";
      File thresFlagFile = new File(thresFlagPath);
      String thresBasePath = anglesFlagDirPath + File.separator + selfId + ".threshold";
      File thresBaseFile = new File(thresBasePath);
      // アラート閾値
      String alertThreshold = Statics.conf.getString("SERVER_CONF", "ALERT_THRESHOLD");
      // 待ち時間計算（データ送信ごとにリセット）
      int wait = 20 * 1000;
      // The stream runs until 20 seconds pass without a record being sent. Each sent record resets
      // wait and each loop subtracts its own elapsed time; day steps and keepalive lines do not
      // reset it.
      do {
        // 待機時間
        int sleepTime = 1000;
        // 開始時刻
        long start = System.currentTimeMillis();
        // 現在の日付
        String currentDate = Util.formatDate(start, "GMT").substring(0, 8);
        // What is to be sent is gathered under the lock and written after it, so a slow remote
        // doesn't hold up the other users of anglesMutex.
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        // 排他
        synchronized (anglesMutex) {
          // 角度情報一覧
          Object[] angles = getAngles(selfId, date, index);
          // [チェック]
          if (null != angles) {
            // A record under a minute old is sent on its own and the index moves to the next one,
            // with a 5 ms pause so that a backlog drains quickly.
            if ((start - ((Long)angles[0]).longValue()) < (60 * 1000)) {
              // 内容
              String content = (String)angles[5];
              IOHandler.write(pending, content + "\r\n");
              // フラグ更新
              IOHandler.outputTextFile(date, dateFlagPath);
              IOHandler.outputTextFile("" + index, indexFlagPath);
              // 待ち時間を指定
              sleepTime = 5;
              wait = 20 * 1000;
              // インデックスを加算
              index ++;
            } else {
              // 古いデータはその日の分をまとめて送信
              String year = date.substring(0, 4);
              // An older record makes the whole day file go out at once, from its start even if
              // part of it was sent before, and the index is then set past its last record. A
              // 410-byte file holds ten 41-byte records, so index 9 is saved and index 10 is used
              // next.
              String yearDirPath = getAnglesDirPath() + File.separator + selfId + File.separator + year;
              String content = IOHandler.inputTextFile(yearDirPath + File.separator + date + ".txt");
              IOHandler.write(pending, content);
              // インデックスを設定
              index = (content.length() / ANGLES_INFO_LENGTH) - 1;
              // フラグ更新
              IOHandler.outputTextFile(date, dateFlagPath);
              IOHandler.outputTextFile("" + index, indexFlagPath);
              // 待ち時間を指定
              sleepTime = 5;
              wait = 20 * 1000;
              // インデックスを加算
              index ++;
            }
          } else if (date.compareTo(currentDate) < 0) {
            // 日付を加算
            date = Util.formatDate(Util.parseDate(date + "000000", "GMT") + (24 * 60 * 60 * 1000), "GMT").substring(0, 8);
            // インデックスを初期化
            index = 0;
            // フラグ更新
            IOHandler.outputTextFile(date, dateFlagPath);
            // When the cursor has passed the end of an earlier day, or that day has no file, the
            // date steps forward one day at index 0. This branch keeps the 1000 ms sleep, so each
            // skipped day costs about a second.
            IOHandler.outputTextFile("" + index, indexFlagPath);
          } else {
            // Caught up with today: an empty line goes out as a keepalive and polling continues
            // every 100 ms.
            IOHandler.write(pending, "\r\n");
            sleepTime = 100;
          }
          // [チェック]
          if (thresBaseFile.exists() && !thresFlagFile.exists()) {
            // アラート閾値
            String line = IOHandler.inputTextFile(thresBasePath);
            // The threshold line carries this server's threshold file time, which the caller
            // stores and later sends back as lastmodified. Creating the marker stops repeats until
            // updateThreshold deletes it.
            long lastModified = thresBaseFile.lastModified();
            IOHandler.write(pending, ALERT_THRESHOLD_PREFIX + line + "\t" + lastModified + "\r\n");
            thresFlagFile.createNewFile();
          }
        }
        pending.writeTo(outs);
        outs.flush();
        try {
          // 待機
          Thread.currentThread().sleep(sleepTime);
        } catch (Exception e) {
          if (stdout) e.printStackTrace();
        }
        wait -= System.currentTimeMillis() - start;
      } while (wait > 0);
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
      errorMessage = "Fatal error " + e.getMessage();
      writeResponse(500, errorMessage);
    } finally {
      // 終了
      if ((errorMessage == null) || (errorMessage.length() == 0)) {
        printNotice("[" + Statics.idPrefix(remoteId) + "] angles retrieved successfully");
      } else {
        printError("[" + Statics.idPrefix(remoteId) + "] failed to retrieve angles (" + errorMessage + ")");
      }
    }
  }


  //--------------------
  // イベントリストの取得
  //--------------------
  private static List getEvents(String id, long last, int limit) {
    // データ一覧
    final List events = new ArrayList();
    // 上限値
    if (limit <= 0) {
      limit = ANGLES_HISTORY_PER_PAGE;
    }
    // Walks records newest first, starting at the last record of the newest day or, when paging,
    // of the day that holds last. Each step moves to the previous record and crosses to the
    // previous day after record 0 or when a day has no file. After seven such day steps, or once
    // limit events are collected, the walk stops; an error returns whatever was collected.
    try {
      // 日付を取得
      String date = (last != -1) ? Util.formatDate(last, "GMT").substring(0, 8) : getCurrentAnglesDate(id);
      // データ
      int count = 0;
      int index = -1;
      // 最終の通知日時
      long lastTimestamp = 0L;
      String lastStatus = "";
      do {
        // 初期化
        Object[] angles = getAngles(id, date, index);
        // [チェック]
        if (null == angles) {
          // 日付を減算
          date = Util.formatDate(Util.parseDate(date + "000000", "GMT") - (24 * 60 * 60 * 1000), "GMT").substring(0, 8);
          // インデックスを設定
          index = -1;
          // 保持期間分さかのぼったら終了
          count ++;
          if (count == ANGLES_RETENTION_PERIOD) {
            // 中断
            break;
          }
          continue;
        }
        // 初期化
        long tmpTimestamp = ((Long)angles[0]).longValue();
        float yaw = ((Float)angles[1]).floatValue();
        float pitch = ((Float)angles[2]).floatValue();
        float roll = ((Float)angles[3]).floatValue();
        int tmpIndex = ((Integer)angles[4]).intValue();
        // 条件をチェック
        if ((last != -1) && (last <= tmpTimestamp)) {
          // インデックスの代入
          index = (tmpIndex - 1);
          if (index == -1) {
            // 日付を減算
            date = Util.formatDate(Util.parseDate(date + "000000", "GMT") - (24 * 60 * 60 * 1000), "GMT").substring(0, 8);
            // 保持期間分さかのぼったら終了
            count ++;
            if (count == ANGLES_RETENTION_PERIOD) {
              // 中断
              break;
            }
          }
          // 次へ
          continue;
        }
        // 状態
        String status = (String)angles[7];
        // A record with the same status as the last returned event and less than a minute older
        // than it is skipped, so a steady state shows about once a minute. The window is measured
        // from the last returned event, not from the last record seen: after a normal event at
        // time T, a normal record at T minus 30 s is skipped and one at T minus 70 s is returned.
        if (ANGLES_STATUS_NORMAL.startsWith(status)) {
          status = ANGLES_STATUS_NORMAL;
        } else if (ANGLES_STATUS_RESTORED.startsWith(status)) {
          status = ANGLES_STATUS_RESTORED;
        } else if (ANGLES_STATUS_ALERT.startsWith(status)) {
          status = ANGLES_STATUS_ALERT;
        } else if (ANGLES_STATUS_OCCURRED.startsWith(status)) {
          status = ANGLES_STATUS_OCCURRED;
        }
        // 同じ状態を1分以内は表示しないように
        if (lastStatus.equals(status) && ((lastTimestamp - tmpTimestamp) < (60 * 1000))) {
          // インデックスの代入
          index = (tmpIndex - 1);
          if (index == -1) {
            // 日付を減算
            date = Util.formatDate(Util.parseDate(date + "000000", "GMT") - (24 * 60 * 60 * 1000), "GMT").substring(0, 8);
            // 保持期間分さかのぼったら終了
            count ++;
            if (count == ANGLES_RETENTION_PERIOD) {
              // 中断
              break;
            }
          }
          // 次へ
          continue;
        }
        // 格納
        DataSet event = new DataSet();
        // The timestamp stays numeric, while the angles are stored as their string forms.
        event.setLong("timestamp", tmpTimestamp);
        event.setString("yaw", "" + yaw);
        event.setString("pitch", "" + pitch);
        event.setString("roll", "" + roll);
        event.setString("status", status);
        events.add(event);
        // 次の位置と最終の状態を記録
        index = (tmpIndex - 1);
        lastTimestamp = tmpTimestamp;
        lastStatus = status;
        if (index == -1) {
          // 日付を減算
          date = Util.formatDate(Util.parseDate(date + "000000", "GMT") - (24 * 60 * 60 * 1000), "GMT").substring(0, 8);
          // 保持期間分さかのぼったら終了
          count ++;
          if (count == ANGLES_RETENTION_PERIOD) {
            // 中断
            break;
          }
        }
        // 上限に達したら終了
        if (events.size() >= limit) {
          // 中断
          break;
        }
      } while (true);
    } catch (Exception e) {
      // エラー
      if (stdout) e.printStackTrace();
    }
    return events;
  }


  //--------------------
  // 角度情報のディレクトリパスを取得
  //--------------------
  private static String getAnglesDirPath() throws IOException {
    // Resolves to the canonical parent of the documents directory plus "angles". The separator
    // check avoids a doubled separator when the canonical path is a root that already ends in one.
    String docsDirectory = Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
    File baseDir = new File(docsDirectory + File.separator + ".." + File.separator);
    String basePath = baseDir.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    return basePath + "angles";
  }


  //--------------------
  // 角度情報のフラグディレクトリパスを取得
  //--------------------
  private static String getAnglesFlagDirPath() throws IOException {
    // A sibling "angles-flag" directory, so cursor, marker and threshold files stay outside the
    // per-device record tree that deleteExpiredAngles scans.
    return getAnglesDirPath() + "-flag";
  }

  //--------------------
  // ディレクトリ内のパスか確認
  //--------------------
  private static boolean isInsideDir(File dir, File file) throws IOException {
    // Adding the separator before the prefix test stops a sibling such as angles-flagX from
    // passing as a path inside angles-flag.
    String dirPath = dir.getCanonicalPath();
    if (!dirPath.endsWith(File.separator)) {
      dirPath += File.separator;
    }
    return file.getCanonicalPath().startsWith(dirPath);
  }


  //--------------------
  // 現在の角度情報の最終日時を取得
  //--------------------
  private static String getCurrentAnglesDate(String id) {
    // 排他
    synchronized (anglesMutex) {
      // Returns the newest day key that has a file for id, or null when none exists. A cached key
      // is used only while it equals today's key, so until today's file exists every call rescans
      // the folders, and each rescan first runs deleteExpiredAngles.
      try {
        // キャッシュチェック
        String dat = (String)currentAnglesDateList.get(id);
        if (null != dat) {
          // 現在の日付け
          String today = Util.formatDate(System.currentTimeMillis(), "GMT").substring(0, 8);
          // 古いデータの確認
          dat = (today.equals(dat)) ? dat : null;
        }
        // [チェック]
        if (null != dat) {
          // 戻す
          return dat;
        }
        // 期限切れを削除
        deleteExpiredAngles();
        // ベースパス
        String anglesDirPath = getAnglesDirPath();
        // IDディレクトリ
        String idDirPath = anglesDirPath + File.separator + id;
        File idDir = new File(idDirPath);
        String[] years = idDir.list();
        if ((null == years) || (years.length == 0)) {
          return null;
        }
        // Sorted year names are walked from the newest; an empty year folder is skipped and the
        // next older one tried.
        years = Util.sort(years);
        for (int i = 0; i < years.length; i ++) {
          // 初期化
          String year = years[years.length - 1 - i];
          // ファイル
          String yearPath = idDirPath + File.separator + year;
          File yearDir = new File(yearPath);
          // 配列
          String[] dates = yearDir.list();
          if ((null == dates) || (dates.length == 0)) {
            continue;
          }
          // ソート
          dates = Util.sort(dates);
          // 最終
          dat = dates[dates.length - 1].substring(0, 8);
          // キャッシュセット
          currentAnglesDateList.put(id, dat);
          // 戻す
          return dat;
        }
      } catch (Exception e) {
        // エラー
        if (stdout) e.printStackTrace();
      }
    }
    return null;
  }


  //--------------------
  // 繰り越し角度情報の最初の日時を取得
  //--------------------
  private static String getOldAnglesDate(String id) {
    // 排他
    synchronized (anglesMutex) {
      // Mirrors getCurrentAnglesDate for the oldest day key, walking years in ascending order and
      // taking the first file of the first non-empty year. The cache entry counts only while the
      // oldest day is today, that is, when no older day is stored.
      try {
        // キャッシュチェック
        String dat = (String)oldAnglesDateList.get(id);
        if (null != dat) {
          // 現在の日付け
          String today = Util.formatDate(System.currentTimeMillis(), "GMT").substring(0, 8);
          // 古いデータの確認
          dat = (today.equals(dat)) ? dat : null;
        }
        // [チェック]
        if (null != dat) {
          // 戻す
          return dat;
        }
        // 期限切れを削除
        deleteExpiredAngles();
        // ベースパス
        String anglesDirPath = getAnglesDirPath();
        // IDディレクトリ
        String idDirPath = anglesDirPath + File.separator + id;
        File idDir = new File(idDirPath);
        String[] years = idDir.list();
        if ((null == years) || (years.length == 0)) {
          return null;
        }
        years = Util.sort(years);
        for (int i = 0; i < years.length; i ++) {
          // 初期化
          String year = years[i];
          // ファイル
          String yearPath = idDirPath + File.separator + year;
          File yearDir = new File(yearPath);
          // 配列
          String[] dates = yearDir.list();
          if ((null == dates) || (dates.length == 0)) {
            continue;
          }
          // 昇順へソート
          dates = Util.sort(dates);
          // 最初
          dat = dates[0].substring(0, 8);
          // キャッシュセット
          oldAnglesDateList.put(id, dat);
          // 戻す
          return dat;
        }
      } catch (Exception e) {
        // エラー
        if (stdout) e.printStackTrace();
      }
    }
    return null;
  }


  //--------------------
  // 角度情報
  //--------------------
  private static Object[] getAngles(String id, String date, int index) {
    // 排他
    synchronized (anglesMutex) {
      // Reads one 41-byte record: 39 characters of tab-separated timestamp, yaw, pitch, roll and
      // optional status letter, then CRLF. Index n starts at byte 41 × n, and -1 means the last
      // record at length - 41; for a 410-byte file, -1 reads bytes 369 to 407 and reports index 9.
      RandomAccessFile raf = null;
      try {
        // 初期化
        String year = date.substring(0, 4);
        // ファイル
        String yearDirPath = getAnglesDirPath() + File.separator + id + File.separator + year;
        String anglePath = yearDirPath + File.separator + date + ".txt";
        File angleFile = new File(anglePath);
        if (!angleFile.exists()) {
          // 存在しない
          return null;
        }
        // オープン
        raf = new RandomAccessFile(anglePath, "r");
        // -1 は最終行、それ以外は指定行
        long location = (index == -1) ? (raf.length() - ANGLES_INFO_LENGTH) : (ANGLES_INFO_LENGTH * index);
        raf.seek(location);
        // 読み込み
        byte[] line = new byte[ANGLES_INFO_LENGTH - 2];
        // An index past the end leaves the buffer as zero bytes, which split into a single token,
        // so reading token[1] throws and the method returns null. An empty file seeks to -41 and
        // fails the same way.
        raf.read(line);
        // 分解
        String data = new String(line, 0, line.length, Util.DEFAULT_ENCODING);
        String[] token = data.split("\t");
        // Result layout used by every caller: 0 timestamp as Long, 1 to 3 yaw, pitch and roll as
        // Float, 4 the record index as Integer, 5 the raw 39-character line, 6 the day file's
        // modification time as Long, 7 the expanded status.
        long timestamp = Util.toLong(token[0]);
        float yaw = Util.toFloat(token[1]);
        float pitch = Util.toFloat(token[2]);
        float roll = Util.toFloat(token[3]);
        // A missing status counts as normal. A single letter is expanded by prefix, so "o" becomes
        // occurred and "a" becomes alert, and an empty token matches normal first.
        String status = token.length > 4 ? token[4] : ANGLES_STATUS_NORMAL;
        if (ANGLES_STATUS_NORMAL.startsWith(status)) {
          status = ANGLES_STATUS_NORMAL;
        } else if (ANGLES_STATUS_RESTORED.startsWith(status)) {
          status = ANGLES_STATUS_RESTORED;
        } else if (ANGLES_STATUS_ALERT.startsWith(status)) {
          status = ANGLES_STATUS_ALERT;
        } else if (ANGLES_STATUS_OCCURRED.startsWith(status)) {
          status = ANGLES_STATUS_OCCURRED;
        }
        // 戻す
        return new Object[] {
          new Long(timestamp),
          new Float(yaw),
          new Float(pitch),
          new Float(roll),
          new Integer((int)(location / ANGLES_INFO_LENGTH)),
          data,
          new Long(angleFile.lastModified()),
          status
        };
      } catch (Exception e) {
        // エラー
        if (stdout) e.printStackTrace();
      } finally {
        try {
          // クローズ
          if (raf != null) {
            raf.close();
            raf = null;
          }
        } catch (Exception e) {
          // エラー
          e.printStackTrace();
        }
      }
      return null;
    }
  }


  //--------------------
  // 期限切れの角度情報を削除
  //--------------------
  private static void deleteExpiredAngles() {
    // 排他
    synchronized (anglesMutex) {
      // Deletes day files older than the retention period for every device, then removes year and
      // device folders that end up empty. The period is 100 days when stdout is set and 7
      // otherwise.
      try {
        // 指定日数より前を削除する
        int period = stdout ? 100 : ANGLES_RETENTION_PERIOD;
        // 指定日前の計算
        long before = System.currentTimeMillis() - (period * 24L * 60 * 60 * 1000);
        // 指定日前を確定
        String beforeDate = Util.formatDate(before, "GMT").substring(0, 8);
        // ベースパス
        String anglesDirPath = getAnglesDirPath();
        File anglesDir = new File(anglesDirPath);
        String[] ids = anglesDir.list();
        if ((null == ids) || (ids.length == 0)) {
          // なし
          return;
        }
        for (int i = 0; i < ids.length; i ++) {
          // 初期化
          String id = ids[i];
          // IDディレクトリ
          String idDirPath = anglesDirPath + File.separator + id;
          File idDir = new File(idDirPath);
          String[] years = idDir.list();
          if ((null == years) || (years.length == 0)) {
            continue;
          }
          for (int j = 0; j < years.length; j ++) {
            // 初期化
            String year = years[years.length - 1 - j];
            // ファイル
            String yearPath = idDirPath + File.separator + year;
            File yearDir = new File(yearPath);
            // 配列
            String[] dates = yearDir.list();
            if ((null == dates) || (dates.length == 0)) {
              continue;
            }
            // 昇順へソート
            dates = Util.sort(dates);
            for (int k = 0; k < dates.length; k ++) {
              // 初期化
              String tmpDate = dates[k];
              tmpDate = tmpDate.substring(0, 8);
              // Day keys are compared as strings with the key of the cutoff moment; both come from
              // the same formatDate call cut to eight characters, year first. A file from the
              // cutoff day itself is kept.
              if (tmpDate.compareTo(beforeDate) < 0) {
                // ファイル
                String dateDirPath = yearPath + File.separator + dates[k];
                // 削除
                new File(dateDirPath).delete();
              }
            }
            // 有無を確認
            dates = yearDir.list();
            // Listing again after the deletions tells whether the year folder is now empty and can
            // be removed.
            if ((null == dates) || (dates.length == 0)) {
              // 削除
              yearDir.delete();
            }
          }
          // 有無を確認
          years = idDir.list();
          if ((null == years) || (years.length == 0)) {
            // 削除
            idDir.delete();
          }
        }
      } catch (Exception e) {
        // エラー
        if (stdout) e.printStackTrace();
      }
    }
  }


}
