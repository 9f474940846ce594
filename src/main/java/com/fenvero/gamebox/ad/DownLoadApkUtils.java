/*
 * Downloads APK files over HTTP into a "download" folder in the activity's external cache, checks
 * each file against an expected MD5, and opens the system installer. downloadApk uses a per-URL
 * state map and any file already on disk to choose one of four outcomes: install now, delete and
 * download again, refuse, or start a download. Each download runs on a new thread and reports
 * through mDownLoadBack. Every event rewrites the URL's map entry, and downBack may then send a
 * JSON snapshot of all entries to Unity. init must be called with an activity before any method
 * that touches files, packages or intents.
 */
package com.fenvero.gamebox.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import bridge.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pers.study.android2unity.Helper;

public class DownLoadApkUtils {




	private static String TAG = "dl_DownLoadApkUtils";
	private static DownLoadApkUtils _ins;

	/**
	 * Creates the shared instance on the first call and returns it afterwards. The constructor is
	 * public too, so other instances with their own map and activity can exist.
	 */
	public static DownLoadApkUtils getInstance() {
		if(_ins == null) {
			_ins = new DownLoadApkUtils();
		}
		return _ins;
	}

	public DownLoadApkUtils() {
		LogUtil.i(TAG, "DownLoadApkUtils: ctor");
		mDownMap = new ConcurrentHashMap<>();
	}

	/**
	 * Set by init. Every file path, package query and intent launch dereferences it, so it must be
	 * non-null before those calls.
	 */
	private Activity mActivity = null;
	public void init(Activity activity) {
		mActivity = activity;
	}

	/**
	 * While false, downBack still builds snapshots but does not send them to Unity. It starts
	 * false.
	 */
	private boolean isCallBackState = false;
	public void changeIsCallBack(boolean isCall) {
		isCallBackState = isCall;
	}


	/**
	 * Time in milliseconds of the last snapshot pass through downBack, used to throttle progress
	 * updates.
	 */
	private long downbackTime = (new Date()).getTime();
	/**
	 * Compared against getDownloadNum, which counts only DOWNING entries, so entries still in
	 * START are not counted toward this limit.
	 */
	private final int DOWN_MAX_NUM = 2;
	/**
	 * downBack reports the ordinal, so START=0, DOWNING=1, COMPLETE=2 and FAILED=3. Reordering the
	 * constants changes the values Unity receives.
	 */
	private enum DOWN_STATE {
		START,
		DOWNING,
		COMPLETE,
		FAILED,
	}
	/**
	 * Keyed by download URL. Each value holds url, state (the enum object itself) and progress p.
	 * It is written from both the calling thread and the download threads.
	 */
	private ConcurrentHashMap<String , JSONObject> mDownMap = null;

	/**
	 * md5str is compared with equals against the lowercase hex digest from getFileMD5, so case
	 * matters. An empty md5str makes every check fail and forces a fresh download.
	 */
	public void downloadApk(final String downloadurl,String md5str)
	{
		LogUtil.i(TAG, "downloadApk: ");

		if(TextUtils.isEmpty(downloadurl)) {
			return;
		}

		LogUtil.i(TAG, "downloadApk: " + downloadurl + "/" + md5str);

		//判断应用是否有安装未知应用来源的权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			boolean hasInstallPermission = mActivity.getPackageManager().canRequestPackageInstalls();


			LogUtil.d(TAG, "downloadApk hasInstallPermission: " + hasInstallPermission);
			if (!hasInstallPermission) {
				//打开允许安装权限设置界面
				startInstallPermissionSettingActivity(downloadurl);
				return;
			}
		}

		// START or DOWNING refuses the request. FAILED deletes the partial file. COMPLETE installs
		// if the file still matches, otherwise deletes it. FAILED and a mismatch both fall through
		// to a new download.
		JSONObject jsonObject = mDownMap.get(downloadurl);
		if(jsonObject != null) {
			LogUtil.i(TAG, "downloadApk check >> " + jsonObject.toString());
			try {
				// The state was stored as an enum object, so get returns that same object and the
				// cast holds.
				DOWN_STATE ds = (DOWN_STATE) jsonObject.get("state");

				if(ds == DOWN_STATE.START || ds == DOWN_STATE.DOWNING) {
					BridgeActivity.showToast(BridgeActivity.appActivity, "当前下载中");

					return;
				}else if(ds == DOWN_STATE.FAILED) {

					File f = getFile(downloadurl);
					deleteApkFileIfExist(f);

				}else if(ds == DOWN_STATE.COMPLETE){
					File f = getFile(downloadurl);
					boolean flag = checkFileMd5Common(f,md5str);
					if(flag) {
						installApk(downloadurl);

						return;
					}

					// 下载完成了，然后进行md5校验不通过，清理原有的文件重新下载
					deleteApkFileIfExist(f);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else{
			// No entry exists, for example after a restart or after installApk removed it. A file
			// left from an earlier run is installed directly when its MD5 matches.
			LogUtil.i(TAG, "downloadApk check file >>" + md5str);
			File f = getFile(downloadurl);
			boolean flag = checkFileMd5Common(f,md5str);
			LogUtil.i(TAG, "downloadApk: md5 >>" + flag);
			if(flag) {
				installApk(downloadurl);

				return;
			}
			deleteApkFileIfExist(f);
		}


		// Example: with two URLs in DOWNING, a third request is refused with a toast. With one, it
		// proceeds.
		int downNum = getDownloadNum();
		if( downNum >= DOWN_MAX_NUM) {
			BridgeActivity.showToast(BridgeActivity.appActivity, "当前有多个下载任务...");

			return;
		}

		LogUtil.i(TAG, "downloadApk: real start ");
		// Records START before the thread begins, so a repeat call for the same URL is refused
		// while the thread is still connecting.
		mDownLoadBack.onStart(downloadurl);

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					URL url = new URL(downloadurl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					int resCode = connection.getResponseCode();
					if(resCode == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();
						if(is != null) {
							// Progress is count/total as a decimal string: 512 of 2048 bytes gives
							// "0.25". getContentLength returns -1 when the length is unknown.
							int total = connection.getContentLength();
							int count = 0;

							// Writes to the same path that downloadApk checked and cleared,
							// overwriting any file already there.
							File file = getFile(downloadurl);

							FileOutputStream fos = new FileOutputStream(file);
							byte[] buffer = new byte[1024];
							int len = -1;
							while((len = is.read(buffer)) != -1) {
								//write
								fos.write(buffer,0,len);
								count += len;

								String strPro = count * 1.0 / total  + "";
								mDownLoadBack.onProgress(downloadurl,strPro);
							}

							fos.close();
							fos.flush();


						}
						is.close();

						// The finished file is verified again. Only a matching digest reaches
						// onComplete, which installs it. Otherwise the file is removed and the
						// entry is marked FAILED.
						File downloaded = getFile(downloadurl);
						if(checkFileMd5Common(downloaded, md5str)) {
							mDownLoadBack.onComplete(downloadurl);
						} else {
							deleteApkFileIfExist(downloaded);
							mDownLoadBack.onFailed(downloadurl);
						}
					} else {
						mDownLoadBack.onFailed(downloadurl);
					}

				}catch (Exception e) {
					e.printStackTrace();
					mDownLoadBack.onFailed(downloadurl);
				}

			}
		}).start();

	}

	/**
	 * Builds <external cache>/download/<last URL segment> and creates the folder if it is missing.
	 * Two URLs ending in the same name share one file.
	 */
	private File getFile(String downloadUrl) {
		File external = new File(
				mActivity.getExternalCacheDir(),
				"download"
		);
		if(!external.exists()) {
			external.mkdir();
		}

		return new File(external,getFilePath(downloadUrl));
	}

	private String getFilePath(String downloadUrl) {
		return downloadUrl.substring(downloadUrl.lastIndexOf("/"));
	}

	/**
	 * Each event overwrites the URL's entry. Start, complete and failure send a snapshot at once,
	 * while progress is throttled. onComplete runs on the download thread, so the installer is
	 * launched from there.
	 */
	private DownLoadBackInterface mDownLoadBack = new DownLoadBackInterface() {
		@Override
		public void onStart(String downloadUrl) {
			LogUtil.i(TAG, "onStart: ");
			changeDownState(downloadUrl, DOWN_STATE.START,"0",true);
		}

		@Override
		public void onComplete(String downloadUrl) {
			LogUtil.i(TAG, "onComplete: ");
			changeDownState(downloadUrl, DOWN_STATE.COMPLETE,"1",true);
			installApk(downloadUrl);
		}

		@Override
		public void onProgress(String downloadUrl, String progress) {

			changeDownState(downloadUrl, DOWN_STATE.DOWNING, progress,false);
		}

		@Override
		public void onFailed(String downloadUrl) {
			LogUtil.i(TAG, "onFailed: " + downloadUrl);
			changeDownState(downloadUrl, DOWN_STATE.FAILED, "0",true);
		}
	};

	/**
	 * From Android N the file is exposed through a FileProvider with the authority
	 * "<package>.fileProvider". After launching, the entry is removed, so the next downloadApk
	 * call re-checks the file on disk. Nothing happens if the file is missing.
	 */
	public void installApk(String downloadUrl){
        LogUtil.i(TAG, "installApk: " + downloadUrl);
		Intent intent= new Intent(Intent.ACTION_VIEW);
		File f = getFile(downloadUrl);
		if(f != null && f.exists()) {
			//判断版本是否在7.0以上
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri fileUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileProvider",f);//包名+".fileProvider"
				intent.setDataAndType(fileUri,"application/vnd.android.package-archive");

				// If the install grant is missing, the settings screen opens instead and the map
				// entry is kept.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					boolean hasInstallPermission = mActivity.getPackageManager().canRequestPackageInstalls();

					if (!hasInstallPermission) {
						//打开允许安装权限设置界面
						startInstallPermissionSettingActivity(downloadUrl);
						return;
					}
				}

			} else {
				intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			PackageManager pm =mActivity.getPackageManager();

			// The installer starts only if some activity resolves the intent, but the entry is
			// removed either way.
			List<ResolveInfo> ls = pm.queryIntentActivities(intent, 0);
			if (ls.size() > 0){
				mActivity.startActivity(intent);
			}
			mDownMap.remove(downloadUrl);
		}
    }
	/**
	 * Request code 700 and the downUrl extra are for the activity's result handling. This method
	 * only opens the screen.
	 */
	private void startInstallPermissionSettingActivity(String downloadUrl) {
		Uri packageURI = Uri.parse("package:" + mActivity.getPackageName());
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
		intent.putExtra("downUrl", downloadUrl);
		mActivity.startActivityForResult(intent, 700);
	}

	/**
	 * Replaces the whole entry rather than updating fields. ischange true forces downBack to send,
	 * while false lets it throttle.
	 */
	private void changeDownState(String downloadUrl,DOWN_STATE ds,String progress,boolean ischange) {

		try {
			JSONObject stateJson = new JSONObject();
			stateJson.put("url",downloadUrl);
			stateJson.put("state",ds);
			stateJson.put("p",progress);

			mDownMap.put(downloadUrl,stateJson);

			downBack(ischange);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Calls that are not forced and come within 10 ms of the last send are dropped: progress at
	 * 1000 ms and 1005 ms sends only the first. The payload is {methed: "sg_download", data:
	 * "{url: {s, p}}"}, with data nested as a string.
	 */
	public void downBack(boolean ischange) {

		long curTime = (new Date()).getTime();
		if(!ischange && ((curTime - downbackTime) < 10L)) {
			return;
		}

		LogUtil.i(TAG, "downBack: ");
		// The timestamp is updated even when isCallBackState is false, so throttling still
		// applies.
		downbackTime = curTime;

		try {

			JSONObject downBack = new JSONObject();

			Iterator<Map.Entry<String, JSONObject>> iterator = mDownMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, JSONObject> next = iterator.next();
				String key = next.getKey();
				JSONObject value = next.getValue();

				JSONObject entryJson = new JSONObject();
				entryJson.put("s",((DOWN_STATE)value.get("state")).ordinal());
				entryJson.put("p",value.get("p"));

				downBack.put(key,entryJson);
			}

			JSONObject json = new JSONObject();
			json.put("methed","sg_download");
			json.put("data",downBack.toString());
			if(isCallBackState) {
				Helper.setLoginResponseToUnity(json.toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}



	}

	/**
	 * Streams the file in 1024-byte chunks. Returns null for a non-file or any read error. %032x
	 * pads to 32 lowercase hex digits, so leading zero bytes are kept.
	 */
	public String getFileMD5(File file) {
		if(!file.isFile()) {
			// 未知文件
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while((len = in.read(buffer,0,1024)) != -1){
				digest.update(buffer,0,len);
			}
			in.close();
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return String.format("%032x", bigInt);
	}

	/**
	 * Counts only DOWNING entries, using == because the enum object itself is stored.
	 */
	public int getDownloadNum() {
		int num = 0;
		try {
			Iterator<Map.Entry<String, JSONObject>> iterator = mDownMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, JSONObject> next = iterator.next();
				JSONObject value = next.getValue();

				if(value.get("state") == DOWN_STATE.DOWNING) {
					num ++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(TAG, "getDownloadNum: " + num);
		}
		return num;
	}

	// 检查文件 md5 值
	public boolean checkFileExistMd5(String downloadUrl,String md5str) {

		// Uses the same cache path as downloadApk and returns false when no file exists there.
		File f = getFile(downloadUrl);
		if(f.exists()) {

			String md5 = getFileMD5(f);
			return md5.equals(md5str);
		}

		return false;
	}

	/**
	 * The delete result is ignored. A file that survives is overwritten later by FileOutputStream.
	 */
	void deleteApkFileIfExist(File f){
		if(f!=null&&f.exists()) {
			f.delete();//删除以前下载的安装包
		}

	}

	/**
	 * Returns false when the file is missing or md5str is null or empty. Otherwise it compares
	 * case-sensitively with the lowercase digest.
	 */
	boolean checkFileMd5Common(File f,String md5str) {

		if(f != null && f.exists() && !TextUtils.isEmpty(md5str)) {

			String md5 = getFileMD5(f);
			LogUtil.i(TAG, "checkFileMd5Common: " + md5 + "/" + md5str);
			return md5.equals(md5str);
		}
		return false;
	}
	
	/**
	 * Always sends the result, regardless of isCallBackState, as {methed: "sg_checkInstall",
	 * install: 1 or 0}.
	 */
	public void checkInstall(String pgName) {
		boolean installed = checkApkIsInstall(pgName);
		LogUtil.i(TAG, "checkInstall: " + pgName + "/" + installed);
		try {
			JSONObject json = new JSONObject();
			json.put("methed","sg_checkInstall");
			json.put("install",installed ? 1 : 0);
			Helper.setLoginResponseToUnity(json.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

		/**
		 * getPackageInfo throws for an unknown package, so any exception is treated as not
		 * installed.
		 */
		private boolean checkApkIsInstall(String packageName) {
			if (TextUtils.isEmpty(packageName)) {
				return false;
			}
			try {
				mActivity.getPackageManager().getPackageInfo(packageName, 0);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

	public void jumpToSgGame(String url,String phone,String pwd) {

		if(TextUtils.isEmpty(url)) {
			return;

		}

		LogUtil.i(TAG, "jumpToSgGame: " + url);

		url += "?phone="+Uri.encode(phone) + "&pwd="+Uri.encode(pwd);

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		mActivity.startActivity(intent);
	}
}
