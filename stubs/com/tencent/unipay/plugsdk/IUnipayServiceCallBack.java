/*
 * Stand-in for the Tencent unipay plug-in SDK's IUnipayServiceCallBack (com.tencent.unipay.plugsdk),
 * an AIDL callback: the two calls the app's Stub subclass implements. UnipayPlugAPI here reports
 * each payment through UnipayCallBack.
 */
package com.tencent.unipay.plugsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IUnipayServiceCallBack extends IInterface {

    void UnipayNeedLogin();

    void UnipayCallBack(int resultCode, int payChannel, int payState, int providerState, int saveNum,
            String resultMsg, String extendInfo);

    /** The base the app's callback extends. */
    abstract class Stub extends Binder implements IUnipayServiceCallBack {

        public Stub() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
