/*
 * Applies a top-ad detail response to an EditTopAdActivity. On JSON status 200 it parses the
 * nested msg string as JSON, fills the activity's description, link, toggle and image, and stores
 * ad_id, drop_status, ad_desc and ad_imag on it. It writes to the activity's view fields directly,
 * so those fields must already be bound when the callback runs.
 */
package com.dalvetor.kuosanyun.activitys;

import com.dalvetor.kuosanyun.util.showImage;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class EditTopAdDetailHandler extends AsyncHttpResponseHandler {

    final EditTopAdActivity activity;

    EditTopAdDetailHandler(EditTopAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,
                          byte[] responseBody) {
        String response = new String(responseBody);
        try {
            JSONObject jsonobject = new JSONObject(response);
            int status = jsonobject.getInt("status");
            if (status == 200) {
                String msg = jsonobject.getString("msg");// msg里面的数据
                JSONObject obj = new JSONObject(msg);


                activity.edit.setText(obj.getString("ad_desc"));
                // Only status 2 checks the toggle; any other value just sets the off label and
                // leaves the checked state unchanged.
                if (obj.getInt("ad_status") != 2) {
                    activity.toggle.setTextOff("关闭");
                } else {
                    activity.toggle.setTextOn("开启");
                    activity.toggle.setChecked(true);

                }

                activity.edt_link.setText(obj.getString("ad_url"));
                String show_image = obj.getString("ad_img");
                if (!show_image.contains("http")) {
                    show_image = "http://" + activity.original_url + show_image;
                }
                showImage.top_show(show_image, activity.image_tonglantu);
                activity.ad_id = obj.getString("ad_id");
                activity.drop_status = obj.getInt("ad_status");
                activity.ad_desc = obj.getString("ad_desc");
                activity.ad_imag = show_image;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送 http 请求网络失败时的回调
     */
    @Override
    public void onFailure(int statusCode, Header[] headers,
                          byte[] responseBody, Throwable error) {
        // A failure is only logged, and the activity's fields are left untouched.
        error.printStackTrace();

    }
}
