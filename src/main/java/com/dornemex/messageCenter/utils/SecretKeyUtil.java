/*
 * Signs and checks requests with a shared client secret. encrypt joins the enterprise id, secret
 * key and timestamp and hashes the result with MD5Util. verifyData recomputes that value, compares
 * it with the received one, and then rejects timestamps older than twelve hours.
 */
package com.dornemex.messageCenter.utils;

import com.dornemex.messageCenter.MessageException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 验证密钥工具
 * <p/>
 * 使用MD5运行: 将ent、secretKey这条字符串
 *
 * 与时间戳拼接成字符串ent+secretKey+t然后用MD5加密后生成的复合字符串，服务器收到请求后通过
 * 相同算法运算后的结果与请求一同发送过来的r变量进行比对，当且仅当两个变量值完全相同之时认证通过
 */
public class SecretKeyUtil {

    // 验证密钥的有效范围：12小时
    private static final int MAX_VALIABLE_MILLS = 1000 * 60 * 60 * 12;

    /**
     * 加密数据
     *
     * @param enterpriseId
     * @param secretKey
     * @param t
     * @return
     */
    public static String encrypt(String enterpriseId, String secretKey, long t) throws MessageException {
        // A timestamp of zero or less is rejected along with null ids or keys.
        if (enterpriseId == null || secretKey == null || t <= 0) {
            throw new MessageException("参数值不能为空.");
        }
        // For example, "E01", "key" and t = 1700 join to "E01key1700" before hashing.
        String r = enterpriseId + secretKey + t;
        // 进行MD5计算
        r = MD5Util.getMD5Str(r);
        return r;
    }

    /**
     * 验证密钥
     *
     * @param enterpriseId
     * @param secretKey    客户的共享秘钥
     * @param t
     * @param r            签名验证密钥
     * @throws MessageException
     */
    public static void verifyData(String enterpriseId, String secretKey, long t, String r) throws MessageException {

        // Null enterpriseId or secretKey and t <= 0 are rejected later inside encrypt.
        if (r == null) {
            throw new MessageException("参数值不能为空.");
        }

        // MD5生成结果
        String r1 = encrypt(enterpriseId, secretKey, t);
        // 密钥不匹配
        if (!MessageDigest.isEqual(r1.getBytes(StandardCharsets.UTF_8), r.getBytes(StandardCharsets.UTF_8))) {

            // The mismatch check on the UTF-8 bytes runs first, so a wrong r on an old timestamp
            // reports SECRETKEYERR, not EXPIRED. The expiry test adds 43,200,000 ms in long
            // arithmetic, so with t = 1,000 the key expires once the clock passes 43,201,000.
            throw new MessageException(MessageException.SECRETKEYERR, "没有正确的秘钥。");

        } else if (t + MAX_VALIABLE_MILLS < System.currentTimeMillis()) {
            // 密钥已失效
            throw new MessageException(MessageException.EXPIRED, "密钥已失效。");
        }
    }

}
