package com.miroro.store.wmsso;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.miroro.stores.mobility.component.CryptoUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WMUserAdapterTest {
    @Test
    public void tokenSurvivesEncryptAndDecrypt() throws Exception {
        CryptoUtil crypto = new CryptoUtil();
        String encrypted = crypto.encrypt("token-for-alice");
        assertNotEquals(encrypted, crypto.encrypt("token-for-alice"));
        assertEquals("token-for-alice", new CryptoUtil().decrypt(encrypted));
    }
}
