/*
 * Builds the query string for a statistics request: a shared block of device, app and channel
 * parameters, followed by the action parameters each subclass supplies. The constructor fills
 * static fields shared by every instance (uid, market channel and its AES-encrypted form, app
 * version). Each init step acts only while its field is still null or empty, so later instances
 * reuse the stored values. getUrl joins getCommonUrl with the subclass's getActionParams, which
 * normally begins with getAction. Network type, carrier and system version are read on every call,
 * while the device model is cached once it is non-empty.
 */
package com.music.taihe.sdk.log.action;

import android.text.TextUtils;

import com.music.taihe.sdk.log.LogParamUtils;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.utils.DeviceInfo;
import com.music.taihe.sdk.utils.NetworkHelpers;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.security.AES;

import java.io.Serializable;

public abstract class BaseAction implements LogAction, Serializable {

	// 一级指标
	protected static final String TAG_ACTION = "action";

	// 二级指标
	public static final String TAG_SOFTWARE_VERSION = "v"; // 软件版本
	private static final String TAG_PRODUCT = "type"; // 产品
	public static final String TAG_MARKET_CHANNEL = "mc"; // 市场渠道
	private static final String TAG_MARKET_CHANNEL_ENCODE = "mcs"; // 市场渠道加密编码
	private static final String TAG_DEVICE = "mod"; // 设备
	private static final String TAG_DEVICE_MODEL = "dm"; // 设备型号
	private static final String TAG_ANDROID_SYS_VER = "dm_ver"; // 手机系统版本
	private static final String TAG_NETWORK_STATE = "ns"; // 手机网络状态
	private static final String TAG_CARRIER = "carri"; // 手机运营商
	protected static final String TAG_PID = "pid";
	private static final String TAG_UID = "uid";
	private static final String TAG_CALLAPP = "callapp";

	// 具体指标
	private static final String TAG = "BaseAction";
	/**
	 * These static fields are shared by every action and are filled by the constructor's init
	 * steps, not per instance.
	 */
	private static String mAppVersion; // 软件版本
	private static String mMc; // 市场渠道
	private static String mEncodedMc; // 市场渠道加密串

	private static final String PARAM_IMEI = "IMEI";
	private static final String PARAM_MEID = "MEID";
	private static String mUid = "";
	private static String mDeviceModel = "";
	/**
	 * getCommonUrl appends the callapp pair only when this is non-empty, so leaving it empty drops
	 * the pair from every URL.
	 */
	public static String mDefaultCallapp = "";
	
	private static final String PRODUCT_TING = "t";
	
	private static final String DEFAULT_DEV = "android"; // 设备
	private static final String DEFAULT_PROD = "t";
	
	private int mDefaultPid = 122;

	protected boolean mNeedCache = true;

	/**
	 * The three init steps each return at once when their static field is already set, so
	 * constructing many actions does not repeat the work.
	 */
	public BaseAction() {
		super();
		initUid();
		initMarketChannel();
		initAppVersion();
	}

	/**
	 * Encrypts with a fixed key. On any exception it prints the stack trace and returns an empty
	 * string, so mcs goes out empty instead of construction failing.
	 */
	private static String encodeString(String before) {
		String after = "";
		try {
			after = AES.encrypt("YOUR_AES_KEY", before);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return after;
	}

	private String getCallApp() {
		return LogParamUtils.makeParam(TAG_CALLAPP, mDefaultCallapp);
	}

	public static String getMCEncode() {
		return LogParamUtils.makeParam(BaseAction.TAG_MARKET_CHANNEL_ENCODE, mEncodedMc);
	}

	public static String getMarketChannel() {
		return LogParamUtils.makeParam(BaseAction.TAG_MARKET_CHANNEL, mMc);
	}

	/**
	 * Writes the type pair by hand rather than through makeParam, then adds the mc and mcs pairs,
	 * giving three pairs joined by "&".
	 */
	public static String getProduct() {
		return TAG_PRODUCT + "=" + PRODUCT_TING + "&" + getMarketChannel() + "&" + getMCEncode();
	}

	private void initAppVersion() {
		if (mAppVersion == null) {
			mAppVersion = "1.0.8";
		}
	}

	private void initMarketChannel() {
		if (mMc == null) {
			mMc = "defaultchannel";
			mEncodedMc = encodeString(mMc);
		}
	}

	public abstract String getActionCode();

	/**
	 * Pairs the action tag with the subclass's code; subclasses put this first in their parameter
	 * block.
	 */
	protected String getAction() {
		return LogParamUtils.makeParam(BaseAction.TAG_ACTION, getActionCode());
	}

	protected abstract String getActionParams();

	/**
	 * A null or empty SDK version is reported as "none" so the pair is never blank.
	 */
	protected String getAndroidSysVersion() {
		String sdkVersion = new DeviceInfo(PlayerManager.getAppContext()).getSdkVersion();
		if (sdkVersion == null || sdkVersion.length() == 0) {
			sdkVersion = "none";
		}
		return LogParamUtils.makeParam(BaseAction.TAG_ANDROID_SYS_VER, sdkVersion);
	}

	protected String getCarrier() {
		return LogParamUtils.makeParam(BaseAction.TAG_CARRIER, NetworkHelpers.getNetworkCarrier(PlayerManager.getAppContext()));
	}

	/**
	 * The pair order is fixed: pid, the product group (type, mc, mcs), mod, v, uid, dm, dm_ver,
	 * ns, carri, then the optional callapp. There is no trailing "&", so getUrl supplies the
	 * separator before the action block.
	 */
	protected String getCommonUrl() {
		StringBuilder url = new StringBuilder();
		url.append(getPid()).append("&");
		url.append(getProduct()).append("&");
		url.append(getDevice()).append("&");
		url.append(getSoftwareVersion()).append("&");
		url.append(getDeviceUID()).append("&");
		url.append(getDeviceModel()).append("&");
		url.append(getAndroidSysVersion()).append("&");
		url.append(getNetworkState()).append("&");
		url.append(getCarrier());
		if(!TextUtils.isEmpty(mDefaultCallapp)) {
			url.append("&").append(getCallApp());
		}
		return url.toString();

	}

	protected String getDevice() {
		return LogParamUtils.makeParam(BaseAction.TAG_DEVICE, DEFAULT_DEV);

	}

	/**
	 * Caches the phone model in a static field and queries DeviceInfo again only while the cached
	 * value is empty.
	 */
	protected String getDeviceModel() {
		if (mDeviceModel == null || mDeviceModel.length() == 0) {
			mDeviceModel = new DeviceInfo(PlayerManager.getAppContext()).getPhoneModel();
		}
		return LogParamUtils.makeParam(BaseAction.TAG_DEVICE_MODEL, mDeviceModel);
	}

	protected String getDeviceUID() {
		return LogParamUtils.makeParam(BaseAction.TAG_UID, mUid);
	}

	public boolean getNeedCache() {
		return mNeedCache;
	}

	protected String getNetworkState() {
		return LogParamUtils.makeParam(BaseAction.TAG_NETWORK_STATE, NetworkHelpers.getNetworkType(PlayerManager.getAppContext()));
	}

	protected String getPid() {
		return LogParamUtils.makeParam(BaseAction.TAG_PID, mDefaultPid);
	}

	protected String getSoftwareVersion() {
		return LogParamUtils.makeParam(BaseAction.TAG_SOFTWARE_VERSION, mAppVersion);
	}

	/**
	 * Joins the common block and the subclass's action block with a single "&".
	 */
	public String getUrl() {
		return "http://click.stats.example/v.gif?" + getCommonUrl() + "&" + getActionParams();
	}

	/**
	 * Prefixes the device ID with "[IMEI]" on GSM phones and "[MEID]" on CDMA phones, and adds no
	 * prefix otherwise. For example, a GSM phone with ID 12345 gets the uid "[IMEI]12345".
	 */
	private void initUid() {
		if (StringUtils.isEmpty(mUid)) {
			DeviceInfo deviceInfo = new DeviceInfo(PlayerManager.getAppContext());
			if (StringUtils.isEmpty(mUid)) {
				String phoneType = deviceInfo.getPhoneType();
				String deviceID = deviceInfo.getDeviceId();

				StringBuilder sb = new StringBuilder();
				if (phoneType.equalsIgnoreCase("GSM")) {
					sb.append("[").append(PARAM_IMEI).append("]");
				} else if (phoneType.equalsIgnoreCase("CDMA")) {
					sb.append("[").append(PARAM_MEID).append("]");
				}
				sb.append(deviceID);
				mUid = sb.toString();
			}
		}
	}

}
