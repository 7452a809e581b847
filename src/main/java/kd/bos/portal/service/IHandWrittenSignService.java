/*
 * Stores and reads a handwritten signature string per user id.
 */
package kd.bos.portal.service;

/**
 * 用户手写签名服务
 */
public interface IHandWrittenSignService {

    void save(Long userId, String sign);

    String getHandWrittenSign(Long userId);
}
