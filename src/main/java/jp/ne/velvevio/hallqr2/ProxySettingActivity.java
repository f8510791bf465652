/*
 * Lets the user turn proxy use on or off with one switch. The switch starts from the value stored
 * through SmapUtil, and every toggle is written back there immediately.
 */
package jp.ne.velvevio.hallqr2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.Objects;

import jp.ne.velvevio.jampanclient.SmapUtil;

/**
 * プロキシ接続について設定するActivity
 */
public class ProxySettingActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_setting);

        // requireNonNull fails here at once if the theme gives no action bar, rather than failing
        // later on a null.
        Objects.requireNonNull(this.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);


        Switch aSwitch = (Switch) findViewById(R.id.switch1);
        aSwitch.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, so setting the stored value can fire
        // onCheckedChanged, which writes that same value straight back.
        aSwitch.setChecked(SmapUtil.getUseProxy(ProxySettingActivity.this));

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()) {
            case R.id.switch1:
                SmapUtil.setUseProxy(ProxySettingActivity.this, isChecked);
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, just closes the screen; the proxy choice is
        // already saved on each toggle.
        finish();
        return true;
    }
}
