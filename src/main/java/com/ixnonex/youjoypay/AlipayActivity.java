/*
 * Shows an Alipay QR code for the current order and waits for the payment result. onInit displays
 * the price and starts a request whose URL is built by NetWorkUrlTool.initUrl. The response
 * supplies an order number and an image URL; showCode then polls that URL in a background task
 * until a bitmap loads or the activity dies. After the image is shown, the order number goes to
 * RequestResultTool.handleResult with this activity as the result callback, and onResult closes
 * the screen. The mAlive flag is set in onCreate and cleared in onDestroy; the request callback,
 * the polling loop and getActivityRunnable all read it, so work stops once the activity is gone.
 */
package com.ixnonex.youjoypay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.gs.RequestResultInterface;
import com.gs.RequestResultTool;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.NetWorkUrlTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayActivity extends GSYJActivity implements
        RequestResultInterface {
    private final static String TAG = AlipayActivity.class.getSimpleName();
    public static final String KEY_ALIPAY_URL = "alipay_url";
    private ProgressBar mPbBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alipay_new_last_pay);
        // Must be true before any request starts, because the request callback and the polling
        // loop both stop as soon as they see false.
        mAlive = true;
    }

    @Override
    public void onInit() {
        super.onInit();
        TextView priceTextView = (TextView) findViewById(R.id.alipay_price_new_last);
        priceTextView.setText(IxnoNexCommon.getInstance().getPrice() + "");
        mPbBar = (ProgressBar) findViewById(R.id.alipay_pb);
        requestAlipayCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends the polling loop within one cycle of about 500 ms plus one fetch,
        // and keeps onPostExecute from touching views.
        mAlive = false;
    }

    /**
     * Order number returned by the server. It is set in onRequestFinish and read only after the QR
     * image loads.
     */
    private String mAliOrder;
    protected boolean mAlive;

    private void requestAlipayCode() {
        // Read once here and captured as a final value, so the URL built later in onRequestStart
        // uses the order number current at this call.
        final String orderNo = IxnoNexCommon.getInstance().getGameOrder_no();
        final AlipayActivity activity = this;

        GSRequestInterface requestInterface = new GSRequestInterface() {
            @Override
            public String onRequestStart() {
                Map<String, String> rawParams = new HashMap<String, String>();
                rawParams.put("product_id", IxnoNexCommon.getInstance()
                        .getProductName());
                rawParams.put("extra_params", IxnoNexCommon.getInstance()
                        .getProductEx());
                rawParams.put("out_order_no", orderNo);
                // The map holds product_id, extra_params and out_order_no; NetWorkUrlTool adds
                // _session and _sign to it.
                return NetWorkUrlTool.initUrl(activity,
                        "pay/AlipayQRCode/request?", rawParams);
            }

            @Override
            public void onRequestFinish(Object obj) {

                JSONObject jsonObject = (JSONObject) obj;
                try {
                    // A missing order_no or qrcode_img_url key throws JSONException and ends up at
                    // the failure toast below.
                    mAliOrder = jsonObject.getString("order_no");
                    String codeUrl = jsonObject.getString("qrcode_img_url");
                    // An empty image URL skips showCode, so the progress bar stays visible and no
                    // result polling starts.
                    if (!codeUrl.equals("")) {
                        showCode(codeUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AlipayActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRequestFailed(String message) {
                Toast.makeText(AlipayActivity.this, message, Toast.LENGTH_SHORT)
                        .show();
            }

			@Override
			public boolean getActivityRunnable() {
				// Reports whether the activity is still alive, so a response that arrives after
				// onDestroy can be ignored.
				return mAlive;
			}
        };
        GSRequestTool.startRequest(requestInterface);

    }

    private void showCode(String url) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {

                super.onPreExecute();

            }

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                // Keep polling until the QR image loads or the activity goes away
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bitmap = getImageBitmap(params[0]);
                    if (bitmap != null) {
                        break;
                    } else if(!mAlive) {
                    	break;
                    }
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // The mAlive check guards against a result that arrives after onDestroy, when the
                // views should no longer be touched.
                if (result != null && mAlive) {
                    mPbBar.setVisibility(View.INVISIBLE);
                    ImageView codeView = (ImageView) findViewById(R.id.alipay_code_new_last);
                    codeView.setImageBitmap(result);
                    TextView priceTextView = (TextView) findViewById(R.id.alipay_price_new_last);
                    priceTextView.setText(IxnoNexCommon.getInstance().getPrice()
                            + "");
                    // Result handling starts only once the code is visible. mAliOrder was set in
                    // the same callback that called showCode, so it is filled by now.
                    RequestResultTool.handleResult(mAliOrder, AlipayActivity.this, AlipayActivity.this);
                }
            }

        }.execute(url);
    }

    /**
     * Returns null on a malformed URL, an I/O error or data that BitmapFactory cannot decode. The
     * polling loop in showCode treats all of these as retry.
     */
    private Bitmap getImageBitmap(String url) {

        URL imageUrl;
        InputStream input = null;
        HttpURLConnection conn = null;
        Bitmap bitmap = null;

        try {
            imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            // Only the read timeout is set; connecting uses the connection's default timeout.
            conn.setReadTimeout(5 * 1000);
            input = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        // Going back also opens the gateway selection screen, because super.onBackPressed alone
        // would just close this one.
        intent.setClass(this, MoreNewSelectGatewayActivity.class);
        startActivity(intent);

    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onResult() {
        // Called by the result handling started in onPostExecute; closing the activity also sets
        // mAlive to false through onDestroy.
        finish();
    }

	@Override
	public boolean getActivityRunnable() {
		return mAlive;
	}

}
