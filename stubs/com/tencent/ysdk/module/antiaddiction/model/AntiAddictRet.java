// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.module.antiaddiction.model;

/**
 * Anti-addiction limit notice. The stand-in never raises one, so it carries no data.
 */
public class AntiAddictRet {
}
