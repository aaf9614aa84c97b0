package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.springframework.stereotype.Component;

/**
 * Keys that open a process to whoever was handed one: hex SHA-256 of the value and the secret setting.
 */
@Component
public class ShaKey {

    public String get(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String secret = SystemProperties.getString(DefinedSystemParameter.SHAKEY_SECRET);
            return HexFormat.of().formatHex(digest.digest((value + secret).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
