/*
 * Serves a camera web app in which each action checks the request nonce and, for most actions, the
 * terms agreement, then renders an HTML template or writes an image, a JSON list or a status text.
 * Live viewing starts one shared background thread. Each interval it fetches a frame from the
 * remote device, keeps it as image/current/<id>.jpg and saves numbered copies into a per-session
 * directory named <prev>_<id> under the image folder. Replay actions list, serve, block, trim and
 * delete those session directories, using the small "last" and "range" text files to record the
 * highest frame number and the chosen range. A zip of a chosen frame range is built on a separate
 * thread into replay.zip.tmp, and while that file exists the build counts as busy, until it is
 * renamed to replay.zip or deleted.
 */
package ralvovan.core.main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.serv.logic.Template;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.Statics;

/*****************************************************
 * カメラ アプリ ロジッククラス
 ******************************************************/
public class _CameraLogic extends TunnelLogic {
	/**
	 * Seconds a live frame may be cached; image() multiplies it by 1000, so live requests pass
	 * 60000 ms to responseRemoteFile and other requests pass 0.
	 */
	private static final int LIVE_IMAGE_EXPIRES_IN = 60;
	/**
	 * The one updater thread shared by all requests. image() creates it lazily with double-checked
	 * locking on ImageUpdater.class, the thread sets it back to null itself on shutdown, and
	 * devices() resets its target.
	 */
	private static ImageUpdater imageUpdater = null;
	/**
	 * Lock for the zip build: creating and removing replay.zip.tmp, renaming it to replay.zip, and
	 * setting the progress counters.
	 */
	private static Object imagesZipMutex = new Object();
	/**
	 * Number of frames requested for the current zip build. It is the divisor of the progress
	 * percent and is also part of the download file name.
	 */
	private static int imagesZipTotal = 0;
	/**
	 * Frames written so far by the zip build thread. It is capped at imagesZipTotal, so the
	 * reported percent stays at or below 100.
	 */
	private static int imagesZipCount = 0;

	/**
	 * Loads <DOCS_DIRECTORY>/html/_camera_<fn>.html, starts it in the configured encoding and
	 * fills the variables every page shares. Each flag pair sets a variable whose name ends in the
	 * flag's value, such as "lang_block_<lang>" or "agreement_none_true", so the template can pick
	 * display styles per case. Callers add page-specific variables and then call end().
	 */
	private Template getTemplate(String fn) throws IOException {
		String id = currentId;
		String name = currentName;
		String encode = conf.getString("HTTP_CONF", "HTTP_ENCODE");
		String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
		Template tmpl = response.getTemplate(baseDir + File.separator + "html"
				+ File.separator + "_camera_" + fn + ".html");
		tmpl.start(encode);
		tmpl.setVariable("lang", checkLang());
		tmpl.setVariable("lang_block_" + checkLang(), "block");
		tmpl.setVariable("lang_inline_" + checkLang(), "inline");
		tmpl.setVariable("lang_none_" + checkLang(), "none");
		tmpl.setVariable("agreement", (checkAgreement()) ? "true" : "false");
		tmpl.setVariable("agreement_block_" + checkAgreement(), "block");
		tmpl.setVariable("agreement_inline_" + checkAgreement(), "inline");
		tmpl.setVariable("agreement_none_" + checkAgreement(), "none");
		tmpl.setVariable("nonce", request.getParameter("nonce"));
		tmpl.setVariable("version", currentVersion);
		// The label is the device name when set, else the first six characters of the id; an empty
		// name with id "a1b2c3d4" gives "a1b2c3", and ids shorter than six characters give "".
		tmpl.setVariable("device_name", (name.length()>0) ? name : ((id.length()>=6) ? id.substring(0, 6): ""));
		// With a name set, "device_name_inline_true" is "none" and "device_name_none_true" is
		// "inline"; with no name, the "_false" keys get "inline" and "none".
		tmpl.setVariable("device_name_inline_" + (name.length()>0), (name.length()>0) ? "none" : "inline");
		tmpl.setVariable("device_name_none_" + (name.length()>0), (name.length()>0) ? "inline" : "none");
		tmpl.setVariable("device_number", (id.length()>=6) ? id.substring(0, 6): "");
		tmpl.setVariable("android_block_" + isAndroid(), "block");
		tmpl.setVariable("android_inline_" + isAndroid(), "inline");
		tmpl.setVariable("android_none_" + isAndroid(), "none");
		return tmpl;
	}

	@Override
	public void welcome() throws Exception {
		String id = conf.getString("SERVER_CONF", "ID");
		// An empty SERVER_CONF ID selects the "index" target, any other value selects "camera".
		responseResult((id.length() > 0) ? "camera" : "index", "welcome", null, null, null);
	}

	@Override
	public void index() throws Exception {
		String error = "";
		try {
			// The nonce is checked before any template is loaded, so a rejected request gets only
			// a 403 text.
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			Template tmpl = getTemplate("index");
			tmpl.end();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	@Override
	public void setup() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			Template tmpl = getTemplate("setup");
			tmpl.end();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	/**
	 * Both camera() and tunnel() render the device list.
	 */
	public void camera() throws Exception {
		devices();
	}

	@Override
	public void tunnel() throws Exception {
		devices();
	}

	@Override
	public void name() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			// Without agreement the index page is rendered instead, under the same nonce.
			if (!checkAgreement()) {
				index();
				return;
			}
			Template tmpl = getTemplate("name");
			tmpl.setVariable("id_name", currentName);
			tmpl.end();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	public void devices() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (!checkAgreement()) {
				index();
				return;
			}
			Template tmpl = getTemplate("devices");
			tmpl.end();
			// Opening the device list clears the updater's target, so its loop sees a null id and
			// goes idle until image() names a device again.
			if (imageUpdater != null) {
				imageUpdater.reset();
			}
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	@Override
	public void qrcode() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (!checkAgreement()) {
				index();
				return;
			}
			Template tmpl = getTemplate("qrcode");
			tmpl.end();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	@Override
	public void qrcode_image() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String prefix = "/camera";
			// createSettingUrl builds a URL with the /camera/register path, and its tail is then
			// moved onto the redirect address.
			String setUrl = createRedirectSettingUrl(createSettingUrl(null, 0, prefix + "/register"));
			System.out.println("#settingUrl=" + setUrl);
			generateQrCodeImage(setUrl);
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);
		} finally {
			// Every failure branch sets error, so a 403 is logged as a failure as well; an empty
			// error means the QR image was written.
			if (error != null && error.length() != 0) {
				printError("failed to generate QR code (" + error + ")");
			} else {
				printNotice("QR code generated successfully");
			}
		}
	}

	/**
	 * Takes everything after "/camera/register" in setUrl, usually the query string, and appends
	 * it to a fixed redirect base followed by "&port=<HTTP port>". For example, a tail
	 * "?setting=X" with port 8080 gives base + "?setting=X&port=8080". If the path is absent,
	 * indexOf gives -1 and the tail starts at offset 15.
	 */
	private String createRedirectSettingUrl(String setUrl) {
		String path = "/camera/register";
		String suffix = setUrl.substring(setUrl.indexOf(path) + path.length(), setUrl.length());
		int port = conf.getInteger("HTTP_CONF", "PORT");
		String redirectUrl = "https://secure.camera-relay.example/config/camera_setting" + suffix + "&port=" + port;
		return redirectUrl;
	}

	/**
	 * Checks neither nonce nor agreement. It shows the register screen for the "setting"
	 * parameter, and if getId or the template throws, it shows the result page with "invalid
	 * setting" and the reload and back buttons turned off.
	 */
	public void register() throws Exception {
		String error = "";
		try {
			Template tmpl = getTemplate("register");
			String setting = request.getParameter("setting");
			tmpl.setVariable("setting", setting);
			String id = getId(setting);
			tmpl.setVariable("device_number2", (id.length() >= 6) ? id.substring(0, 6) : "");
			tmpl.end();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			error = "invalid setting";
			request.setParameter("error", error);
			request.setParameter("reload", "false");
			request.setParameter("back_button", "false");
			result();
		} finally {
			if (error != null && error.length() != 0) {
				printError("failed to display device register screen (" + error + ")");
			} else {
				printNotice("device register screen displayed successfully");
			}
		}
	}

	public void view() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (!checkAgreement()) {
				index();
				return;
			}
			String id = request.getParameter("id");
			// The id must pass matchId before it is used in a lookup or a file path.
			if (!matchId(id)) {
				writeResponse(403, "Forbidden");
				return;
			}
			DataSet ds = getDeviceInfo(id);
			// getDeviceInfo returns null for an unknown device, which gives a 404.
			if (ds == null) {
				writeResponse(404, "Not found");
				return;
			}
			String name = ds.getString("NAME");
			Template tmpl = getTemplate("view");
			tmpl.setVariable("selected_id", id);
			tmpl.setVariable("device_name2", (name.length() > 0) ? name : ((id.length() >= 6) ? id.substring(0, 6) : ""));
			tmpl.setVariable("device_name_inline2_" + (name.length() > 0), (name.length() > 0) ? "none" : "inline");
			tmpl.setVariable("device_name_none2_" + (name.length() > 0), (name.length() > 0) ? "inline" : "none");
			tmpl.setVariable("device_number2", (id.length() >= 6) ? id.substring(0, 6) : "");
			tmpl.end();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	public void image() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				writeResponse(403, "Forbidden");
				return;
			}
			// The light_on, continue, live and not_start parameters are compared as exact strings;
			// only "true", or "1" for continue, switches the option on.
			boolean lon = request.getParameter("light_on").equals("true");
			String stmp = request.getParameter("continue");
			// cd is 1 only for continue "1", which makes the updater wait 10 s instead of 1 s
			// between fetches.
			int cd = (stmp.length() != 0 && stmp.equals("1")) ? 1 : 0;
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			// The image folder lives in the parent of DOCS_DIRECTORY; the canonical path removes
			// the "..".
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			// Double-checked creation: the outer test skips the lock once the thread exists, and
			// the inner test stops two first requests from starting two threads.
			if (imageUpdater == null) {
				synchronized (ImageUpdater.class) {
					if (imageUpdater == null) {
						imageUpdater = new ImageUpdater(home_path);
						imageUpdater.start();
					}
				}
			}
			boolean live = request.getParameter("live").equals("true");
			// not_start=true only returns the current frame's path without retargeting the updater
			// or refreshing its timeout.
			boolean notStart = request.getParameter("not_start").equals("true");
			long date = (live) ? LIVE_IMAGE_EXPIRES_IN * 1000 : 0;
			File imageFile = imageUpdater.restart(id, lon, cd, notStart);
			int result = responseRemoteFile(imageFile, date);
			// Any non-200 result, for example before the first frame has been fetched, falls back
			// to the camera icon.
			if (result != 200) {
				File defFile = new File(baseDir + File.separator
						+ "img" + File.separator + "_camera_icon.png");
				responseRemoteFile(defFile, 0);
			}
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	public void image_prev_list() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			// A non-integer expires_in gives -1, which skips pruning.
			int saveDays = matchInteger(request.getParameter("expires_in"));
			if (saveDays != -1) {
				deleteImageDirOld(saveDays);
			}
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			String imageDirPath = home_path + File.separator + "image";
			String[] dirs = new File(imageDirPath).list();
			List list = new ArrayList();
			int[] range;
			if (dirs != null && dirs.length > 0) {
				dirs = Util.sort(dirs, 1);
				for (int i = 0; i < dirs.length; i++) {
					String dirName = dirs[i];
					// Skips plain files such as replay.zip, whose names contain a dot, and the
					// "current" directory, leaving only session directories.
					if (dirName.contains(".") || dirName.equals("current")) {
						continue;
					}
					// Session directories are named "<prev>_<id>": names[0] is the session key and
					// names[1] the device id.
					String[] names = dirName.split("_");
					String prev = names[0];
					String id = names[1];
					int seq = inputImageSeqLast(home_path, id, prev);
					// -1 means the "last" file could not be read or no frame was found; such a
					// session is deleted, unless it carries a "blocked" marker.
					if (seq == -1) {
						deleteImageDir(id, prev);
						continue;
					}
					DataSet ds = new DataSet();
					ds.setString("id", id);
					ds.setString("prev", prev);
					// num is a frame count: the last index plus one, so frames 00000..00029 give
					// 30.
					ds.setInteger("num", seq + 1);
					String recordDirPath = home_path + File.separator + "image" + File.separator + prev + "_" + id;
					File stopFile = new File(recordDirPath + File.separator + "blocked");
					ds.setString("blocked", "" + stopFile.exists());
					range = inputImageSeqRnage(home_path, id, prev);
					// Without a "range" file the whole session, 0..seq, is reported.
					int seqStart = (range[0] != -1) ? range[0] : 0;
					int seqEnd = (range[1] != -1) ? range[1] : seq;
					ds.setInteger("seq_start", seqStart);
					ds.setInteger("seq_end", seqEnd);
					list.add(ds);
				}
			}
			writeJson(200, list);
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	/**
	 * Overwrites the session's "last" file with seq in ASCII decimal, so 29 is written as the two
	 * bytes "29". Errors are only printed, so a caller cannot tell whether the write happened.
	 */
	private static void outputImageSeqLast(String path, String id, String prev, int seq) {
		BufferedOutputStream output = null;
		try {
			File seqFile = new File(path + File.separator + "image"
					+ File.separator + prev + "_" + id + File.separator + "last");
			output = new BufferedOutputStream(new FileOutputStream(seqFile));
			char[] buff = ("" + seq).toCharArray();
			for (int i = 0; i < buff.length; i++) {
				output.write(buff[i]);
			}
			output.flush();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Reads the highest saved frame number from the "last" file. If the file is missing, it probes
	 * the frames on disk starting at 00050. It returns -1 when the file cannot be read or parsed,
	 * or when no frame exists.
	 */
	private static int inputImageSeqLast(String path, String id, String prev) {
		StringBuffer buff = new StringBuffer();
		BufferedInputStream input = null;
		try {
			File seqFile = new File(path + File.separator + "image"
					+ File.separator + prev + "_" + id + File.separator + "last");
			if (!seqFile.exists()) {
				// The search starts in the coarse state at frame 50, and vals[1] holds its result.
				int[] vals = new int[]{-1, 50};
				searchImageSeqLast(path, id, prev, vals);
				return vals[1];
			}
			input = new BufferedInputStream(new FileInputStream(seqFile));
			int j;
			while ((j = input.read()) != -1) {
				buff.append((char)j);
			}
			return Util.toInteger(buff.toString());
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
		return -1;
	}

	private static void outputImageSeqRange(String path, String id, String prev, int start, int end) {
		BufferedOutputStream output = null;
		try {
			File rangeFile = new File(path + File.separator + "image"
					+ File.separator + prev + "_" + id + File.separator + "range");
			output = new BufferedOutputStream(new FileOutputStream(rangeFile));
			char[] buff = ("" + start + " " + end).toCharArray();
			for (int i = 0; i < buff.length; i++) {
				output.write(buff[i]);
			}
			output.flush();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Reads the "range" file as "<start> <end>", for example "10 39" giving {10, 39}. A missing
	 * file gives {-1, -1}; if parsing throws partway, the values parsed so far are kept and the
	 * rest stay -1.
	 */
	private static int[] inputImageSeqRnage(String path, String id, String prev) {
		StringBuffer buff = new StringBuffer();
		BufferedInputStream input = null;
		int start = -1;
		int end = -1;
		try {
			File rangeFile = new File(path + File.separator + "image"
					+ File.separator + prev + "_" + id + File.separator + "range");
			if (!rangeFile.exists()) {
				return new int[]{start, end};
			}
			input = new BufferedInputStream(new FileInputStream(rangeFile));
			int j;
			while ((j = input.read()) != -1) {
				buff.append((char)j);
			}
			String[] vals = buff.toString().split(" ");
			start = Util.toInteger(vals[0]);
			end = Util.toInteger(vals[1]);
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
		return new int[]{start, end};
	}

	/**
	 * Recursive probe for the highest existing frame, with the state carried in vals. With frames
	 * 00000..00029: 50 is missing, so it moves to state 0 and 25; it steps up 25..29; 30 is
	 * missing, so it moves to state 1 and 29; 29 exists and it stops at 29. With 120 frames it
	 * probes 50, 75, 112 and 168, then drops to 84 and steps up to 119. With no frames it ends at
	 * -1. Each step adds one call level.
	 */
	private static void searchImageSeqLast(String path, String id, String prev, int[] vals) {
		// state -1: coarse search in halving steps
		// state 0: step forward while images exist
		// state 1: step back until an existing image is found
		int state = vals[0];
		int seq = vals[1];
		File lastFile = new File(path + File.separator
				+ "image" + File.separator + prev + "_" + id
				+ File.separator + Util.formatNumber(seq, 5) + ".jpg");
		if (state == -1) {
			if (!lastFile.exists()) {
				vals[0] = 0;
				// Halving from the current probe: a miss at 50 moves back to 25, a hit at 50 moves
				// on to 75.
				vals[1] -= seq/2;
			} else {
				vals[1] += seq/2;
			}
		} else if (state == 0) {
			if (!lastFile.exists()) {
				vals[0] = 1;
				vals[1]--;
			} else {
				vals[1]++;
			}
		} else if (state == 1) {
			// Stops on the first existing frame, or at -1 when every lower number is missing.
			if (seq < 0 || lastFile.exists()) {
				return;
			}
			vals[1]--;
		}
		searchImageSeqLast(path, id, prev, vals);
	}

	public void image_prev() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				writeResponse(403, "Forbidden");
				return;
			}
			String prev = request.getParameter("prev");
			if (!matchNumber(prev)) {
				writeResponse(403, "Forbidden");
				return;
			}
			// matchInteger gives -1 for an unusable seq, which is rejected.
			int seq = matchInteger(request.getParameter("seq"));
			if (seq == -1) {
				writeResponse(403, "Forbidden");
				return;
			}
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			File imageFile = new File(home_path + File.separator + "image"
					+ File.separator + prev + "_" + id + File.separator
					+ Util.formatNumber(seq, 5) + ".jpg");
			if (!imageFile.exists()) {
				// Only a request for frame 1 falls back to frame 00000, so a session holding just
				// one frame can still be shown.
				if (seq != 1) {
					writeResponse(404, "Not found");
					return;
				}
				imageFile = new File(home_path + File.separator + "image"
						+ File.separator + prev + "_" + id + File.separator
						+ Util.formatNumber(0, 5) + ".jpg");
				if (!imageFile.exists()) {
					writeResponse(404, "Not found");
					return;
				}
			}
			responseRemoteFile(imageFile, 0);
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	/**
	 * Writes the modification times, in milliseconds, of frames 00000, 00001 and so on as one
	 * comma-separated line, stopping at the first missing number; a session without frame 00000
	 * gives an empty body.
	 */
	public void image_prev_timestamp() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				writeResponse(403, "Forbidden");
				return;
			}
			String prev = request.getParameter("prev");
			if (!matchNumber(prev)) {
				writeResponse(403, "Forbidden");
				return;
			}
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			long timestamp = 0;
			int seq = 0;
			String body = "";
			while (true) {
				File imageFile = new File(home_path + File.separator + "image"
						+ File.separator + prev + "_" + id + File.separator
						+ Util.formatNumber(seq, 5) + ".jpg");
				if (!imageFile.exists()) {
					break;
				}
				timestamp = imageFile.lastModified();
				if (body.length() > 0) {
					body += ",";
				}
				body += "" + timestamp;
				seq++;
			}
			writeResponse(200, body);
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	/**
	 * Renumbers a session that has no "last" file. For each frame it keeps the first one per
	 * formatted modification time and queues later frames with the same key for deletion. The kept
	 * frames are renamed to <i>.jpg.tmp in sorted key order, and the queued ones are deleted.
	 * Finally the .tmp names are moved back to .jpg and the "range" and "last" files are written.
	 */
	private void checkReplayImage(String path, String id, String prev) {
		try {
			File imageDirOld = new File(path + File.separator + "image"
					+ File.separator + prev + "_" + id + File.separator + "last");
			if (imageDirOld.exists()) {
				return;
			}
			int seq = 0;
			DataSet hash = new DataSet();
			List seqs = new ArrayList();
			String key = "";
			while (true) {
				File file = new File(path + File.separator + "image"
						+ File.separator + prev + "_"
						+ id + File.separator + Util.formatNumber(seq, 5) + ".jpg");
				if (!file.exists()) {
					break;
				}
				key = Util.formatDate(file.lastModified());
				// Two frames whose times format to the same key: the lower sequence number is kept
				// and the higher one is deleted below.
				if (hash.getObject(key) == null) {
					hash.setInteger(key, seq);
				} else {
					seqs.add(Integer.valueOf(seq));
				}
				seq++;
			}
			String[] tmpKeys = new String[hash.getSize()];
			for (int i = 0; i < hash.getSize(); i++) {
				tmpKeys[i] = hash.getKey(i);
			}
			tmpKeys = Util.sort(tmpKeys, 0);
			for (int i = 0; i < tmpKeys.length; i++) {
				seq = hash.getInteger(tmpKeys[i]);
				File tmpFile = new File(path + File.separator + "image"
						+ File.separator + prev + "_" + id + File.separator
						+ Util.formatNumber(i, 5) + ".jpg.tmp");
				File file = new File(path + File.separator + "image"
						+ File.separator + prev + "_" + id + File.separator
						+ Util.formatNumber(seq, 5) + ".jpg");
				file.renameTo(tmpFile);
			}
			for (int i = 0; i < seqs.size(); i++) {
				seq = ((Integer)seqs.get(i)).intValue();
				File file = new File(path + File.separator + "image"
						+ File.separator + prev + "_" + id + File.separator
						+ Util.formatNumber(seq, 5) + ".jpg");
				file.delete();
			}
			String recordDirPath = path + File.separator
					+ "image" + File.separator + prev + "_" + id;
			String[] files = new File(recordDirPath).list();
			if (files == null || files.length <= 0) {
				return;
			}
			files = Util.sort(files, 0);
			int start = 0;
			int end = -1;
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i];
				File fromFile = new File(recordDirPath
						+ File.separator + fileName);
				if (fileName.endsWith(".jpg.tmp")) {
					String toFileName = fileName.substring(0, fileName.lastIndexOf(".tmp"));
					File toFile = new File(path + File.separator + "image"
							+ File.separator + prev + "_" + id + File.separator
							+ toFileName);
					// An existing frame with the target name is moved to "<name>.old" first, so
					// the rename can take its place.
					if (toFile.exists()) {
						toFile.renameTo(new File(path + File.separator
								+ "image" + File.separator + prev + "_" + id
								+ File.separator + toFileName + ".old"));
					}
					// A failed rename sets end to -1, so neither "range" nor "last" is written for
					// a half-renumbered session.
					if (!fromFile.renameTo(toFile)) {
						end = -1;
						break;
					}
				}
				// end counts every listed name containing ".jpg", starting from -1, so it finishes
				// at that count minus one.
				if (fileName.contains(".jpg")) {
					end++;
				}
			}
			if (end > -1) {
				outputImageSeqRange(path, id, prev, start, end);
				outputImageSeqLast(path, id, prev, end);
			}
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		}
	}

	public void delete_image_prev() throws Exception {
		String error = "";
		String prev = "";
		try {
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			prev = request.getParameter("prev");
			if (!matchNumber(prev)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// deleteImageDir returns without deleting when the session is blocked, and the
			// response is still "Successful".
			deleteImageDir(id, prev);
			writeResponse(200, "Successful");
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);
		} finally {
			if (error != null && error.length() != 0) {
				printError("failed to delete replay images " + prev + " (" + error + ")");
			} else {
				printNotice("replay images deleted successfully " + prev);
			}
		}
	}

	public void block_image_prev() throws Exception {
		String error = "";
		String prev = "";
		try {
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			prev = request.getParameter("prev");
			if (!matchNumber(prev)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// block=true creates the "blocked" marker, which stops deleteImageDir and the pruning
			// in image_prev_list from removing the session; any other value removes the marker.
			boolean block = request.getParameter("block").equals("true");
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			String recordDirPath = home_path + File.separator
					+ "image" + File.separator + prev + "_" + id;
			File stopFile = new File(recordDirPath + File.separator + "blocked");
			if (block) {
				// createNewFile returns false when the marker already exists, which is answered
				// with 403.
				if (!stopFile.createNewFile()) {
					error = "could not block " + prev;
					writeResponse(403, error);
					return;
				}
			} else {
				stopFile.delete();
			}
			writeResponse(200, "Successful");
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);
		} finally {
			if (error != null && error.length() != 0) {
				printError("failed to block replay images " + prev + " (" + error + ")");
			} else {
				printNotice("replay images blocked successfully " + prev);
			}
		}
	}

	public void range_image_prev() throws Exception {
		String error = "";
		String prev = "";
		try {
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			prev = request.getParameter("prev");
			if (!matchNumber(prev)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			int seqStart = Util.toInteger(request.getParameter("seq_start"));
			int seqEnd = Util.toInteger(request.getParameter("seq_end"));
			// A range needs seq_end >= seq_start; for example 10..39 is stored as "10 39" in the
			// session's "range" file.
			if (seqEnd - seqStart < 0) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			boolean block = request.getParameter("block").equals("true");
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			outputImageSeqRange(home_path, id, prev, seqStart, seqEnd);
			writeResponse(200, "Successful");
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);
		} finally {
			if (error != null && error.length() != 0) {
				printError("failed to block replay images " + prev + " (" + error + ")");
			} else {
				printNotice("replay images blocked successfully " + prev);
			}
		}
	}

	public void view_prev() throws Exception {
		String error = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (!checkAgreement()) {
				index();
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				writeResponse(403, "Forbidden");
				return;
			}
			String prev= request.getParameter("prev");
			if (!matchNumber(prev)) {
				writeResponse(403, "Forbidden");
				return;
			}
			Template tmpl = getTemplate("view_prev");
			tmpl.setVariable("selected_id", id);
			tmpl.setVariable("selected_prev", prev);
			tmpl.end();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	/**
	 * Deletes sessions whose directory name sorts before the yyyyMMdd string for now minus
	 * saveDays days. Session names begin with the updater's yyyyMMddHHmmssSSS stamp, so a session
	 * from the cutoff day is longer than the cutoff and sorts after it, and is kept. "current" and
	 * "replay.zip" begin with letters, which sort after digits, so they are never selected.
	 */
	private void deleteImageDirOld(int saveDays) {
		try {
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			String imageDirPath = home_path + File.separator + "image";
			File imageDir = new File(imageDirPath);
			String[] dirs = imageDir.list();
			if (dirs != null && dirs.length > 0) {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
				// 1000L makes the day arithmetic long, so a large saveDays does not overflow int.
				String expires = date_format.format(new Date(System.currentTimeMillis() - (1000L * 60 * 60 * 24) * saveDays));
				for (int i = 0; i < dirs.length; i++) {
					String dirName = dirs[i];
					if (dirName.compareTo(expires) < 0) {
						String[] names = dirName.split("_");
						String prev = names[0];
						String id = names[1];
						deleteImageDir(id, prev);
					}
				}
			}
			// File.delete removes only an empty directory, so the image folder survives while
			// anything remains in it.
			imageDir.delete();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes every file in one session directory and then the directory itself; a session with a
	 * "blocked" marker is left untouched. Single failed deletes are ignored because File.delete
	 * only returns false, but exceptions are rethrown as IOException.
	 */
	private void deleteImageDir(String id, String prev) throws IOException {
		try {
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			String recordDirPath = home_path + File.separator
					+ "image" + File.separator + prev + "_" + id;
			File recordDir = new File(recordDirPath);
			File stopFile = new File(recordDirPath + File.separator + "blocked");
			if (stopFile.exists()) {
				return;
			}
			String[] files = recordDir.list();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i];
					new File(recordDirPath + File.separator + fileName).delete();
				}
			}
			recordDir.delete();
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			throw new IOException(e);
		}
	}

	public void create_image_prev_zip() throws Exception {
		String error = "";
		String prev = "";
		try {
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			prev = request.getParameter("prev");
			if (!matchNumber(prev)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			int seqStart = Util.toInteger(request.getParameter("seq_start"));
			int seqEnd = Util.toInteger(request.getParameter("seq_end"));
			if (seqEnd - seqStart < 0) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// The busy check and the counter setup share imagesZipMutex, so two requests cannot
			// both pass the check and start two builds.
			synchronized (imagesZipMutex) {
				if (busyImageZip(id, prev)) {
					error = "Busy";
					writeResponse(503, error);
					return;
				}
				// Number of frames requested: seq_start 10 and seq_end 39 give 30. The progress
				// percent and the download name both use this value. It is set before the build
				// thread starts counting.
				imagesZipTotal = seqEnd - seqStart + 1;
				imagesZipCount = 0;
				if (!createImageZip(id, prev, seqStart, seqEnd)) {
					error = "Error";
					writeResponse(503, error);
					return;
				}
			}
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			writeResponse(200, "Successful");
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);
		} finally {
			if (error != null && error.length() != 0) {
				printError("failed to create replay images zip" + prev + " (" + error + ")");
			} else {
				printNotice("replay images zip created successfully " + prev);
			}
		}
	}

	public void complete_image_prev_zip() throws Exception {
		String error = "";
		String prev = "";
		try {
			if (!checkNonce()) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				writeResponse(403, "Forbidden");
				return;
			}
			prev = request.getParameter("prev");
			if (!matchNumber(prev)) {
				writeResponse(403, "Forbidden");
				return;
			}
			if (busyImageZip(id, prev)) {
				// Progress percent: 12 of 30 frames gives round(0.4 * 100) = 40, sent as "Busy40".
				writeResponse(503, "Busy" + Math.round(((float)imagesZipCount / imagesZipTotal) * 100));
				return;
			}
			writeResponse(200, "Successful");
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
		}
	}

	public void download_image_prev_zip() throws Exception {
		String error = "";
		String prev = "";
		try {
			if (!checkNonce()) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			if (!checkAgreement()) {
				error = "You must agree to the terms of service";
				writeResponse(403, error);
				return;
			}
			String id = request.getParameter("id");
			if (!matchId(id)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			prev = request.getParameter("prev");
			if (!matchNumber(prev)) {
				error = "Forbidden";
				writeResponse(403, error);
				return;
			}
			// A download is refused while replay.zip.tmp exists, so a half-written archive is
			// never served.
			if (busyImageZip(id, prev)) {
				error = "Busy";
				writeResponse(503, error);
				return;
			}
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			File imagesZipFile = new File(home_path + File.separator
					+ "image" + File.separator + "replay.zip");
			// The name uses the first six id characters, prev and the frame count padded to five
			// digits; a 30-frame build ends in "-00030.zip". substring(0, 6) needs an id of at
			// least six characters.
			response.setHeader("Content-Disposition", "attachment; filename=\""
					+ id.substring(0, 6) + "-" + prev + "-" + Util.formatNumber(imagesZipTotal, 5) + ".zip\"");
			// A non-200 result, for example when no replay.zip exists, is passed back as the
			// response code.
			int code = responseRemoteFile(imagesZipFile, 0);
			if (code != 200) {
				error = "Could't download images zip file";
				writeResponse(code, error);
			}
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			error = "Fatal error " + e.getMessage();
			writeResponse(500, error);
		} finally {
			if (error != null && error.length() != 0) {
				printError("failed to download replay images zip" + prev + " (" + error + ")");
			} else {
				printNotice("replay images zip downloaded successfully " + prev);
			}
		}
	}

	/**
	 * Opens replay.zip.tmp and deletes any old replay.zip while holding the lock, then starts the
	 * build thread and returns true at once. The request thread continues, and clients poll
	 * complete_image_prev_zip for progress.
	 */
	private boolean createImageZip(String id, String prev, int seqStart, int seqEnd) throws IOException {
		try {
			String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			File home = new File(baseDir + File.separator + ".." + File.separator);
			String home_path = home.getCanonicalPath();
			String prevDirPath = home_path + File.separator
					+ "image" + File.separator + prev + "_" + id;
			File recordDir = new File(prevDirPath);
			File imagesZipFile = new File(home_path + File.separator
					+ "image" + File.separator + "replay.zip");
			File imagesZipTmp = new File(imagesZipFile.getPath() + ".tmp");
			synchronized (imagesZipMutex) {
				if (imagesZipTmp.exists()) {
					imagesZipTmp.delete();
				}
				// Opening the stream creates the .tmp file, so busyImageZip reports busy from this
				// point, before the thread starts.
				final ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(imagesZipTmp)));
				if (imagesZipFile.exists()) {
					imagesZipFile.delete();
				}
				Thread thread = new Thread() {
					@Override
					public void run() {
						boolean built = false;
						try {
							String[] files = recordDir.list();
							if (files != null && files.length > 0) {
								// Frames are listed in sorted name order, and only ".jpg" names
								// pass, so .tmp, .old and marker files are skipped.
								files = Util.sort(files, 0);
								int seq = 0;
								for (int i = 0; i < files.length; i++) {
									String fn = files[i];
									if (!fn.endsWith(".jpg")) {
										continue;
									}
									String path = prevDirPath + File.separator + fn;
									File file = new File(path);
									// The frame number is the text before the first dot:
									// "00012.jpg" gives 12.
									int toSeq = Util.toInteger(fn.substring(0, fn.indexOf(".")));
									if (seqStart > toSeq || seqEnd < toSeq) {
										continue;
									}
									// Entries are renumbered from zero: a range of 10..39 is
									// stored as 00000.jpg..00029.jpg.
									String zipFn = Util.formatNumber(seq, 5) + ".jpg";
									seq++;
									ZipEntry ze = new ZipEntry(zipFn);
									// Each entry keeps its frame's modification time as the
									// capture time.
									ze.setTime(file.lastModified());
									output.putNextEntry(ze);
									// copyFile leaves the zip stream open, so the next entry can
									// follow; a failed copy aborts the whole build.
									if (!copyFile(file.getPath(), output)) {
										throw new IOException("Failed to copy file " + fn);
									}
									output.closeEntry();
									imagesZipCount++;
									if (imagesZipCount > imagesZipTotal) {
										imagesZipCount = imagesZipTotal;
									}
								}
							}
							built = true;
						} catch (Exception e) {
							if (stdout) {
								e.printStackTrace();
							}
						} finally {
							try {
								if (output != null) {
									output.close();
								}
							} catch (Exception e) {
								if (stdout) {
									e.printStackTrace();
								}
							}
							// The rename runs under the lock, so a busy check sees either the .tmp
							// file or the finished replay.zip, never neither while the build is
							// still running.
							synchronized (imagesZipMutex) {
								if (imagesZipTmp != null && imagesZipTmp.exists()) {
									// If the build or the rename fails, the .tmp file is deleted,
									// which also ends the busy state; no partial replay.zip is left.
									if (!built || !imagesZipTmp.renameTo(imagesZipFile)) {
										imagesZipTmp.delete();
									}
								}
							}
						}
					}
				};
				thread.start();
			}
			return true;
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			throw new IOException(e);
		}
	}

	/**
	 * Reports busy while replay.zip.tmp exists and was modified less than 24 hours (86400000 ms)
	 * ago. An older .tmp file is deleted and treated as not busy, so a stuck build cannot block
	 * zips for good. Errors count as not busy.
	 */
	private boolean busyImageZip(String id, String prev) {
		try {
			synchronized (imagesZipMutex) {
				String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
				File home = new File(baseDir + File.separator + ".." + File.separator);
				String home_path = home.getCanonicalPath();
				File imagesZipTmp = new File(home_path + File.separator
						+ "image" + File.separator + "replay.zip.tmp");
				if (imagesZipTmp.exists()) {
					long remain = System.currentTimeMillis() - imagesZipTmp.lastModified();
					if (remain < 86400000L) {
						return true;
					}
					imagesZipTmp.delete();
				}
			}
			return false;
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Copies a file byte by byte into output and flushes without closing it. It returns false for
	 * a null or empty path, a missing or non-regular file, or an IO error, and true only after
	 * every byte is written.
	 */
	private boolean copyFile(String path, OutputStream output) {
		if (path == null || path.length() == 0) {
			return false;
		}
		InputStream input = null;
		int j = -1;
		try {
			File file = new File(path);
			if (!file.exists()|| !file.isFile()) {
				return false;
			}
			input = new BufferedInputStream(new FileInputStream(path));
			while ((j = input.read()) != -1) {
				output.write(j);
			}
			output.flush();
			return true;
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			return false;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				if (stdout) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Daemon thread that keeps fetching frames for the device last named through restart(). Each
	 * fetch refreshes image/current/<id>.jpg and saves a numbered copy into the session directory.
	 */
	private static class ImageUpdater extends Thread {
		/**
		 * Milliseconds without a restart() call after which the loop stops fetching and resets, so
		 * a viewer must request image() at least every 3 s to keep frames coming.
		 */
		private int TIMEOUT       = 3000;
		/**
		 * 1 s normally, 10 s when continueDisplaing is 1, and never less than 100 ms.
		 */
		private int INTERVAL      = 1000;
		private int INTERVAL_LONG = 10000;
		private int INTERVAL_MIN  = 100;
		private String baseDirPath;
		/**
		 * startTime is refreshed on every restart() and drives the timeout; restartTime is set
		 * once per session and, formatted by df, names the session directory.
		 */
		private long startTime = 0;
		private long restartTime = 0;
		private String id;
		/**
		 * Next frame number to try; run() moves it past files that already exist.
		 */
		private int seq = 0;
		private File imageNew;
		private boolean lightOn;
		private int continueDisplaing;
		private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		public ImageUpdater(String baseDirPath) {
			setDaemon(true);
			this.baseDirPath = baseDirPath;
			printNotice("ImageUpdater NEW");
		}

		/**
		 * Returns image/current/<id>.jpg, which the caller serves straight away. Unless notStart
		 * is set, it also points the loop at this device and wakes it.
		 */
		public File restart(String id, boolean lightOn, int continueDisplaing, boolean notStart) {
			synchronized(this) {
				File imageCurrent = new File(baseDirPath		+ File.separator
						+ "image" + File.separator + "current"	+ File.separator
						+ id + ".jpg");
				if (notStart) {
					return imageCurrent;
				}
				this.imageNew = imageCurrent;
				// A new session, with a fresh restartTime and seq 0, begins only when none is
				// active or the device changes; repeated calls for the same device keep adding to
				// the same directory.
				if (this.restartTime == 0
						|| this.id != null && !this.id.equals(id)) {
					this.restartTime = System.currentTimeMillis();
					this.seq = 0;
				}
				this.id = id;
				this.lightOn = lightOn;
				this.continueDisplaing = continueDisplaing;
				this.startTime = System.currentTimeMillis();
				// Wakes run() from its idle wait of up to 10 s, so the first frame is fetched
				// without that delay.
				notifyAll();
				return imageCurrent;
			}
		}

		/**
		 * Clears the target and session. startTime 0 makes the next loop pass idle, and
		 * restartTime 0 makes the next restart() begin a new session.
		 */
		public void reset() {
			synchronized(this) {
				startTime = 0;
				restartTime = 0;
				id = null;
				seq = 0;
				imageNew = null;
				lightOn = false;
				continueDisplaing = 0;
			}
		}

		@Override
		public void run() {
			printNotice("ImageUpdater START");
			while (true) {
				// On shutdown the thread clears the static reference under the class lock, so a
				// later image() call creates a new thread.
				if (Statics.shutdown) {
					printNotice("ImageUpdater SHUTDOWN");
					synchronized (ImageUpdater.class) {
						imageUpdater = null;
					}
					printNotice("ImageUpdater END");
					return;
				}
				File imageSave = null;
				String date = df.format(new Date(restartTime));
				boolean reset = false;
				String gid = "";
				String gdate = "";
				int gseq = 0;
				try {
					synchronized(this) {
						// Idle case: no device, or no restart() for over 3 s. It resets and waits
						// up to 10 s or until restart() notifies.
						if (id == null || id.length() == 0
								|| System.currentTimeMillis() - startTime > TIMEOUT) {
							reset();
							wait(10 * 1000);
							continue;
						}
						// On a session's first frame, a current image older than 20 s sets reset,
						// and that fetch only refreshes the current image without saving a
						// numbered copy.
						if (seq == 0
								&& imageNew.exists()
								&& System.currentTimeMillis() - imageNew.lastModified() > 20 * 1000) {
							reset = true;
						}
						date = df.format(new Date(restartTime));
						// Skips numbers already on disk: if 00000..00004 exist, seq becomes 5 and
						// the frame goes to 00005.jpg.
						while (imageSave == null) {
							imageSave = new File(baseDirPath			+ File.separator
									+ "image" + File.separator + date	+ "_"
									+ id	  + File.separator
									+ Util.formatNumber(seq, 5) + ".jpg");
							// The session is recorded here, so after the unlocked fetch the loop
							// can tell whether restart() or reset() changed it meanwhile.
							gid = id;
							gdate = date;
							gseq = seq;
							if (imageSave.exists()) {
								imageSave = null;
								seq++;
								continue;
							}
							break;
						}
					}
				} catch (Exception e) {
					if (stdout) {
						e.printStackTrace();
					}
				}
				long now = System.currentTimeMillis();
				// The fetch runs outside the lock, so restart() calls are not held up by network
				// time; a null result means success.
				String error = ConfigLogic.getRemoteFile("/camera/image_from_remote?light_on="+ lightOn, id,
						imageNew, (reset) ? null : imageSave);
				synchronized(this) {
					if (error != null) {
						printError("ImageUpdater: " + error);
					} else {
						// The frame counts only if device, session stamp and seq are unchanged,
						// and then seq becomes the session's "last". Otherwise the saved copy is
						// deleted and the state reset. seq is not advanced here; the next pass
						// finds the file and moves past it.
						if (gid.equals(id)
								&& gdate.equals(df.format(new Date(restartTime)))
								&& gseq == seq) {
							outputImageSeqLast(baseDirPath, id, date, seq);
						} else {
							reset();
							if (imageSave != null) {
								imageSave.delete();
							}
							printError("ImageUpdater: reset");
						}
					}
				}
				long elapsed = System.currentTimeMillis() - now;
				try {
					// The fetch time is subtracted from the interval, with a floor of 100 ms: a
					// 700 ms fetch at a 1000 ms interval sleeps 300 ms, and a 1200 ms fetch sleeps
					// 100 ms.
					long timeout = (continueDisplaing == 1) ? INTERVAL_LONG : INTERVAL;
					timeout -= elapsed;
					if (timeout < INTERVAL_MIN) {
						timeout = INTERVAL_MIN;
					}
					sleep(timeout);
				} catch (Exception e) {
					if (stdout) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Answers the fetch made by the updater on the remote side. A request that authorizedRemote
	 * accepts gets JPEG bytes: a fixed dummy image when stdout is set, otherwise bytes from
	 * CameraActivity.createCameraImageData(Boolean) called through reflection. Any other request
	 * gets 401.
	 */
	public void image_from_remote() throws Exception {
		String error = "";
		int status = 0;
		String body = null;
		try {
			response.setMinimumHeader(true);
			String remote = authorizedRemote();
			if (remote != null) {
				if (stdout) {
					String baseDir = conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
					File file = new File(baseDir + File.separator + "img"
							+ File.separator + "_camera_dummy.jpg");
					responseRemoteFile(file, 0);
					return;
				}
				boolean lightOn = request.getParameter("light_on").equals("true");
				// The class is loaded by name, so this class compiles without it; when it is
				// absent, the exception becomes a 500 response.
				Class cls = Class.forName("ralvovan.spcamera.CameraActivity");
				Method method = cls.getMethod("createCameraImageData", new Class[] { Boolean.class });
				byte[] bs = (byte[])method.invoke(this, new Object[] { new Boolean(lightOn) });
				response.setContentType(SocketManager.getMimeType(".jpg"));
				response.setContentLength(bs.length);
				response.setStatus(200);
				OutputStream output = response.getOutputStream(false);
				for (int i = 0; i < bs.length; i++) {
					// Masking turns each signed byte into its 0..255 value for OutputStream.write,
					// so -1 is written as 255.
					int j = bs[i] & 0xFF;
					output.write(j);
				}
				output.flush();
				return;
			}
		} catch (Exception e) {
			if (stdout) {
				e.printStackTrace();
			}
			writeResponse(500, "Fatal error " + e.getMessage());
			return;
		}
		error = "Invalid remote request key";
		body = error;
		status = 401;
		writeResponse(status, body);
	}
}
