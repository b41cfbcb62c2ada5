/*
 * Same list reference as FidoConfig.magicNumbers; SigFingerNActivity.register checks the requested
 * attestation type against it.
 */
package cn.com.dalrevex.fido.common;

import cn.com.dalrevex.fidopattern.config.FidoConfig;

import java.util.List;

/**
 * 认证器支持的证明类型，即 {@link FidoConfig#magicNumbers}
 */
public final class FidoConstants {
    public static final List<Short> supportedAttestationTypes = FidoConfig.magicNumbers;
}
