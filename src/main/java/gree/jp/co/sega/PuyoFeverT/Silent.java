package gree.jp.co.sega.PuyoFeverT;

/**
 * サイレントモード
 */
class Silent {

	/** シングルトンインスタンス */
	private static Silent instance = null;
	
	//////////////////////////////
	// メンバフィールド
	//////////////////////////////
	
	/** サイレントモードか？ */
	private boolean isSilent = false;
	
	/**
	 * インスタンスの取得
	 * @return インスタンス
	 */
	static Silent getInstance() {
		// Created on the first call and reused after that, with silent mode off at the start.
		if (instance == null) {
			instance = new Silent();
		}
		return instance;
	}
	
	/**
	 * サイレントモードかの取得
	 * @return サイレントモードの場合(true)
	 */
	boolean isSilent() {
		return isSilent;
	}

	/**
	 * サイレントモードかの設定
	 * @param flag trueでサイレントONにする
	 */
	void setSilent(boolean flag) {
		isSilent = flag;
	}
}
