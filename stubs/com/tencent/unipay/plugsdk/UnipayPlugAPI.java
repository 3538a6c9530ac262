/*
 * Stand-in for the Tencent unipay plug-in SDK's UnipayPlugAPI (com.tencent.unipay.plugsdk), the
 * billing service. There is no payment service here, so billing stays in force: each SaveGoods is
 * answered unpaid, resultCode -1 (the failure code the app handles), to the callback on a
 * background thread as the service's binder thread would. Only a test's own call to
 * payNextForTest() makes the next SaveGoods answer paid (resultCode 0).
 */
package com.tencent.unipay.plugsdk;

import android.content.Context;
import android.os.RemoteException;

public class UnipayPlugAPI {

    private static final int RESULT_PAID = 0;
    private static final int RESULT_UNPAID = -1;

    private static boolean payNextForTest;

    private final Context context;
    private IUnipayServiceCallBack callBack;
    private boolean bound;
    private String env;
    private String offerId;
    private boolean logEnable;

    public UnipayPlugAPI(Context context) {
        this.context = context;
    }

    /** For tests only: the next SaveGoods is answered paid. */
    public static synchronized void payNextForTest() {
        payNextForTest = true;
    }

    private static synchronized boolean takePayNextForTest() {
        boolean paid = payNextForTest;
        payNextForTest = false;
        return paid;
    }

    public void setCallBack(IUnipayServiceCallBack callBack) {
        this.callBack = callBack;
    }

    public void bindUnipayService() {
        bound = true;
    }

    public void unbindUnipayService() {
        bound = false;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    /** Throws RemoteException when the service is not bound. */
    public void SaveGoods(String userId, String userKey, String sessionId, String sessionType, String zoneId,
            String pf, String pfKey, String tokenUrl, byte[] appResData, String extra) throws RemoteException {
        if (!bound) {
            throw new RemoteException("unipay service not bound");
        }
        final IUnipayServiceCallBack target = callBack;
        if (target == null) {
            return;
        }
        final boolean paid = takePayNextForTest();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    target.UnipayCallBack(RESULT_PAID, 0, 0, 0, 1, "paid", "");
                } else {
                    target.UnipayCallBack(RESULT_UNPAID, 0, -1, 0, 0, "no payment service", "");
                }
            }
        }, "unipay-callback").start();
    }
}
