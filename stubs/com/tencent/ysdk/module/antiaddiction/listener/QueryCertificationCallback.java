// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.module.antiaddiction.listener;

import com.tencent.ysdk.module.antiaddiction.model.CertificationRect;

public interface QueryCertificationCallback {

    void onQueryCertification(CertificationRect certificationRect);
}
