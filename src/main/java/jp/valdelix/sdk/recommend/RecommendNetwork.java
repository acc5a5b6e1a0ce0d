package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * おすすめ機能コアメソッド
 * 
 */
public class RecommendNetwork implements Serializable {
	/**
	 * Every public method is static and forwards to the shared coreInstance, so an instance
	 * carries no state and its serialized form is empty. Entry points that show a view build the
	 * ValdelixListenerContainer before any check. Where they check the Android version, they do
	 * so before the initialization check. When a check fails they return without calling the core.
	 * openAppList and openAdScreen skip the version check. openVideoView and openVideoActivty
	 * leave spotId out of the container and pass it only to the core. closeAdArea closes both the
	 * core area and the native area for the same layout. The 50 passed to every interstitial call
	 * is fixed here for all callers.
	 */
	private static final long serialVersionUID = 1L;

	// バナー広告情報保存クラス
	public static class AdDisplayStatus {
		/**
		 * Package-private, so only code in this package creates a status. Both fields start at 0
		 * until a setter is called.
		 */
		AdDisplayStatus() {
		};

		// バナー広告表示区分
		private int banner_display_status = 0;
		// 未読数
		private int unread_count = 0;

		/**
		 * バナー広告表示区分を取得します。
		 * 
		 */
		public int getBannerDisplayStatus() {
			// Returns the stored value unchanged. 0 is both the initial value and a value that can
			// be set, and the two cannot be told apart.
			return banner_display_status;
		}

		/**
		 * バナー広告表示区分を設定します。
		 * 
		 */
		public void setBannerDisplayStatus(int displayStatus) {
			// No range check; any int is stored as given.
			this.banner_display_status = displayStatus;
		}

		/**
		 * 未読数を取得します。
		 */
		public int getUnreadCount() {
			// Starts at 0. The value is whatever was last set; nothing is counted here.
			return unread_count;
		}

		/**
		 * 未読数を設定します。
		 */
		public void setUnreadCount(int unreadCount) {
			// Stored as given, including negative values.
			this.unread_count = unreadCount;
		}
	}

	// インスタンス
	private static final RecommendNetwork instance = new RecommendNetwork();

	/**
	 * インスタンスを取得します。
	 */
	public static RecommendNetwork getInstance() {
		// The singleton is created during class initialization, before coreInstance is assigned.
		// That only works because the private constructor touches nothing; reading coreInstance
		// from the constructor would see null. Callers rarely need this object, since every
		// operation is a static method.
		return instance;
	}

	// コアクラスインスタンス
	private static RecommendNetworkCore coreInstance = new RecommendNetworkCore();

	/**
	 * コンストラクタです。
	 */
	private RecommendNetwork() {
	}

	// --------------------------------
	// 全画面アプリリスト呼び出し
	// --------------------------------
	/**
	 * アプリ一覧画面を表示します。
	 * 
	 * @param activity
	 *            アプリリスト表示処理を呼び出したActivity
	 * @param spotId
	 *            広告枠ID
	 * @param listener
	 *            アプリリストWebViewのイベントリスナーを指定する。不要な場合は null を指定する。
	 */
	@Deprecated
	public static void openAppList(Activity activity, String spotId,
			ValdelixWebViewListener listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, null, spotId, listener);

		// Applilink初期化チェック
		if (!Utils.initCheck(listenerContainer))
			return;

		// アプリリスト表示処理呼び出し
		coreInstance.openAdScreen(activity, AdModel.LIST, spotId,
				AdVerticalAlign.MIDDLE, listenerContainer);
	}

	/**
	 * アプリ一覧画面を表示します。
	 * 
	 * @param activity
	 *            アプリリスト表示処理を呼び出したActivity
	 * @param spotId
	 *            広告枠ID
	 * @param listener
	 *            アプリリストWebViewのイベントリストを指定する。不要な場合はnullを指定する。
	 */
	public static void openAppList(Activity activity, String spotId,
			ValdelixWebViewListener3 listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, null, spotId, listener);
																
		// Applilink初期化チェック
		if (!Utils.initCheck(listenerContainer))
			return;

		// アプリリスト表示処理呼び出し
		coreInstance.openAdScreen(activity, AdModel.LIST, spotId,
				AdVerticalAlign.MIDDLE, listenerContainer);
	}

	// --------------------------------
	// 全画面広告呼び出し
	// --------------------------------
	/**
	 * スポットIDを指定し全画面WebViewにスポットIDで設定されている広告を表示します。
	 * 
	 * @param activity
	 *            全画面WebViewを呼び出したActivity
	 * @param spotId
	 *            広告枠ID
	 * @param listener
	 *            全画面WebViewのイベントリスナーを指定します。不要な場合はnullを指定します。
	 */
	public static void openAdScreen(Activity activity, AdModel adModel,
			String spotId, ValdelixWebViewListener listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, adModel, spotId, listener);
		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(null, listenerContainer))
			return;

		// 全画面広告表示処理呼び出し
		coreInstance.openAdScreen(activity, adModel, spotId,
				AdVerticalAlign.MIDDLE, listenerContainer);
	}

	/**
	 * スポットIDを指定し全画面WebViewにスポットIDで設定されている広告を表示します。
	 * 
	 * @param activity
	 *            全画面WebViewを呼び出したActivity
	 * @param baseUrl
	 * 			  外部広告タグのURL
	 * @param adModel
	 *            全画面表示パターン
	 * @param spotId
	 *            広告枠ID
	 * @param listener
	 *            全画面WebViewのイベントリスナーを指定します。不要な場合はnullを指定します。
	 */
	public static void openAdScreen(Activity activity, String baseUrl, AdModel adModel,
			String spotId, ValdelixWebViewListener2 listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				baseUrl, adModel, spotId, listener);
		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(null, listenerContainer))
			return;

		// 全画面広告表示処理呼び出し
		coreInstance.openAdScreen(activity, adModel, spotId,
				AdVerticalAlign.MIDDLE, listenerContainer);
	}

	// --------------------------------
	// 広告エリア呼び出し
	// --------------------------------
	/**
	 * 広告エリアを表示します。
	 * 
	 * @param activity
	 *            広告エリア表示処理を行うActivity
	 * @param backgroundLayout
	 *            広告エリアを表示するViewGroup
	 * @param rect
	 *            表示する位置
	 * @param adModel
	 *            広告表示パターン
	 * @param spotId
	 *            広告枠ID
	 * @param adVerticalAlign
	 *            広告を載せるViewGroupの縦位置
	 * @param listener
	 *            広告WebViewのイベントリスナーを指定する。不要な場合は null を指定する。
	 */
	@Deprecated
	public static void openAdArea(Activity activity,
			ViewGroup backgroundLayout, Rect rect, AdModel adModel,
			String spotId, AdVerticalAlign adVerticalAlign,
			ValdelixWebViewListener listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, adModel, spotId, listener);

		// create時のAndroidバージョンチェック
		if (!Utils.isSupportedAndroidVersion())
			return;

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(listenerContainer))
			return;

		// ネイティブ広告エリア呼び出し
		coreInstance.openAdAreaNative(activity, backgroundLayout, rect,
				adModel, spotId, adVerticalAlign, listenerContainer);
	}
	
	/**
	 * 広告エリアを表示します。
	 * 
	 * @param activity
	 *            広告エリア表示処理を行うActivity
	 * @param backgroundLayout
	 *            広告エリアを表示するViewGroup
	 * @param baseUrl
	 * 			  外部広告タグURL
	 * @param rect
	 *            表示する位置
	 * @param adModel
	 *            広告表示パターン
	 * @param spotId
	 *            広告枠ID
	 * @param adVerticalAlign
	 *            広告を載せるViewGroupの縦位置
	 * @param listener
	 *            広告WebViewのイベントリスナーを指定する。不要な場合は null を指定する。
	 */
	public static void openAdArea(Activity activity,
			ViewGroup backgroundLayout, String baseUrl, Rect rect, AdModel adModel,
			String spotId, AdVerticalAlign adVerticalAlign,
			ValdelixWebViewListener2 listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				baseUrl, adModel, spotId, listener);

		// create時のAndroidバージョンチェック
		if (!Utils.isSupportedAndroidVersion())
			return;

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(listenerContainer))
			return;

		// ネイティブ広告エリア呼び出し
		coreInstance.openAdAreaNative(activity, backgroundLayout, rect,
				adModel, spotId, adVerticalAlign, listenerContainer);
	}

	// --------------------------------
	// 広告エリアクローズ処理
	// --------------------------------
	/**
	 * 広告エリアを閉じます。
	 * 
	 * @param activity
	 *            呼び出し元アクティビティ
	 * @param backgroundLayout
	 *            削除対象のViewGroup
	 */
	public static void closeAdArea(final Activity activity,
			final ViewGroup backgroundLayout) {
		// Applilinkの初期化を確認する。
		if (!Utils.initCheck())
			return;

		// コアライブラリの広告エリアクローズ呼び出し
		coreInstance.closeAdArea(activity, backgroundLayout);
		// ネイティブの広告エリアクローズ呼び出し
		coreInstance.closeAdAreaNative(activity, backgroundLayout);
	}

	// --------------------------------
	// 広告エリアビジブル変更処理
	// --------------------------------
	/**
	 * 広告エリアの表示状態を変更します。
	 * 
	 * @param activity
	 *            呼び出し元アクティビティ
	 * @param backgroundLayout
	 *            対象のViewGroup
	 * @param isVisible
	 *            表示する場合はtrue
	 */
	public static void setAdAreaVisible(Activity activity,
			ViewGroup backgroundLayout, boolean isVisible) {

		// Applilinkの初期化を確認する。
		if (!Utils.initCheck())
			return;

		// 広告エリア表示状態変更呼び出し
		coreInstance.setAdAreaVisible(activity, backgroundLayout, isVisible);
	}

	// --------------------------------
	// インターステイシャル
	// --------------------------------
	/**
	 * インタースティシャル広告を表示する。
	 * 
	 * @param activity
	 *            ダイアログ表示を行うActivity。
	 * @param spotId
	 *            広告枠ID
	 * @param listener
	 *            ダイアログ表示イベントリスナーを指定する。不要な場合は null を指定する。
	 */
	@Deprecated
	public static void openInterstitial(final Activity activity,
			final String spotId, final ValdelixWebViewListener listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, null, spotId, listener);

		// create時のAndroidバージョンチェック
		if (!Utils.isSupportedAndroidVersion())
			return;

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(listenerContainer))
			return;

		// インターステイシャル呼び出し
		coreInstance.openInterstitialNative(activity, spotId,
				50, listenerContainer);
	}
	
	/**
	 * インタースティシャル広告を表示する。
	 * 
	 * @param activity
	 *            ダイアログ表示を行うActivity。
	 * @param spotId
	 *            広告枠ID
	 * @param listener
	 *            ダイアログ表示イベントリスナーを指定する。不要な場合は null を指定する。
	 */
	public static void openInterstitial(final Activity activity,
			final String spotId, final ValdelixWebViewListener2 listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, null, spotId, listener);

		// create時のAndroidバージョンチェック
		if (!Utils.isSupportedAndroidVersion())
			return;

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(listenerContainer))
			return;

		// インターステイシャル呼び出し
		coreInstance.openInterstitialNative(activity, spotId,
				50, listenerContainer);
	}
	
	/**
	 * 動画インタースティシャル広告を表示する。
	 * 
	 * @param activity
	 *            ダイアログ表示を行うActivity。
	 * @param spotId
	 *            広告枠ID
	 * @param listener
	 *            ダイアログ表示イベントリスナーを指定する。不要な場合は null を指定する。
	 */
	public static void openInterstitialMovie(final Activity activity,
			final String spotId, final ValdelixWebViewListener2 listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, null, spotId, listener);

		// create時のAndroidバージョンチェック
		if (!Utils.isSupportedAndroidVersion())
			return;

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(listenerContainer))
			return;

		// インターステイシャル呼び出し
		coreInstance.openInterstitialMovieNative(activity, spotId,
				50, listenerContainer);
	}

	// --------------------------------
	// アプリステータス取得
	// --------------------------------
	/**
	 * アプリリストの表示ステータスを取得します。
	 * 
	 * @param handler
	 *            アプリ状態取得のコールバッククラス(必須)
	 */
	public static void getAppListStatus(ValdelixNetworkHandler handler) {

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(handler))
			return;

		// The init check has already passed here, and getAdStatus runs it once more. Apart from
		// that extra check, this is the same as calling getAdStatus(AdModel.LIST, handler).
		getAdStatus(AdModel.LIST, handler);
	}

	/**
	 * 広告の表示ステータスを取得します。
	 * 
	 * @param adModel
	 *            広告タイプ（ENUM）
	 * @param handler
	 *            アプリ状態取得のコールバッククラス(必須)
	 */
	public static void getAdStatus(AdModel adModel,
			final ValdelixNetworkHandler handler) {

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(handler))
			return;

		// 広告状態取得
		coreInstance.getAdStatus(adModel, handler);
	}

	/**
	 * 表示ステータスキャッシュをクリアします。
	 */
	public static void clearAdStatusCache() {
		// Applilinkの初期化を確認する。
		if (!Utils.initCheck())
			return;

		// キャッシュ削除処理を行う。
		coreInstance.clearAdStatusCache();
	}

	/**
	 * 指定したパッケージ名のアプリがインストールされているかどうかチェックします。
	 * 
	 * @param packageName
	 * @return true：インストールされている / false：インストールされていない
	 */
	public static boolean isInstalledAppli(String packageName) {

		// Applilinkの初期化を確認する。
		if (!Utils.initCheck())
			return false;

		// アプリインストールチェック呼び出し
		return coreInstance.isInstalledAppli(packageName);
	}

	// --------------------------------
	// 未読数取得系
	// --------------------------------
	/**
	 * 未読数を取得します。
	 * 
	 * @param adModel
	 *            広告タイプ（ENUM）
	 * @param handler
	 *            アプリ状態取得のコールバッククラス(必須)
	 */
	public static void getUnreadCount(AdModel adModel, String spotId,
			final ValdelixNetworkHandler handler) {

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(handler))
			return;

		// 未読数取得
		coreInstance.getUnreadCount(adModel, spotId, handler);
	}

	// --------------------------------
	// ネイティブ連携系
	// --------------------------------
	/**
	 * キャッシュ用ネイティブ広告表示情報取得処理を呼び出します。
	 * 
	 * @param handler
	 *            アプリ状態取得のコールバッククラス(必須)
	 */
	public static void makeNativeAdDataCache(
			final ValdelixNetworkHandler handler) {

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(handler))
			return;

		// 対象広告枠キャッシュ取得処理呼び出し
		coreInstance.makeNativeAdDataCache();
	}

	/**
	 * 広告表示ステータスを取得します
	 * 
	 * @param adModel
	 *            広告タイプ
	 * @param spotId
	 *            広告枠ID
	 * @param handler
	 *            アプリ状態取得のコールバッククラス(必須)
	 */
	public static void getAdDisplayStatus(AdModel adModel, String spotId,
			final ValdelixNetworkHandler handler) {

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(handler))
			return;

		// 広告ステータス取得
		coreInstance.getAdDisplayStatus(adModel, spotId, handler);
	}

	/**
	 * 動画ビューを表示します。
	 * 
	 * @param spotId
	 * @param activity
	 */
	public static void openVideoView(Activity activity, String spotId,
			ValdelixWebViewListener2 listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, null, null, listener);

		// create時のAndroidバージョンチェック
		if (!Utils.isSupportedAndroidVersion())
			return;

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(listenerContainer))
			return;

		// 動画ビュー呼び出し
		coreInstance.openVideoView(activity, spotId, listenerContainer);
	}

	/**
	 * 動画アクティビティを表示します。
	 * @param spotId
	 * @param activity
	 */
	public static void openVideoActivty(Activity activity, String spotId,
			ValdelixWebViewListener2 listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, null, null, listener);

		// create時のAndroidバージョンチェック
		if (!Utils.isSupportedAndroidVersion())
			return;

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(listenerContainer))
			return;

		// 動画ビュー呼び出し
		coreInstance.openVideoActivty(activity, spotId, false,
				listenerContainer);
	}
	
	// --------------------------------
	// 自社CM表示・タッチ通知
	// --------------------------------
	/**
	 * 自社CMを表示した際に呼び出す自社see用メソッド
	 * 
	 * @param spotId
	 *            広告枠ID
	 * @param movieId
	 *            動画ID
	 * @param movieUrl
	 *            動画URL
	 */
	public static void showOwnAd(String spotId, String movieId, String movieUrl) {
		// Unlike the other entry points, this runs no initialization or Android version check and
		// builds no listener container. The arguments go to the core as given, even before
		// initialization.
		coreInstance.showOwnAd(spotId, movieId, movieUrl);
	}

	/**
	 * 自社CMを表示した際に呼び出す自社see用メソッド
	 * 
	 * @param spotId
	 *            広告枠ID
	 * @param movieId
	 *            動画ID
	 * @param movieUrl
	 *            動画URL
	 */
	public static void showOwnAd(String spotId, AdModel adModel,
			String movieId, String movieUrl) {
		// Same as the three-argument form but also forwards adModel. No initialization check runs
		// here either.
		coreInstance.showOwnAd(spotId, adModel, movieId, movieUrl);
	}

	/**
	 * 自社CMをタッチした際に呼び出す自社touch用メソッド
	 * 
	 * @param activity
	 *            画面遷移処理を呼び出したActivity
	 * @param spotId
	 *            広告枠ID
	 * @param movieId
	 *            動画ID
	 * @param movieUrl
	 *            動画URL
	 * @param listener
	 *            全画面WebViewのイベントリスナーを指定します。不要な場合はnullを指定します。
	 */
	public static void touchOwnAd(Activity activity, String spotId,
			String movieId, String movieUrl, ValdelixWebViewListener2 listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, null, spotId, listener);

		// create時のAndroidバージョンチェック
		if (!Utils.isSupportedAndroidVersion())
			return;

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(listenerContainer))
			return;

		// The core is reached only when both checks pass, version first. The container carries
		// spotId and a null ad model, while movieId and movieUrl go straight to the core.
		coreInstance.touchOwnAd(activity, spotId, movieId, movieUrl,
				listenerContainer);
	}

	/**
	 * 自社CMをタッチした際に呼び出す自社touch用メソッド
	 * 
	 * @param activity
	 *            画面遷移処理を呼び出したActivity
	 * @param spotId
	 *            広告枠ID
	 * @param AdModel
	 *            広告HTML種別
	 * @param movieId
	 *            動画ID
	 * @param movieUrl
	 *            動画URL
	 * @param listener
	 *            全画面WebViewのイベントリスナーを指定します。不要な場合はnullを指定します。
	 */
	public static void touchOwnAd(Activity activity, String spotId,
			AdModel AdModel, String movieId, String movieUrl,
			ValdelixWebViewListener2 listener) {

		// リスナークラス準備
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(
				null, AdModel, spotId, listener);

		// create時のAndroidバージョンチェック
		if (!Utils.isSupportedAndroidVersion())
			return;

		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(listenerContainer))
			return;

		// The parameter is named AdModel, so inside this method that name refers to the argument,
		// not the enum type. The same value goes into the container and to the core.
		coreInstance.touchOwnAd(activity, spotId, AdModel, movieId, movieUrl,
				listenerContainer);
	}
	
	/**
	 * 外部広告の状態を取得します
	 * 
	 * @param handler
	 *            アプリ状態取得のコールバッククラス(必須)
	 */
	public static void getExternalAdStatus(final ValdelixNetworkHandler handler) {
		
		// Applilinkの初期化とリスナーを確認する。
		if (!Utils.initCheck(handler))
			return;
		
		// 広告ステータス取得
		coreInstance.getExternalAdStatus(handler);
	}
}
