package com.belvitec.nowplay.sdk.mission;

import com.belvitec.nowplay.sdk.NowplayError;

/**
 * Mission 情報を受け取るインターフェースです。
 */
public interface NowplayMissionListner {
    /**
     * 成功時のコールバックメソッド
     * @param result 取得結果
     */
    void onSuccess(Object result);

    /**
     * 失敗時のコールバックメソッド
     * @param error エラー
     */
    void onError(NowplayError error);
}
