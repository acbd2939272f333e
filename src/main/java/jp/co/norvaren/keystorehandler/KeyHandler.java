/*
 * Produces a per-install key string for the Unity side and keeps it in the private
 * SharedPreferences file "pqdata". GetKey returns it on the caller's thread, while RequestKey
 * starts a GetKeyThread whose result GetRequestedKey later reads from the shared s_ReqeustedKey
 * under s_LockObject. On the first run GetKeyImpl takes a key recovered by GetKeyImpl_v100 from an
 * RSA-encrypted preference entry, or a random one, and stores it AES-encrypted together with its
 * AES key. Later runs decrypt it. s_Context must be set by GetKey or RequestKey before GetKeyImpl,
 * GetKeyImpl_v100 or RemoveKey runs.
 */
package jp.co.norvaren.keystorehandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 鍵の取得/破棄に関するクラス
 */
public class KeyHandler
{
	//**************************************************
	// 定数
	//**************************************************
	/** キーの保存に使用する設定ファイル名 */
	private static final String PREFERENCE_FILENAME = "pqdata";

	/** キーの保存時に使用するキー名 */
	private static final String PREFERENCE_KEY = "pqskey";
	/**
	 * PREFERENCE_KEY2 holds the Base64 AES ciphertext of the key and PREFERENCE_KEY3 the
	 * 16-character AES key that encrypts it; PREFERENCE_KEY is only read by GetKeyImpl_v100.
	 */
	private static final String PREFERENCE_KEY2 = "pqskey2";
	private static final String PREFERENCE_KEY3= "pqskey3";

	/** Keystore に保存しているキーの名前 */
	private static final String KEYSTORE_ALIAS1 = "pqalias";

	//**************************************************
	// メンバ変数
	//**************************************************
	/** コンテキスト(KeyStoreの利用に使用) */
	private static Context s_Context;

	//**************************************************
	// メンバ
	//**************************************************
	/** KeyHandler.RequestKey(string baseKey)の結果を入れる文字列バッファ */
	public static String s_ReqeustedKey = "";

	/** 同期オブジェクト */
	public static Object s_LockObject = new Object();

	/** 鍵取得スレッド */
	private static GetKeyThread s_Thread = null;

	//***************************************************************************
	// 公開メソッド
	//***************************************************************************
	/**
	 * 鍵の取得関数(同期)
	 * @param baseKey 鍵を作るために使うベース情報
	 * @return 作成した鍵文字列
	 */
	public static String GetKey(String baseKey) throws Exception
	{
		// Cached from Unity's current activity on first use; the application context is kept so it
		// stays valid after that activity ends.
		if( s_Context == null ){
			s_Context = UnityPlayer.currentActivity.getApplicationContext();
		}

		// Runs on the calling thread, and any exception reaches the caller.
		return GetKeyImpl(baseKey);
	}

	/**
	 * 鍵の取得関数(非同期要求)
	 * @param baseKey ベース情報
	 */
	public static void RequestKey(String baseKey) throws Exception
	{
		Log.v("KeyHandler", "Start RequestKey");

		if( s_Context == null ){
			s_Context = UnityPlayer.currentActivity.getApplicationContext();
		}

		// スレッドで鍵の取得
		s_Thread = new GetKeyThread(baseKey);
		// Each call starts a new thread and replaces s_Thread; an earlier thread still running
		// also writes s_ReqeustedKey when it finishes, so the last writer wins.
		s_Thread.start();
	}

	/**
	 * 鍵の取得関数(非同期結果)
	 * RequestKeyで鍵生成リクエストを投げた場合、別スレッドで鍵の生成が行われる
	 * 鍵の生成が完了している場合はそのキーを、そうでない場合は空の文字列が帰ってくる
	 * @param baseKey ベース情報
	 * @return 作成した鍵 / 空文字(作成中の場合のみ)
	 */
	public static String GetRequestedKey(String baseKey) throws Exception
	{
		Log.v("KeyHandler", "Start GetRequestedKey");

		// Same lock as GetKeyThread's write, so reading and resetting the field cannot interleave
		// with it.
		synchronized( s_LockObject )
		{
			String result = s_ReqeustedKey;

			// A reference comparison with the literal: the initial and reset values are that
			// literal, so while nothing new is stored "" comes back and state is untouched; a
			// stored key, or a null left by a failure, is returned once.
			if( result != "" )
			{
				// Resetting makes each finished result deliverable a single time.
				s_ReqeustedKey = "";
				s_Thread = null;
			}

			return result;
		}
	}

	//***************************************************************************
	// 非公開メソッド
	//***************************************************************************
	//**************************************************
	// 鍵の生成
	//**************************************************
	/**
	 * ベースとなるキーを元に鍵を生成する
	 * @param baseKey 鍵を作るために使うベースキー
	 * @return 作成した鍵文字列
	 */
	public static String GetKeyImpl(String baseKey) throws Exception
	{
		Log.v("KeyHandler", "Start GetKeyImpl");

		// 鍵の保存場所
		SharedPreferences preferences = s_Context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		// The empty default means a missing entry is treated like an absent key.
		String storeKeyString = preferences.getString(PREFERENCE_KEY2, "");
		String aesKeyString = preferences.getString(PREFERENCE_KEY3, "");

		// 鍵の生成
		String result;
		// Preference にSecretKeyが無ければ鍵を生成する
		if( storeKeyString.length() == 0 || aesKeyString.length() == 0 )
		{
			// 旧バージョンのキーが無いか確認する
			result = GetKeyImpl_v100(baseKey);
			// 新規でキーを作成する
			if( result == null )
			{
				// Used only when no legacy key was recovered.
				result = GenerateRandom16ByteStr(Base64.NO_WRAP);
			}

			// 新しいキーで保存
			String randomKey = GenerateRandom16ByteStr(Base64.NO_WRAP);
			// randomKey is 16 Base64 characters, which encode to 16 bytes, so this is an AES-128
			// key.
			SecretKeySpec key = new SecretKeySpec(randomKey.getBytes(), "AES");
			// Encryption and the decryption below both use GenerateIv, so the stored ciphertext
			// decrypts only with the same IV.
			AlgorithmParameterSpec spec = new IvParameterSpec(GenerateIv());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			// Encoded with the default charset; the else branch rebuilds the string with new
			// String in that same charset.
			byte[] encryptedKey =cipher.doFinal(result.getBytes());
	        String encryptedKeyString = Base64.encodeToString(encryptedKey, Base64.NO_WRAP);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREFERENCE_KEY2, encryptedKeyString);
			editor.putString(PREFERENCE_KEY3, randomKey);
			// commit writes synchronously, and both entries go in one edit, so a later call finds
			// both and takes the else branch.
			editor.commit();
		}
		// Preference に鍵がすでにある場合は SecretKey を復号する
		else
		{
			SecretKeySpec key = new SecretKeySpec(aesKeyString.getBytes(), "AES");
			AlgorithmParameterSpec spec = new IvParameterSpec(GenerateIv());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, spec);
			// A wrong key or altered ciphertext can make doFinal throw, which propagates to the
			// caller.
			byte[] decryptedKey = cipher.doFinal(Base64.decode(storeKeyString, Base64.NO_WRAP));
			result = new String(decryptedKey);
		}

		Log.v("KeyHandler", "Finish GetKeyImpl");
		return result;
	}

	//**************************************************
	// 乱数で16Byteの文字列を作成する
	//**************************************************
	private static String GenerateRandom16ByteStr(int format)
	{
		// Eight 4-byte ints fill 32 bytes, which Base64 turns into 44 characters; substring(0,16)
		// keeps the characters from the first 12 bytes.
		byte[] data = new byte[32];
		Random rand = new SecureRandom();
		for( int i = 0 ; i < 8 ; i++ ){
			// ByteBuffer writes each int big-endian into its 4-byte slot.
			System.arraycopy(ByteBuffer.allocate(4).putInt(rand.nextInt()).array(), 0, data, i * 4, 4);
		}

		return Base64.encodeToString(data, format).substring(0,16);
	}

	//**************************************************
	// 固定の初期化ベクトル(16Byte)を取得する
	//**************************************************
	private static byte[] GenerateIv()
	{
		// A constant 16-byte block, the AES block size, rebuilt on every call.
		byte[] iv = new byte[]{
				(byte)0x90, (byte)0xD1, (byte)0x58, (byte)0xE3,
				(byte)0xB6, (byte)0xB6, (byte)0xFF, (byte)0xEC,
				(byte)0x6F, (byte)0x20, (byte)0x2B, (byte)0x85,
				(byte)0x58, (byte)0x1F, (byte)0xD5, (byte)0xAA};
		return iv;
	}

	//**************************************************
	// 旧バージョンの鍵取得
	//**************************************************
	public static String GetKeyImpl_v100(String baseKey) throws Exception
	{
		Log.v("KeyHandler", "Start GetKeyImpl_v100");

		String resultKey = "From Android Plugin : ";

		// 公開鍵で暗号化されたベースキーがプリファレンスにある場合はそれを取得する
		// Preference に鍵がすでにある場合は秘密鍵で復号する

		// 鍵ペアの取得
		Log.v("KeyHandler", "GetKeyPair GetKeyImpl_v100");
		// The AndroidKeyStore provider must be loaded, with a null parameter, before entries can
		// be read.
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		KeyStore.Entry keyStoreEntry;
		// getEntry gives null when the alias is absent, and null fails the instanceof test, so
		// that case returns null.
		keyStoreEntry = keyStore.getEntry(KEYSTORE_ALIAS1, null);

		if (keyStoreEntry instanceof KeyStore.PrivateKeyEntry)
		{
			// KeyPair
			resultKey += "LoadPrivateKey : ";
			PrivateKey privateKey = ((KeyStore.PrivateKeyEntry)keyStoreEntry).getPrivateKey();

			Log.v("KeyHandler", "GetKey From SharedPreferences");

			SharedPreferences preferences = s_Context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
			String storeKeyString = preferences.getString(PREFERENCE_KEY, "");
			// No legacy ciphertext means null, so GetKeyImpl creates a fresh key.
			if( storeKeyString.length() == 0 )
			{
				Log.v("KeyHandler", "Finish GetKeyImpl_v100 : SharedPreferences Old Key None");
				return null;
			}

			resultKey += "GetKeyFromPreferences : ";
			resultKey += (storeKeyString + " : ");

			Log.v("KeyHandler", "Decryption Key");
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			// The legacy value is decoded with Base64.DEFAULT, which accepts line breaks, unlike
			// the NO_WRAP entries.
			byte[] decryptedKey = cipher.doFinal(Base64.decode(storeKeyString, Base64.DEFAULT));

			resultKey = new String(decryptedKey);
		}
		else
		{
			// 鍵が存在しない場合は何もしない
			Log.v("KeyHandler", "Finish GetKeyImpl_v100 : KeyStore Old Key None");
			return null;
		}

		Log.v("KeyHandler", "Finish GetKeyImpl_v100 : Old Key Exist");
		return resultKey;
	}

	//**************************************************
	// 鍵の破棄
	//**************************************************
	public static void RemoveKey()
	{
		Log.v("KeyHandler", "Start RemoveKey");

		// Clears every entry in "pqdata", including the legacy one; the Keystore entry is not
		// touched.
		SharedPreferences preferences = s_Context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();

		Log.v("KeyHandler", "Finish RemoveKey");
	}
}
