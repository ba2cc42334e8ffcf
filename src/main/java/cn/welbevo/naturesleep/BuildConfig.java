package cn.welbevo.naturesleep;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String REWARDED_AD_UNIT = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	public static final boolean DIRECT_DISTRIBUTION = true;
	public static final String BUILD_TYPE = "direct";
	public static final String VERSION_NAME = "0.1.8";
	public static final String APPLICATION_ID = "cn.welbevo.naturesleep";
	public static final int VERSION_CODE = 9;
}
