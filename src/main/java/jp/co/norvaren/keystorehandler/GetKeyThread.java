/*
 * Runs KeyHandler.GetKeyImpl on its own thread and stores the result in KeyHandler.s_ReqeustedKey
 * under KeyHandler.s_LockObject, where KeyHandler.GetRequestedKey collects it.
 */
package jp.co.norvaren.keystorehandler;

import android.util.Log;

/**
 * 鍵の取得を別スレッドで行うためのクラス
 */
class GetKeyThread extends Thread
{
	/** ベースのキー */
	private String m_BaseKey;

	/**
	 * コンストラクタ
	 * @param baseKey ベースのキー
	 */
	public GetKeyThread(String baseKey){
		m_BaseKey = baseKey;
	}

	/**
	 * スレッド実装
	 */
	@Override
	public void run()
	{
		Log.v("KeyHandler.GetKeyThread", "Start GetKeyThread");
		// Stays null if GetKeyImpl throws, so a failed attempt stores null rather than a key.
		String resultKey = null;
		try{
			// 実際の鍵取得
			resultKey = KeyHandler.GetKeyImpl(m_BaseKey);
		}catch( Exception e ){
			e.printStackTrace();
		}

		Log.v("KeyHandler.GetKeyThread", "GetResult");

		synchronized(KeyHandler.s_LockObject)
		{
			// 鍵の設定
			KeyHandler.s_ReqeustedKey = resultKey;
		}
	}

}
