package jp.co.norvaren.snsshare;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * SNS共有クラス
 */
public class SnsShare
{
	//**************************************************
	// 公開データ
	//**************************************************
	/**
	 * SNS共有に関する処理結果コード
	 * CreateChooser returns these numbers to the caller, so each value must stay fixed.
	 */
	public enum Result
	{
		/** 成功 */
		Success(0),
		/** 利用できない */
		NotAvailable(1),
		/** 想定外のエラー */
		Error(2),
		;

		/** メンバ変数 */
		private final int value;

		/**
		 * コンストラクタ
		 * @param value 値
		 */
		Result(int value)
		{
			this.value = value;
		}

		/**
		 * 値の取得
		 * @return 値
		 */
		public int GetValue()
		{
			return value;
		}
	}

	// 共有するデータのタイプ
	private enum IntentType
	{
		/** テキスト */
		TextPlain("text/plain"),
		/** png画像 */
		ImagePng("image/png"),
		/** jpg画像 */
		ImageJpg("image/jpeg"),
		;

		private final String value;

		IntentType(String value)
		{
			this.value = value;
		}

		public String GetValue()
		{
			return value;
		}
	}

	//**************************************************
	// 公開関数
	//**************************************************
	/**
	 * 共有のIntentを実行する
	 * @param text　送信するテキスト
	 * @param filePath　送信するファイルのフルパス
	 * @return Result 処理結果
	 */
	public static int CreateChooser(String text, String filePath)
	{
		try
		{
			// 送信するデータの種類　
			IntentType type = getIntentType(filePath);

			// 共有ダイアログ起動
			Intent data = createAppIntent(null, Intent.ACTION_SEND, type.GetValue());

			if (data != null)
			{
				// The text is attached even when a file is also shared.
				data.putExtra(Intent.EXTRA_TEXT, text);
				if (type != IntentType.TextPlain){
					// A file is attached only when filePath is non-empty, as a content URI that the
					// receiving app is allowed to read.
					data.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(UnityPlayer.currentActivity, "jp.bralerex.pokemonquest.fileprovider", new File(filePath)));
					data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				// ACTION_SEND is started directly, so the system decides or asks which app
				// receives it.
				UnityPlayer.currentActivity.startActivity(data);
				return Result.Success.GetValue();
			}
			else
			{
				return Result.NotAvailable.GetValue();
			}
		}
		catch (Exception e)
		{
			// Any exception is reported as Error, including one from startActivity.
			return Result.Error.GetValue();
		}
	}

	//**************************************************
	// 非公開関数
	//**************************************************
	/**
	 * 送信する情報のタイプ取得
	 * @param filePath 送信するファイル名
	 * @return 送信するデータの種類
	 */
	private static IntentType getIntentType(String filePath){
		// A null filePath throws here, and CreateChooser turns that into Error.
		if(filePath.equals("")){
			return IntentType.TextPlain;
		}
		int index = filePath.lastIndexOf(".");
		// Without a dot, lastIndexOf gives -1 and the whole path is used. "a/b.PNG" gives "png",
		// and any other extension is sent as image/jpeg.
		String extension  = filePath.substring(index + 1).toLowerCase(Locale.getDefault());
		if(extension.equals("png")){
			return IntentType.ImagePng;
		}
		else{
			return IntentType.ImageJpg;
		}
	}

	/**
	 * 指定アプリ向け用のIntentを作成する
	 * @param classNameFilter クラス名
	 * @param action アクション
	 * @param type データ種類
	 * @return Intentデータ
	 * @throws Exception 例外
	 */
	private static Intent createAppIntent(String classNameFilter, String action, String type) throws Exception
	{
		try
		{
			final Intent intent = new Intent(action);
			intent.setType(type);

			List<ResolveInfo> resolveInfoList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			// フィルタを指定しているときは、一致するクラスを含むデータのみを対象にしたデータを作成する
			if (!"".equals(classNameFilter) && classNameFilter != null)
			{
				// The filter matches a substring of the activity class name and the first match
				// wins. No match falls through to null.
				for (ResolveInfo resolveInfo : resolveInfoList)
				{
					if(resolveInfo.activityInfo.name.contains(classNameFilter))
					{
						intent.setClassName(
												resolveInfo.activityInfo.packageName,
												resolveInfo.activityInfo.name);
						return intent;
					}
				}
			}
			// フィルタ指定なし
			else
			{
				// With no filter the intent stays implicit. It is returned only if some activity
				// accepts the type.
				return (!resolveInfoList.isEmpty()) ? intent : null;
			}
		}
		catch (Exception e)
		{
			// 異常発生をスロー
			throw e;
		}

		return null;
	}

}
