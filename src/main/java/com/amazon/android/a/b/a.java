/*
 * Declares metric identifiers as bare enum constants with no fields or methods.
 */
package com.amazon.android.a.b;

public enum a {

    IAP_GUD,
    IAP_GPU,
    IAP_NF,
    IAP_PUR,
    IAP_MOD,
    IAP_GPD,
    IAP_GUPA,
    IAP_MOD_RES,
    IAP_PUR_RES,
    IAP_RES_RES,
    IAP_GUPA_RES,
    IAP_SUBMET,
    CMD_EXE,
    CMD_EXE_COMP,
    // 3P command metrics
    IAP_CMD_CALLING_3P,
    IAP_CMD_3P_COMP,
    /**
     * A metric name starting with SSI, as these next six do, is filed under ssiMetrics by the
     * metric manager's batching.
     */
    SSI_UAL,
    SSI_LOGIN_SUCCESS,
    SSI_LOGIN_FAILURE,
    SSI_MANUAL_SIGNIN_SELECTED,
    SSI_COMMAND_CALLING_3P,
    SSI_COMMAND_3P_COMP,
    DRM_GL,
    KW_BIND_DISC,
    KW_BIND_ST,
    KW_BIND_COMP,
    GET_CFG_ST,
    GET_CFG_COMP,
    KW_PAR_ON,
    TP_ENT,
    ENQ_SCH,
    IAP_GPU_RR,
    IAP_PUR_RR,
    IAP_MOD_RR
}
