/*
 * Converts cardNo through StringUtil.hexStringToBytes and the PIN through String.getBytes in the
 * platform default charset, then returns whatever NFCard.getEnCodePin produces.
 */
package com.bribevex.app.Utils;

import com.sodo.util.StringUtil;
import com.test.xnfc.NFCard;

/**
 * 支付密码加密：ISO 9564 格式 0 的 PIN block（十六进制）
 */
public class SecurityPin {

    public static String encryptPin(String cardNo, String pin) {
        return NFCard.getEnCodePin(StringUtil.hexStringToBytes(cardNo), pin.getBytes());
    }
}
