/*
 * Another alias for the FidoConfig.magicNumbers list object, holding the same reference rather
 * than a copy.
 */
package cn.com.dalrevex.fido.common.constants;

import cn.com.dalrevex.fidopattern.config.FidoConfig;

import java.util.List;

/**
 * 认证器支持的证明类型，即 {@link FidoConfig#magicNumbers}
 */
public final class AttestationTypes {
    public static final List<Short> types = FidoConfig.magicNumbers;
}
