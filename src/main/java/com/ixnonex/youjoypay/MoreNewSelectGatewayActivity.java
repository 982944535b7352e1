/*
 * Shows the gateway-selection layout; once onInit runs, the Alipay button plays the button sound
 * and opens AlipayActivity.
 */
package com.ixnonex.youjoypay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixnonex.tvpay.IxnoNexCommon;

/**
 * 选择支付方式：目前只有支付宝
 */
public class MoreNewSelectGatewayActivity extends GSYJActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_new_select_gateway);
    }

    @Override
    public void onInit() {
        super.onInit();
        // This lookup works because onInit runs after setContentView above. Before that,
        // findViewById would return null and setting the listener would throw.
        findViewById(R.id.gateway_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IxnoNexCommon.getInstance().playButtonMusic();
                // This screen is not finished, so it stays under AlipayActivity on the back stack.
                startActivity(new Intent(MoreNewSelectGatewayActivity.this, AlipayActivity.class));
            }
        });
    }
}
