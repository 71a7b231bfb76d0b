// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.customervault;

import com.fenretia.common.Error;

public interface CustomerVaultCallback<T> {

    void onSuccess(T token);

    void onError(Error error);
}
