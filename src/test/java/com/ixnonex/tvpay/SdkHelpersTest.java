package com.ixnonex.tvpay;

import static org.junit.Assert.assertEquals;

import com.gs.GSEncry;
import com.ixnonex.model.config;
import com.ixnonex.shidishui.cn.AppTestBase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest extends AppTestBase {

    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        assertEquals("aebcd", GSEncry.encrypt("abcde"));
        for (String s : new String[] {"abc", "abcde", "abcdefghij"}) {
            assertEquals(s, GSEncry.decrypt(GSEncry.encrypt(s)));
        }
    }

    @Test
    public void configUrlsFollowTheEnvironment() {
        // Before init the SDK is in its sandbox environment.
        assertEquals("http://sandbox.gateway.example/apis/pull_balance.php", config.getPullBalanceUrl());
        launch();
        assertEquals(IxnoNexCommon.PROD_ENV, IxnoNexCommon.getInstance().getAppEnv());
        assertEquals(Arrays.asList("http://gateway.example/apis/report_device.php",
                "http://gateway.example/apis/pull_balance.php",
                "http://gateway.example/apis/consume.php",
                "http://gateway.example/frontend/index_alipay.php",
                "http://gateway.example/apis/card_deposit.php",
                "http://gateway.example/apis/query_carddeposit_result.php",
                "http://checkout.example/?deviceId=d&appId=a&channel=c"),
                Arrays.asList(config.getDeviceReportUrl(), config.getPullBalanceUrl(),
                        config.getConsumeBalanceUrl(), config.getAlipayRequestUrl(),
                        config.getSubmitCardUrl(), config.getQueryCardDepositUrl(),
                        config.getMobilePayUrl("d", "a", "c")));
        assertEquals("http://portal.example/index.php/", config.reportDeviceUrl());
    }

    @Test
    public void pulledBalanceIsParsed() {
        IxnoNexCommon sdk = IxnoNexCommon.getInstance();
        sdk.registerSDKListener(listener);
        sdk.onPullBalanceCompleted(true, "{\"code\":0,\"data\":{\"balance\":42}}");
        sdk.onPullBalanceCompleted(true, "{\"code\":3,\"msg\":\"no\"}");
        sdk.onPullBalanceCompleted(true, "not json");
        sdk.onPullBalanceCompleted(false, null);
        assertEquals(Arrays.asList("balance:42", "balance:0", "balance:0", "balance:0"), heard);
        assertEquals(42, sdk.getAccountBalance());
    }
}
