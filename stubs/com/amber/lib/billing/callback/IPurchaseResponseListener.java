// Stand-in for the Amber billing library's purchase callback
// (com.amber.lib.billing.callback.IPurchaseResponseListener; the real library cannot be had).
package com.amber.lib.billing.callback;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface IPurchaseResponseListener {
    void onSuccess(int responseCode, List<Purchase> purchases);

    void onFailure(int responseCode);
}
